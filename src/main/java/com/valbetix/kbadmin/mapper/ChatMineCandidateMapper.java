/*
 * Reads and writes chat-mining candidates in chat_mine_candidates, which are pairs of a customer
 * question and the staff reply to it. insertMined builds PENDING candidates from chat_messages.
 * countByStatus gives per-status totals for one corp. selectContext returns the chat around a
 * candidate. insertToLibrary copies an approved candidate into knowledge_items or utterances,
 * choosing the table by the candidate's targetType.
 */
package com.valbetix.kbadmin.mapper;

import com.valbetix.kbadmin.entity.ChatMineCandidate;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * In insertMined, a pair forms only when a CUSTOMER message is followed directly by a STAFF
 * message in the same chat, ordered by msg_time then id. The score is 1 plus the answer length
 * divided by ten and rounded down, capped at 10: a 45-character answer scores 5, and any answer of
 * 90 characters or more scores 10. A null time bound drops that limit. Answers already mined for
 * the corp are skipped, and the limit keeps only the highest scores.
 */
@Mapper
public interface ChatMineCandidateMapper extends BaseMapper<ChatMineCandidate> {

    /**
     * Each returned map holds one status and its cnt. A status with no rows for the corp gives no
     * map at all rather than a zero count.
     */
    @Select("SELECT status, COUNT(*) as cnt FROM chat_mine_candidates " +
            "WHERE corp_id = #{corpId} GROUP BY status")
    List<Map<String, Object>> countByStatus(@Param("corpId") String corpId);

    /**
     * Inserts the best new CUSTOMER message / direct STAFF reply pairs as PENDING candidates.
     */
    @Insert("INSERT INTO chat_mine_candidates (corp_id, chat_id, question_msg_id, answer_msg_id, title, content_text, " +
            "score, target_type, status, created_at) SELECT q.corp_id, q.chat_id, q.id, a.id, q.content, a.content, " +
            "LEAST(10, 1 + FLOOR(CHAR_LENGTH(a.content) / 10)) AS score, CASE WHEN #{targetType} <> 'ALL' THEN #{targetType} " +
            "WHEN RIGHT(q.content, 1) IN ('?', '？') THEN 'KNOWLEDGE' ELSE 'UTTERANCE' END, 'PENDING', NOW() " +
            "FROM (SELECT *, LEAD(id) OVER (PARTITION BY chat_id ORDER BY msg_time, id) AS next_id FROM chat_messages " +
            "WHERE corp_id = #{corpId} AND (#{startTime} IS NULL OR msg_time >= #{startTime}) " +
            "AND (#{endTime} IS NULL OR msg_time <= #{endTime})) q JOIN chat_messages a ON a.id = q.next_id " +
            "WHERE q.sender_type = 'CUSTOMER' AND a.sender_type = 'STAFF' " +
            "AND LEAST(10, 1 + FLOOR(CHAR_LENGTH(a.content) / 10)) >= #{minScore} " +
            "AND NOT EXISTS (SELECT 1 FROM chat_mine_candidates c WHERE c.corp_id = q.corp_id AND c.answer_msg_id = a.id) " +
            "ORDER BY score DESC LIMIT #{limit}")
    int insertMined(@Param("corpId") String corpId, @Param("startTime") LocalDateTime startTime,
            @Param("endTime") LocalDateTime endTime, @Param("targetType") String targetType,
            @Param("limit") int limit, @Param("minScore") int minScore);

    /**
     * The candidate's chat, 30 minutes around its question and answer.
     */
    @Select("SELECT m.id, m.sender_type, m.content, m.msg_time FROM chat_mine_candidates c " +
            "JOIN chat_messages q ON q.id = c.question_msg_id JOIN chat_messages a ON a.id = c.answer_msg_id " +
            "JOIN chat_messages m ON m.chat_id = c.chat_id AND m.msg_time " +
            "BETWEEN TIMESTAMPADD(MINUTE, -30, q.msg_time) AND TIMESTAMPADD(MINUTE, 30, a.msg_time) " +
            "WHERE c.id = #{id} ORDER BY m.msg_time, m.id")
    List<Map<String, Object>> selectContext(@Param("id") Long id);

    /**
     * Publishes to knowledge_items (targetType KNOWLEDGE) or utterances.
     */
    @Insert("<script>INSERT INTO <choose><when test=\"candidate.targetType == 'KNOWLEDGE'\">knowledge_items</when>" +
            "<otherwise>utterances</otherwise></choose> (corp_id, title, content, source_candidate_id, created_by, created_at) " +
            "VALUES (#{candidate.corpId}, #{candidate.title}, #{candidate.contentText}, #{candidate.id}, #{createdBy}, NOW())</script>")
    int insertToLibrary(@Param("candidate") ChatMineCandidate candidate, @Param("createdBy") String createdBy);
}
