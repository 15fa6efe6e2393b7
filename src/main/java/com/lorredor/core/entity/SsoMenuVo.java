/*
 * Serializable menu entry of name and path, written out by Gson as the JSON objects a menu answer
 * lists.
 */
package com.lorredor.core.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class SsoMenuVo implements Serializable {
    private String name;//菜单名称
    private String path;//菜单路径
}
