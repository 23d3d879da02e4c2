/*
 * Exposes the admin HTTP endpoints for the chat-mining workflow. A request starts a mining run,
 * and the resulting candidates can be listed, viewed, and shown with their message context.
 * Reviewers then approve each candidate into the utterance or knowledge library, or reject it,
 * either one by one or in batches. Mining, review, context and stats go through ChatMiningService,
 * while the list and detail reads query ChatMineCandidateMapper directly. Request bodies are
 * validated against the nested DTOs before a handler runs, and every response is wrapped in
 * Result.
 */
package com.valbetix.kbadmin.controller;

import com.valbetix.common.result.PageResult;
import com.valbetix.common.result.Result;
import com.valbetix.kbadmin.entity.ChatMineCandidate;
import com.valbetix.kbadmin.mapper.ChatMineCandidateMapper;
import com.valbetix.kbadmin.service.ChatMiningService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 会话挖掘控制器
 * 提供挖掘任务启动、候选管理、审核发布等接口
 */
@Slf4j
@RestController
@RequestMapping("/api/v1/admin/chat-mine")
@Validated
public class ChatMiningController {

    @Autowired
    private ChatMiningService chatMiningService;

    @Autowired
    private ChatMineCandidateMapper candidateMapper;

    // ==================== 挖掘任务 ====================

    /**
     * 启动挖掘任务
     */
    @PostMapping("/start")
    public Result<String> startMining(@RequestBody @Validated StartMiningRequest request) {
        log.info("启动会话挖掘: corpId={}, targetType={}, limit={}",
                request.getCorpId(), request.getTargetType(), request.getLimit());

        // The handler returns a fixed message right after this call and reports no mining outcome.
        // startTime and endTime may be null here because the DTO places no constraint on them.
        chatMiningService.startMining(
                request.getCorpId(),
                request.getStartTime(),
                request.getEndTime(),
                request.getTargetType(),
                request.getLimit(),
                request.getMinScore());

        return Result.success("挖掘任务已启动，请稍后查看结果");
    }

    // ==================== 候选管理 ====================

    /**
     * 分页查询候选列表
     */
    @GetMapping("/candidates")
    public Result<PageResult<ChatMineCandidate>> listCandidates(
            @RequestParam String corpId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String targetType,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") @Min(1) int page,
            @RequestParam(defaultValue = "20") @Min(1) int size) {

        // Filters are added conditionally. corpId is always applied; status, targetType and
        // keyword are added only when they are non-null and non-empty, so an empty query parameter
        // means no filter.
        LambdaQueryWrapper<ChatMineCandidate> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ChatMineCandidate::getCorpId, corpId);

        if (status != null && !status.isEmpty()) {
            wrapper.eq(ChatMineCandidate::getStatus, status);
        }
        if (targetType != null && !targetType.isEmpty()) {
            wrapper.eq(ChatMineCandidate::getTargetType, targetType);
        }
        if (keyword != null && !keyword.isEmpty()) {
            // Wrapping the keyword clause in and(...) keeps its OR grouped as corpId = ? AND
            // (title LIKE ? OR content_text LIKE ?). Without it, the OR would bypass the corpId
            // and status conditions.
            wrapper.and(w -> w.like(ChatMineCandidate::getTitle, keyword)
                    .or().like(ChatMineCandidate::getContentText, keyword));
        }
        wrapper.orderByDesc(ChatMineCandidate::getCreatedAt);

        // page is 1-based and size is the page length. For example, page=3 with size=20 asks for
        // rows 41–60, newest first. The interceptor registered at startup turns this into a
        // limited query plus a count query.
        Page<ChatMineCandidate> result = candidateMapper.selectPage(
                new Page<>(page, size), wrapper);

