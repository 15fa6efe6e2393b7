/*
 * Contract for request authorization: decide yields a flag, getAttributes reads cached permissions
 * by key, and loadResource fetches them.
 */
package com.lorredor.core.security;

import com.lorredor.core.entity.PermissionVo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface PermissionManager {

	/**
	 * 决策 权限认证
	 */
	public int decide(HttpServletRequest request);

	List<PermissionVo> getAttributes(String key);

	List<PermissionVo> loadResource(String sessionId, String tenantId);
}
