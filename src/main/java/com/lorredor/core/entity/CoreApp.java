/*
 * Serializable bean carrying one application code; Lombok @Data generates accessors, equals and
 * hashCode.
 */
package com.lorredor.core.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class CoreApp implements Serializable {
    private String code;//应用编码
}
