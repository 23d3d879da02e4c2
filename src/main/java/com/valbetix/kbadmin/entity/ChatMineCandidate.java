/*
 * Maps one row of chat_mine_candidates: a question-and-answer pair mined from a chat, with its
 * score, target library and review outcome.
 */
package com.valbetix.kbadmin.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 会话挖掘候选
 * status: PENDING / APPROVED / REJECTED; targetType: UTTERANCE / KNOWLEDGE
 */
@Data
@TableName("chat_mine_candidates")
public class ChatMineCandidate {
    private Long id;
    private String corpId;
    private String chatId;
    private Long questionMsgId;
    private Long answerMsgId;
    private String title;
    private String contentText;
    private Integer score;
    /**
     * Review overwrites this before publishing whenever an approval supplies a non-empty type.
     */
    private String targetType;
    private String status;
    private String reviewedBy;
    private String reviewRemark;
    private LocalDateTime reviewedAt;
    private LocalDateTime createdAt;
}
