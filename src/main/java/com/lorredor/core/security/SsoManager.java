/*
 * Static holder for the token store, permission manager, server URLs, app code and permission
 * cache timeout; the setters configure it, and the login helpers and MyPermissionManager read it
 * statically.
 */
package com.lorredor.core.security;

import com.lorredor.core.store.SsoTokenStore;

/**
 * SsoStore 管理 的容器
 */
public class  SsoManager {

    /**
     * Null until setSsoTokenStore runs; MyPermissionManager.decide dereferences it on every
     * request.
     */
    private static SsoTokenStore ssoTokenStore;
    private static PermissionManager permissionManager;

    private static String serverUrl;

    /**
     * When non-null, session ids without the Conf.ACT_PRE prefix take the remote-capable branches
     * in both login helpers.
     */
    private static String serverActUrl;

    private static String appCode;

    /**
     * Defaults to 28800 and is passed as the timeout when user permissions are cached.
     */
    private static Integer cacheTimeout = 28800;

    public static SsoTokenStore getSsoTokenStore() {
        return ssoTokenStore;
    }

    public static void setSsoTokenStore(SsoTokenStore ssoTokenStore) {
        SsoManager.ssoTokenStore = ssoTokenStore;
    }

    public static PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public static void setPermissionManager(PermissionManager permissionManager) {
        SsoManager.permissionManager = permissionManager;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        SsoManager.serverUrl = serverUrl;
    }

    public static String getServerActUrl() {
        return serverActUrl;
    }

    public static void setServerActUrl(String serverActUrl) {
        SsoManager.serverActUrl = serverActUrl;
    }

    public static String getAppCode() {
        return appCode;
    }

    public static void setAppCode(String appCode) {
        SsoManager.appCode = appCode;
    }

    public static Integer getCacheTimeout() {
        return cacheTimeout;
    }

    public static void setCacheTimeout(Integer cacheTimeout) {
        SsoManager.cacheTimeout = cacheTimeout;
    }

}