        // The current page number and page size are narrowed from long to int for PageResult,
        // while the total stays long.
        return Result.success(PageResult.of((int)result.getCurrent(), (int)result.getSize(), result.getTotal(), result.getRecords()));
    }

    /**
     * 获取候选详情
     */
    @GetMapping("/candidates/{id}")
    public Result<ChatMineCandidate> getCandidate(@PathVariable Long id) {
        // Returns whatever selectById yields for the id; there is no existence check in this
        // handler.
        return Result.success(candidateMapper.selectById(id));
    }

    // ==================== 审核操作 ====================

    /**
     * 审核通过并发布到话术库
     */
    @PostMapping("/candidates/{id}/approve-utterance")
    public Result<String> approveUtterance(
            @PathVariable Long id,
            @RequestBody @Validated ApproveRequest request) {
        // Review rules and any status change are left to the service. Validation guarantees that
        // reviewedBy is non-blank, but remark may be null.
        chatMiningService.approveUtterance(id, request.getReviewedBy(), request.getRemark());
        return Result.success("已发布到话术库");
    }

    /**
     * 审核通过并发布到知识库
     */
    @PostMapping("/candidates/{id}/approve-knowledge")
    public Result<String> approveKnowledge(
            @PathVariable Long id,
            @RequestBody @Validated ApproveRequest request) {
        chatMiningService.approveKnowledge(id, request.getReviewedBy(), request.getRemark());
        return Result.success("已发布到知识库");
    }

    /**
     * 审核拒绝
     */
    @PostMapping("/candidates/{id}/reject")
    public Result<String> rejectCandidate(
            @PathVariable Long id,
            @RequestBody @Validated ApproveRequest request) {
        chatMiningService.rejectCandidate(id, request.getReviewedBy(), request.getRemark());
        return Result.success("已拒绝");
    }

    // ==================== 上下文 ====================

    /**
     * 获取候选关联消息上下文
     */
    @GetMapping("/candidates/{id}/context")
    public Result<List<Map<String, Object>>> getCandidateContext(@PathVariable Long id) {
        // Context assembly is done by the service; this endpoint only wraps the returned list of
        // message maps.
        return Result.success(chatMiningService.getCandidateContext(id));
    }

    // ==================== 批量审核 ====================

    /**
     * 批量审核通过
     */
    @PostMapping("/candidates/batch-approve")
    public Result<String> batchApprove(@RequestBody @Validated BatchApproveRequest request) {
        // The count comes back from the service and is what the reply reports, so it may differ
        // from the number of ids submitted. targetType is passed through as given, including null.
        int count = chatMiningService.batchApprove(
                request.getCandidateIds(), request.getTargetType(),
                request.getReviewedBy(), request.getRemark());
        return Result.success("已批量通过 " + count + " 条");
    }

    /**
     * 批量拒绝
     */
    @PostMapping("/candidates/batch-reject")
    public Result<String> batchReject(@RequestBody @Validated BatchRejectRequest request) {
        // As with batch approve, the reported number is the service's count rather than the size
        // of candidateIds.
        int count = chatMiningService.batchReject(
                request.getCandidateIds(), request.getReviewedBy(), request.getRemark());
        return Result.success("已批量拒绝 " + count + " 条");
    }

    // ==================== 统计 ====================

    /**
     * 获取挖掘统计
     */
    @GetMapping("/stats")
    public Result<Map<String, Object>> getStats(@RequestParam String corpId) {
        // Only corpId is required; the shape of the stats map is decided by the service.
        return Result.success(chatMiningService.getStats(corpId));
    }

    // ==================== DTO ====================

    @Data
    public static class StartMiningRequest {
        @NotBlank(message = "corpId不能为空")
        private String corpId;
        private java.time.LocalDateTime startTime;
        private java.time.LocalDateTime endTime;
        /**
         * Omitting targetType keeps the ALL default, but an explicit null or blank value fails
         * validation.
         */
        @NotBlank(message = "targetType不能为空")
        private String targetType = "ALL";
        /**
         * limit must be 1–200 and minScore 1–10. A body containing only corpId runs with ALL, 50
         * and 6. A body with limit=500 is rejected before startMining is called.
         */
        @Min(1) @Max(200)
        private int limit = 50;
        @Min(1) @Max(10)
        private int minScore = 6;
    }

    @Data
    public static class ApproveRequest {
        /**
         * The approve-utterance, approve-knowledge and reject endpoints all share this DTO, and
         * reviewedBy is its only required field.
         */
        @NotBlank(message = "审核人不能为空")
        private String reviewedBy;
        private String remark;
    }

    @Data
    public static class BatchApproveRequest {
        @NotEmpty(message = "候选ID列表不能为空")
        private List<Long> candidateIds;
        /**
         * Unlike StartMiningRequest, this targetType has no default and no constraint.
         */
        private String targetType;
        @NotBlank(message = "审核人不能为空")
        private String reviewedBy;
        private String remark;
    }

    @Data
    public static class BatchRejectRequest {
        @NotEmpty(message = "候选ID列表不能为空")
        private List<Long> candidateIds;
        @NotBlank(message = "审核人不能为空")
        private String reviewedBy;
        private String remark;
    }
}
