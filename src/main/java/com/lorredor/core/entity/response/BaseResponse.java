/*
 * Generic envelope of code, message and data; Gson fills it from raw JSON, so data arrives
 * untyped.
 */
package com.lorredor.core.entity.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class BaseResponse<T> implements Serializable {
    private Integer code;
    private String message;
    private T data;
}
