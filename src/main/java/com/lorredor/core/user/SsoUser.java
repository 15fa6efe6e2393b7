/*
 * Serializable session user whose version is the login token and whose app list names the
 * applications it may use; serializable so whole users can be cached or stored in Redis.
 */
package com.lorredor.core.user;

import com.lorredor.core.entity.CoreApp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SsoUser implements Serializable {
    private String username;
    private String version;//登录 token
    private int expireMinite;//有效期, 秒
    private long expireFreshTime;//最近续期时间, 毫秒
    private List<CoreApp> appList;//可访问的应用
}
