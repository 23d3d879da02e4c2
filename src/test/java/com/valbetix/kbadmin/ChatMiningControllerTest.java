/*
 * Exercises the chat-mining HTTP API end to end against an in-memory H2 database in MySQL mode. It
 * seeds tables with JdbcTemplate and checks both the JSON responses and the stored rows.
 * SyncTaskExecutor is registered so async work runs on the calling thread, which lets mine read
 * the candidates right after the request. Chat messages use corp c and ready-made candidates use
 * corp r, so each test reads only its own rows.
 */
package com.valbetix.kbadmin;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:kb;MODE=MySQL;DATABASE_TO_LOWER=TRUE")
@AutoConfigureMockMvc
@Import(SyncTaskExecutor.class)
class ChatMiningControllerTest {

    static final String API = "/api/v1/admin/chat-mine";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Inserts a corp c message at a fixed base time plus the given minute offset; the offsets set
     * the order and place some messages far from the others.
     */
    private void message(String chatId, String senderType, String content, int minute) {
        jdbc.update("INSERT INTO chat_messages (corp_id, chat_id, sender_type, content, msg_time) VALUES ('c', ?, ?, ?, ?)",
                chatId, senderType, content, LocalDateTime.of(2026, 12, 1, 11, 0).plusMinutes(minute));
    }

    /**
     * Seeds a PENDING candidate for corp r and returns its id as the largest id in the table,
     * which relies on ids increasing.
     */
    private long candidate(String targetType, String title) {
        jdbc.update("INSERT INTO chat_mine_candidates (corp_id, status, target_type, title) VALUES ('r', 'PENDING', ?, ?)",
                targetType, title);
        return jdbc.queryForObject("SELECT MAX(id) FROM chat_mine_candidates", Long.class);
    }

    /**
     * Single quotes become double quotes, so JSON can be written in Java strings without escaping;
     * as a result, values cannot contain a quote.
     */
    private ResultActions send(String path, String json) throws Exception {
        return mvc.perform(post(API + path).contentType("application/json").content(json.replace('\'', '"')));
    }

    private List<String> rows(String sql) {
        return jdbc.queryForList(sql, String.class);
    }

    /**
     * Mines for corp c with the extra fields, then returns every corp c candidate as title, target
     * type, score and status joined together. Rows accumulate across calls, so each result
     * includes earlier runs.
     */
    private List<String> mine(String json) throws Exception {
        send("/start", "{'corpId':'c'," + json + "}");
        return rows("SELECT CONCAT(title, target_type, score, status) FROM chat_mine_candidates WHERE corp_id = 'c'");
    }

    @Test
    void miningPairsDirectRepliesBestFirstInWindowOnceAndShowsContext() throws Exception {
        // This is a 90-character staff reply; chat b reuses its last 60 characters as a shorter
        // answer.
        String reply = "0123456789".repeat(9);
        // Only 退款？ in chat a and address in chat b are expected to become candidates; the messages
        // 40 minutes away are expected to fall outside the context.
        message("a", "STAFF", "early", -40);
        message("a", "CUSTOMER", "退款？", 0);
        message("a", "STAFF", reply, 1);
        message("a", "CUSTOMER", "thanks", 2);
        message("a", "STAFF", "ok", 3);
        message("a", "CUSTOMER", "hi", 4);
        message("a", "CUSTOMER", "late", 40);
        message("b", "STAFF", reply, 0);
        message("b", "CUSTOMER", "address", 1);
        message("b", "STAFF", reply.substring(30), 2);
        // With limit 1, only the higher-scoring pair, score 10, is kept.
        assertEquals(List.of("退款？KNOWLEDGE10PENDING"), mine("'limit':1"));
        // Re-mining a window that covers the first pair adds nothing, so the table still holds one
        // row.
        assertEquals(1, mine("'endTime':'2026-12-01T11:01:30'").size());
        // ALL mines both target types: the address pair joins as UTTERANCE with score 7, and the
        // first pair is not duplicated.
        assertEquals(List.of("退款？KNOWLEDGE10PENDING", "addressUTTERANCE7PENDING"), mine("'targetType':'ALL'"));
        // The earliest candidate's context is expected to be the question, its reply and the next
        // three messages in order, without early and late.
        mvc.perform(get(API + "/candidates/" + rows("SELECT MIN(id) FROM chat_mine_candidates WHERE corp_id = 'c'").get(0) + "/context"))
                .andExpect(jsonPath("$.data[*].content").value(contains("退款？", reply, "thanks", "ok", "hi")));
        // Id 0 has no candidate, so the service's IllegalArgumentException surfaces as an
        // exception from perform.
        assertThrows(Exception.class, () -> mvc.perform(get(API + "/candidates/0/context")));
    }

