/*
 * Holds one page of records together with its page, size and overall total, built through the
 * static of factory.
 */
package com.valbetix.common.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 分页结果
 */
@Data
@AllArgsConstructor(staticName = "of")
public class PageResult<T> {
    private int page;
    private int size;
    private long total;
    private List<T> records;
}
