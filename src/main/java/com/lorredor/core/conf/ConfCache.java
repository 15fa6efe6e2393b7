/*
 * Redis key names for the cached per-user and global permission lists.
 */
package com.lorredor.core.conf;

public class ConfCache {
    /**
     * redis缓存  用户权限集合
     */
    public static final String PERMISSION_USER_LIST = "ytd:permission::userList";
    /**
     * redis  所有权限集合
     */
    public static final String PERMISSION_ALL_LIST = "ytd:permission:list";
}
