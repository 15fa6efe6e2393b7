/*
 * Defines the contract for a login-session store: login, logout and loginCheck by key or by
 * request, expiry settings, user and session-id lookup, a client-mode flag, and per-user and
 * global permission caches plus menus.
 */
package com.lorredor.core.store;

import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.entity.SsoMenuVo;
import com.lorredor.core.user.SsoUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * cross Token store
 *
 */
public interface SsoTokenStore {

    /**
     * 生成 SessionId
     *
     * @param storeKey
     * @param xxlUser
     */
    void login(String storeKey, SsoUser xxlUser);

    void login(HttpServletRequest request, SsoUser xxlUser);

    /**
     * 删除 SessionId
     *
     * @param storeKey
     */
    void logout(String storeKey);

    void logout(HttpServletRequest request);

    /**
     * check login
     *
     * @param storeKey
     * @return
     */
    SsoUser loginCheck(String storeKey);

    SsoUser loginCheck(HttpServletRequest request);

    void setExpireTime(int expireTime);

    int getActExpireTime();

    void setActExpireTime(int actExpireTime);


    int getExpireTime();

    /**
     * 获取SSOUser
     *
     * @param sessionId
     * @return
     */
    SsoUser get(String sessionId);

    /**
     * 获取SessionId
     *
     * @param username
     * @return
     */
    String getSessionId(String username);

    /**
     * Both store classes read this in put to choose between fetching permissions remotely (true)
     * and only refreshing cached ones (false).
     */
    boolean getClientFlag();

    /**
     * Takes an int although getClientFlag returns boolean, so each implementation decides how the
     * number maps to the flag.
     */
    void setClientFlag(int clientFlag);

    List<PermissionVo> getUserPermissions(String userName);

    /**
     * Unlike the store classes, this takes no lifetime, so each implementation chooses the
     * timeout.
     */
    void setUserPermissions(List<PermissionVo> permissions, String userName);

    void removeUserPermissions(String userName);

    List<PermissionVo> getAllPermissions();

    void setAllPermissions(List<PermissionVo> permissions);

    void removeAllPermissions();

    List<SsoMenuVo> getUserMenus(String key);


}
