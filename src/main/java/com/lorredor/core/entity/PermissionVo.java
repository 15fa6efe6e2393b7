/*
 * Serializable bean holding one permission path; Lombok @Data gives the value equality that
 * permission-list comparisons rely on.
 */
package com.lorredor.core.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class PermissionVo implements Serializable {
    private String path;//权限路径, Ant 风格
}
