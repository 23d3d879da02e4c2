/*
 * Runs mining of question-answer candidates in the background and moves each candidate from
 * PENDING to APPROVED or REJECTED. Single and batch approvals and rejections all go through
 * review. Review loads the row and refuses anything that is not PENDING. It then optionally
 * overrides the target type, publishes approved rows through insertToLibrary, and finally records
 * the status, reviewer, remark and time. Batch calls count the successful reviews and skip ids
 * that fail that check, while getStats aggregates per-status counts for one corp.
 */
package com.valbetix.kbadmin.service;

import com.valbetix.kbadmin.entity.ChatMineCandidate;
import com.valbetix.kbadmin.mapper.ChatMineCandidateMapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 会话挖掘服务：挖掘问答候选，审核后发布到话术库或知识库
 */
@Slf4j
@Service
@Transactional
public class ChatMiningService {

    @Autowired
    private ChatMineCandidateMapper candidateMapper;

    /**
     * Runs on Spring's async executor, so the caller returns before mining finishes and the
     * inserted count is only logged.
     */
    @Async
    public void startMining(String corpId, LocalDateTime startTime, LocalDateTime endTime,
                            String targetType, int limit, int minScore) {
        int count = candidateMapper.insertMined(corpId, startTime, endTime, targetType, limit, minScore);
        log.info("会话挖掘完成: corpId={}, 新增候选={}", corpId, count);
    }

    /**
     * Checks existence first, so a missing id fails with IllegalArgumentException instead of
     * returning an empty context list.
     */
    public List<Map<String, Object>> getCandidateContext(Long id) {
        if (candidateMapper.selectById(id) == null) {
            throw new IllegalArgumentException("候选不存在");
        }
        return candidateMapper.selectContext(id);
    }

    public void approveUtterance(Long id, String reviewedBy, String remark) {
        review(id, "APPROVED", "UTTERANCE", reviewedBy, remark);
    }

    public void approveKnowledge(Long id, String reviewedBy, String remark) {
        review(id, "APPROVED", "KNOWLEDGE", reviewedBy, remark);
    }

    /**
     * A null target type leaves the stored type unchanged.
     */
    public void rejectCandidate(Long id, String reviewedBy, String remark) {
        review(id, "REJECTED", null, reviewedBy, remark);
    }

    public int batchApprove(List<Long> ids, String targetType, String reviewedBy, String remark) {
        return batchReview(ids, "APPROVED", targetType, reviewedBy, remark);
    }

    public int batchReject(List<Long> ids, String reviewedBy, String remark) {
        return batchReview(ids, "REJECTED", null, reviewedBy, remark);
    }

    /**
     * review is called directly rather than through the Spring proxy, so every item runs in the
     * caller's single transaction. Only IllegalStateException (missing or already reviewed) is
     * skipped; any other exception ends the whole batch. Example: for ids [5, 6, 0], where 6 is
     * already approved and 0 does not exist, the result is 1.
     */
    private int batchReview(List<Long> ids, String status, String targetType, String reviewedBy, String remark) {
        int count = 0;
        for (Long id : ids) {
            try {
                review(id, status, targetType, reviewedBy, remark);
                count++;
            } catch (IllegalStateException e) {
                log.info("跳过候选: id={}", id);
            }
        }
        return count;
    }

    /**
     * 审核待审核候选，通过时发布到目标库
     */
    private void review(Long id, String status, String targetType, String reviewedBy, String remark) {
        ChatMineCandidate candidate = candidateMapper.selectById(id);
        if (candidate == null || !"PENDING".equals(candidate.getStatus())) {
            throw new IllegalStateException("候选不存在或已审核");
        }
        // A null or empty type keeps the candidate's stored type; reject and batch calls without a
        // type rely on this.
        if (targetType != null && !targetType.isEmpty()) {
            candidate.setTargetType(targetType);
        }
        if ("APPROVED".equals(status)) {
            // Publishing happens before the status changes, and insertToLibrary receives the
            // candidate with any overridden type already set.
            candidateMapper.insertToLibrary(candidate, reviewedBy);
        }
        candidate.setStatus(status);
        candidate.setReviewedBy(reviewedBy);
        candidate.setReviewRemark(remark);
        candidate.setReviewedAt(LocalDateTime.now());
        candidateMapper.updateById(candidate);
    }

    public Map<String, Object> getStats(String corpId) {
        // Map.of is immutable, so it is copied into a HashMap that can take puts. Seeding the
        // three statuses with 0 keeps them present even when no row has that status. Example: rows
        // PENDING=2 and APPROVED=3 give PENDING 2, APPROVED 3, REJECTED 0, total 5.
        Map<String, Object> stats = new HashMap<>(Map.of("PENDING", 0L, "APPROVED", 0L, "REJECTED", 0L));
        long total = 0;
        for (Map<String, Object> row : candidateMapper.countByStatus(corpId)) {
            // The count is read through Number, so any numeric type the mapper returns is
            // accepted.
            long cnt = ((Number) row.get("cnt")).longValue();
            stats.put((String) row.get("status"), cnt);
            total += cnt;
        }
        stats.put("total", total);
        return stats;
    }
}
