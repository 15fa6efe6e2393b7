/*
 * Serializable base request carrying the SSO server address, which subclasses extend with their
 * own fields.
 */
package com.lorredor.core.entity.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class BaseRequest implements Serializable {
    private String url;//SSO 服务地址
}
