/*
 * Keeps login sessions and permission lists in the in-process cache behind CacheUtil. put stores
 * an SsoUser under a session key and writes a username entry. In client mode it then fetches
 * permissions through SsoUtil when that entry is absent or points elsewhere; in server mode it
 * only re-stores permissions already cached. get reads a session back and re-creates the username
 * entry if it has lapsed. The public methods add key prefixes themselves through key and keyName,
 * so callers pass unprefixed ids.
 */
package com.lorredor.core.store;

import cn.hutool.core.collection.CollectionUtil;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.conf.ConfCache;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.CacheUtil;
import com.lorredor.core.util.SsoUtil;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * token & local cache
 *
 */
public class SsoLocalStore {

	/**
	 * Lifetime passed to CacheUtil for sessions, username entries and refreshed server-side
	 * permissions; the unit is whatever CacheUtil applies.
	 */
	private int expireTime = 300;	// cache timeval
	/**
	 * Shorter lifetime used by put when the user's version lacks Conf.ACT_PRE and a server
	 * activation URL is configured.
	 */
	private int actExpireTime = 3; // 激活码过期

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}

	public int getExpireTime() {
		return this.expireTime;
	}

	public int getActExpireTime() {
		return actExpireTime;
	}

	public void setActExpireTime(int actExpireTime) {
		this.actExpireTime = actExpireTime;
	}

	/**
	 * On a hit with no username entry, writes one pointing at storeKey with expireTime so
	 * getSessionId works again; a miss returns null and leaves the username entry alone.
	 */
	public SsoUser get(String storeKey) {
		String cacheKey = key(storeKey);
		SsoUser objectValue = CacheUtil.get(cacheKey);
		if (objectValue != null) {
			String token = getSessionId(objectValue.getUsername());
			if (token == null) {
				CacheUtil.putUserName(key(objectValue.getUsername()), storeKey, expireTime);
			}
			return objectValue;
		}
		return null;
	}

	/**
	 * key() prefixes a username the same way as a session id, so a username beginning with
	 * Conf.ACT_PRE lands in the activation namespace.
	 */
	public String getSessionId(String username){
		String cacheKey = key(username);
		String val = CacheUtil.getSession(cacheKey);
		return val;
	}

	public void remove(String storeKey){
		String cacheKey = key(storeKey);
		CacheUtil.remove(cacheKey);
	}

	public void removePermission(String userName){
		userName = keyName(userName);
		CacheUtil.removePermission(userName);
	}

	public void removeUserName(String userName){
		userName = key(userName);
		CacheUtil.removeUserName(userName);
	}

	/**
	 * A version not starting with Conf.ACT_PRE, while SsoManager.getServerActUrl() is non-null,
	 * gets actExpireTime (3 by default); otherwise expireTime (300 by default) applies. A null
	 * version throws NullPointerException here.
	 */
	public void put(String storeKey, SsoUser xxlUser) {
		String cacheKey = key(storeKey);
		if (!xxlUser.getVersion().startsWith(Conf.ACT_PRE) && SsoManager.getServerActUrl() != null){
			CacheUtil.put(cacheKey, xxlUser, actExpireTime);
		} else {
			CacheUtil.put(cacheKey, xxlUser, expireTime);
		}

		// The username entry is read before the permission step so setClientPermission can tell
		// whether this session is new for the user.
		String keyName = key(xxlUser.getUsername());
		String token = CacheUtil.getSession(keyName);
		if (SsoManager.getSsoTokenStore().getClientFlag()) {
			setClientPermission(token, keyName, storeKey, xxlUser);
		} else {
			setServerPermission(keyName, storeKey, xxlUser);
		}
	}


	/**
	 * Three cases: with no username entry it checks the cache and fetches remotely only on an
	 * empty result; an entry different from storeKey always fetches fresh permissions; an entry
	 * equal to storeKey does nothing. Remote results are cached with SsoManager.getCacheTimeout(),
	 * and empty results are not cached.
	 */
	private void setClientPermission(String token, String keyName, String storeKey, SsoUser xxlUser){
		if (token == null) {
			CacheUtil.putUserName(keyName, xxlUser.getVersion(), expireTime);
			String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
			//获取权限
			String key = SsoUtil.keyName(xxlUser.getVersion(), tenantId);
			List<PermissionVo> permissionVoList = getUserPermissions(key);
			if (CollectionUtil.isEmpty(permissionVoList)){
				//本地缓存中没有，从服务端取
				permissionVoList = SsoUtil.getPermissions(storeKey, tenantId);
				if (CollectionUtil.isNotEmpty(permissionVoList)) {
					//存储userPermissions
					setUserPermissions(permissionVoList, key, SsoManager.getCacheTimeout());
				}
			}
		} else if (!token.equals(storeKey)) {
			CacheUtil.putUserName(keyName, xxlUser.getVersion(), expireTime);
			String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
			//获取权限
			List<PermissionVo> permissionVoList = SsoUtil.getPermissions(storeKey, tenantId);
			if (CollectionUtil.isNotEmpty(permissionVoList)) {
				setUserPermissions(permissionVoList, SsoUtil.keyName(xxlUser.getVersion(), tenantId), SsoManager.getCacheTimeout());
			}
		}
	}

	/**
	 * Server mode never fetches remotely. It rewrites the username entry and re-stores an already
	 * cached permission list, which extends its lifetime to expireTime.
	 */
	private void setServerPermission(String keyName, String storeKey, SsoUser xxlUser){
		CacheUtil.putUserName(keyName, xxlUser.getVersion(), expireTime);
		//获取权限
		String key = SsoUtil.keyName(xxlUser.getVersion(), SsoUtil.getHeaderValue(Conf.TENANT_ID));
		List<PermissionVo> permissionVoList = getUserPermissions(key);
		if (permissionVoList != null) {
			setUserPermissions(permissionVoList, key, expireTime);
		}
	}


	public List<PermissionVo> getUserPermissions(String userName) {
		userName = keyName(userName);
		return CacheUtil.getUserPermissions(userName);
	}

	/**
	 * An empty name or an empty list leaves the cache unchanged, so a cached list cannot be
	 * cleared this way; removeUserPermissions does that.
	 */
	public void setUserPermissions(List<PermissionVo> permissions, String userName, int timeOut) {
		if (!StringUtils.isEmpty(userName)) {
			userName = keyName(userName);
			if (CollectionUtil.isNotEmpty(permissions)) {
				CacheUtil.setUserPermissions(permissions, userName, timeOut);
			}
		}
	}

	public void removeUserPermissions(String userName){
		CacheUtil.removePermission(keyName(userName));
	}

	public List<PermissionVo> getAllPermissions() {
		return CacheUtil.getAllPermissions();
	}



	public void setAllPermissions(List<PermissionVo> permissions) {
		CacheUtil.setAllPermissions(permissions);
	}

	/**
	 * Example: with app code A, an id starting with Conf.ACT_PRE becomes the
	 * Conf.SSO_SESSIONID_ACT value followed by :A:id, and any other id becomes the
	 * Conf.SSO_SESSIONID value followed by :A:id.
	 */
	private String key(String sessionId){
		if (sessionId.startsWith(Conf.ACT_PRE)){
			return Conf.SSO_SESSIONID_ACT.concat(":").concat(SsoManager.getAppCode()).concat(":").concat(sessionId);
		}
		return Conf.SSO_SESSIONID.concat(":").concat(SsoManager.getAppCode()).concat(":").concat(sessionId);
	}

	/**
	 * Unlike the Redis store's permission key, this key carries no app code.
	 */
	private String keyName(String userName){
		return ConfCache.PERMISSION_USER_LIST.concat(":").concat(userName);
	}

	public void removeAllPermissions() {
		CacheUtil.removeAllPermissions();

	}


}
