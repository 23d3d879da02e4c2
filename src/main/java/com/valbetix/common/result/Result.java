/*
 * Wraps a response as code, message and data; success fills in code 200 and the message "success".
 */
package com.valbetix.common.result;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 统一响应结果
 */
@Data
@AllArgsConstructor
public class Result<T> {
    private int code;
    private String message;
    private T data;

    public static <T> Result<T> success(T data) {
        return new Result<>(200, "success", data);
    }
}
