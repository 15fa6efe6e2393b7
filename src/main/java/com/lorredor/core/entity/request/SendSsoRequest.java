/*
 * Request bean that SsoUtil fills with server URL, token, app code and tenant before each SSO
 * call; equality includes the inherited URL.
 */
package com.lorredor.core.entity.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 发往 SSO 服务的参数, 字段名即请求头名
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SendSsoRequest extends BaseRequest {
    private String accessToken;
    private String code;//应用编码
    private String tenantId;
}