    @Test
    void reviewPublishesPendingCandidatesOnceAndListDetailAndStatsShowThem() throws Exception {
        // The names describe the approval each candidate gets, not the seeded type: utterance
        // starts as KNOWLEDGE and knowledge as UTTERANCE, so the approvals must overwrite the
        // target types.
        long utterance = candidate("KNOWLEDGE", "qu");
        long knowledge = candidate("UTTERANCE", "qk");
        long own = candidate("KNOWLEDGE", "o");
        send("/candidates/" + utterance + "/approve-utterance", "{'reviewedBy':'amy'}");
        send("/candidates/" + knowledge + "/approve-knowledge", "{'reviewedBy':'amy'}");
        send("/candidates/" + candidate("UTTERANCE", "n") + "/reject", "{'reviewedBy':'amy','remark':'x'}");
        // A second review of an already approved candidate throws instead of returning an error
        // response.
        assertThrows(Exception.class, () -> send("/candidates/" + utterance + "/approve-knowledge", "{'reviewedBy':'amy'}"));
        // A blank reviewer is expected to be refused with 400, which leaves own PENDING for the
        // batch below.
        send("/candidates/" + own + "/reject", "{'reviewedBy':' '}").andExpect(status().isBadRequest());
        // own is approved; knowledge is already APPROVED and id 0 is missing, so both are skipped
        // and the count is 1. No target type is sent, so own keeps KNOWLEDGE.
        send("/candidates/batch-approve", "{'candidateIds':[" + own + "," + knowledge + ",0],'reviewedBy':'bob'}")
                .andExpect(jsonPath("$.data").value("已批量通过 1 条"));
        // own is now APPROVED and gets skipped, so only the new qm candidate is rejected.
        send("/candidates/batch-reject", "{'candidateIds':[" + own + "," + candidate("KNOWLEDGE", "qm") + "],'reviewedBy':'bob'}")
                .andExpect(jsonPath("$.data").value("已批量拒绝 1 条"));
        // CONCAT skips the null remarks, so only the explicit reject remark x appears.
        assertEquals(List.of("nUTTERANCEREJECTEDamyx", "oKNOWLEDGEAPPROVEDbob", "qkKNOWLEDGEAPPROVEDamy", "qmKNOWLEDGEREJECTEDbob",
                "quUTTERANCEAPPROVEDamy"), rows("SELECT CONCAT(title, target_type, status, reviewed_by, review_remark) "
                + "FROM chat_mine_candidates WHERE corp_id = 'r' ORDER BY 1"));
        // The three approvals published three library rows: qu as an utterance, and qk and o as
        // knowledge items; rejected candidates publish nothing.
        assertEquals(List.of("Ko", "Kqk", "Uqu"), rows("SELECT CONCAT('U', title) FROM utterances UNION ALL "
                + "SELECT CONCAT('K', title) FROM knowledge_items ORDER BY 1"));
        // The filters leave only qk, since o has no q in its title and qu is now UTTERANCE; size 1
        // pages the result to one record with total 1.
        mvc.perform(get(API + "/candidates?corpId=r&status=APPROVED&targetType=KNOWLEDGE&keyword=q&size=1"))
                .andExpect(jsonPath("$.data.total").value(1)).andExpect(jsonPath("$.data.records[0].id").value(knowledge));
        mvc.perform(get(API + "/candidates/" + own)).andExpect(jsonPath("$.data.title").value("o"));
        // Stats count all five corp r candidates, and PENDING reports 0 because the service seeds
        // it.
        mvc.perform(get(API + "/stats?corpId=r")).andExpect(jsonPath("$.data.total").value(5))
                .andExpect(jsonPath("$.data.APPROVED").value(3)).andExpect(jsonPath("$.data.REJECTED").value(2))
                .andExpect(jsonPath("$.data.PENDING").value(0));
    }
}
