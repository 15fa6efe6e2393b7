/*
 * Keeps login sessions and permission lists in Redis through JedisUtil. put stores the SsoUser
 * object under a session key and points a username key at that session. It then either loads
 * permissions (client mode) or refreshes cached ones (server mode). Per-user permission lists are
 * kept as Gson JSON strings, while the all-permissions list is stored as an object under an
 * app-code key.
 */
package com.lorredor.core.store;

import cn.hutool.core.collection.CollectionUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorredor.core.conf.Conf;
import com.lorredor.core.conf.ConfCache;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.JedisUtil;
import com.lorredor.core.util.SsoUtil;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * token & redis cache
 *
 */
public class SsoLoginStore {

	/**
	 * Default 60*60*24*7 = 604800, passed to JedisUtil as the session and username-key lifetime;
	 * the all-permissions list uses three times this value.
	 */
	private int redisExpireMinite = 60 * 60 * 24 * 7;	// expire time
	private int actExpireTime = 3; // 激活码过期

	/**
	 * Values below 30 are raised to 30, so 10, 0 and negatives all become 30.
	 */
	public void setRedisExpireMinite(int redisExpireMinite) {
		if (redisExpireMinite < 30) {
			redisExpireMinite = 30;
		}
		this.redisExpireMinite = redisExpireMinite;
	}

	public int getRedisExpireMinite() {
		return redisExpireMinite;
	}

	public int getActExpireTime() {
		return actExpireTime;
	}

	public void setActExpireTime(int actExpireTime) {
		this.actExpireTime = actExpireTime;
	}

	/**
	 * Casts the stored object back to SsoUser; a value of another type under this key fails with
	 * ClassCastException.
	 */
	public SsoUser get(String storeKey) {
		String redisKey = redisKey(storeKey);
		Object objectValue = JedisUtil.getObjectValue(redisKey);
		if (objectValue != null) {
			return (SsoUser) objectValue;
		}
		return null;
	}

	/**
	 * Reads the username key that put writes, whose value is the session id last stored for that
	 * user.
	 */
	public String getSessionId(String username){
		String redisKey = redisKey(username);
		return JedisUtil.getStringValue(redisKey);
	}

	public void remove(String storeKey){
		String redisKey = redisKey(storeKey);
		JedisUtil.del(redisKey);
	}

	public void removeByUserName(String userName){
		String redisKey = redisKeyName(userName);
		JedisUtil.del(redisKey);
	}

	/**
	 * Same lifetime rule as the local store; with the defaults the choice is 3 versus 604800.
	 */
	public void put(String storeKey, SsoUser xxlUser) {
		String redisKey = redisKey(storeKey);
		if (!xxlUser.getVersion().startsWith(Conf.ACT_PRE) && SsoManager.getServerActUrl() != null){
			JedisUtil.setObjectValue(redisKey, xxlUser, actExpireTime);
		} else {
			JedisUtil.setObjectValue(redisKey, xxlUser, redisExpireMinite);
		}

		// The username key is read before it is overwritten so the client branch can compare the
		// previous session id with storeKey.
		String keyName = redisKey(xxlUser.getUsername());
		String token = JedisUtil.getStringValue(keyName);
		if (SsoManager.getSsoTokenStore().getClientFlag()) {
			setClientPermission(token, keyName, storeKey, xxlUser);
		} else {
			setServerPermission(keyName, storeKey, xxlUser);
		}
	}

	/**
	 * A missing, empty or different username key is rewritten to storeKey. Only a missing or empty
	 * key consults Redis first and fetches remotely when nothing is stored; a different session
	 * always fetches. A key equal to storeKey skips both steps.
	 */
	private void setClientPermission(String token, String keyName, String storeKey, SsoUser xxlUser){
		//用户名保持用户的key,缓存有效期与token有效期一致
		if (token == null || "".equals(token)) {
			JedisUtil.setStringValue(keyName, storeKey, redisExpireMinite);
			String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
			//获取权限
			String key = SsoUtil.keyName(xxlUser.getVersion(), tenantId);
			List<PermissionVo> permissionVoList = getUserPermissions(key);
			// Tests only for null, so a stored empty list would count as a hit, though
			// setUserPermissions never writes one.
			if (permissionVoList == null){
				//redis中没有，从服务端取
				permissionVoList = SsoUtil.getPermissions(storeKey, tenantId);
				//存储userPermissions
				if (CollectionUtil.isNotEmpty(permissionVoList)) {
					setUserPermissions(permissionVoList, key, SsoManager.getCacheTimeout());
				}
			}
		} else if (!token.equals(storeKey)) {
			JedisUtil.setStringValue(keyName, storeKey, redisExpireMinite);
			String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
			//获取权限
			List<PermissionVo> permissionVoList = SsoUtil.getPermissions(storeKey, tenantId);
			if (CollectionUtil.isNotEmpty(permissionVoList)) {
				setUserPermissions(permissionVoList, SsoUtil.keyName(xxlUser.getVersion(), tenantId), SsoManager.getCacheTimeout());
			}
		}
	}

