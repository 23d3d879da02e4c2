package com.valbetix.kbadmin.mapper;

import com.valbetix.kbadmin.entity.ChatMineCandidate;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ChatMineCandidateMapper extends BaseMapper<ChatMineCandidate> {

    /**
     * Returns one map per status present for this corp, keyed "status" and "cnt"; statuses with no
     * candidates are absent rather than zero.
     */
    @Select("SELECT status, COUNT(*) as cnt FROM chat_mine_candidates " +
            "WHERE corp_id = #{corpId} GROUP BY status")
    List<java.util.Map<String, Object>> countByStatus(@Param("corpId") String corpId);
}