	/**
	 * Server mode always rewrites the username key but only re-stores permissions already in
	 * Redis, resetting their lifetime to redisExpireMinite.
	 */
	private void setServerPermission(String keyName, String storeKey, SsoUser xxlUser){
		JedisUtil.setStringValue(keyName, storeKey, redisExpireMinite);
		String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
		//获取权限
		String key = SsoUtil.keyName(xxlUser.getVersion(), tenantId);
		List<PermissionVo> permissionVoList = getUserPermissions(key);
		//存储userPermissions
		if (CollectionUtil.isNotEmpty(permissionVoList)) {
			setUserPermissions(permissionVoList, key, redisExpireMinite);
		}
	}

	/**
	 * The TypeToken makes Gson build PermissionVo elements rather than generic maps; a missing key
	 * returns null.
	 */
	public List<PermissionVo> getUserPermissions(String userName){
		String redisKeyName = redisKeyName(userName);
		String objectValue = JedisUtil.getStringValue(redisKeyName);
		if (objectValue != null) {
			Gson gson = new Gson();
			List<PermissionVo> resultList = gson.fromJson(objectValue, new TypeToken<List<PermissionVo>>(){}.getType());
			return resultList;
		}
		return null;
	}

	/**
	 * Nothing is written for an empty name or an empty list, so this cannot clear a stored list.
	 */
	public void setUserPermissions(List<PermissionVo> permissions, String userName, int timeOut){
		if (!StringUtils.isEmpty(userName)) {
			String redisKeyName = redisKeyName(userName);
			if (CollectionUtil.isNotEmpty(permissions)) {
				String json = new Gson().toJson(permissions);
				JedisUtil.setStringValue(redisKeyName, json, timeOut);
			}
		}
	}

	/**
	 * Unchecked cast of the object that setAllPermissions stores whole under the app-code key.
	 */
	public List<PermissionVo> getAllPermissions() {
		Object objectValue = JedisUtil.getObjectValue(ConfCache.PERMISSION_ALL_LIST.concat(":").concat(SsoManager.getAppCode()));
		if (objectValue != null) {
			List<PermissionVo> resultList = (List<PermissionVo>) objectValue;
			return resultList;
		}
		return null;
	}



	/**
	 * A null list is ignored; with the default 604800 the lifetime is 1814400.
	 */
	public void setAllPermissions(List<PermissionVo> permissions) {
		if (permissions != null) {
			JedisUtil.setObjectValue(ConfCache.PERMISSION_ALL_LIST.concat(":").concat(SsoManager.getAppCode()), permissions, redisExpireMinite * 3);
		}
	}

	private String redisKey(String sessionId){
		if (sessionId.startsWith(Conf.ACT_PRE)){
			return Conf.SSO_SESSIONID_ACT.concat(":").concat(SsoManager.getAppCode()).concat(":").concat(sessionId);
		}
		return Conf.SSO_SESSIONID.concat(":").concat(SsoManager.getAppCode()).concat(":").concat(sessionId);
	}

	/**
	 * The key includes the app code, e.g. the PERMISSION_USER_LIST value followed by :A:name for
	 * app A, so apps sharing one Redis keep separate permission lists.
	 */
	private String redisKeyName(String userName){
		return ConfCache.PERMISSION_USER_LIST.concat(":").concat(SsoManager.getAppCode()).concat(":").concat(userName);
	}

	public void removeAllPermissions(){
		JedisUtil.del(ConfCache.PERMISSION_ALL_LIST.concat(":").concat(SsoManager.getAppCode()));
	}

}
