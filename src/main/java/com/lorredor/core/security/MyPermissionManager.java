/*
 * Decides whether the logged-in user of a request may reach its path. The user comes from the
 * configured token store. Permissions are looked up under SsoUtil.keyName(version, tenant). On a
 * miss while the store's client flag is set, they are fetched through SsoUtil.getPermissions and
 * cached under that same key, so later requests hit the cache. Any path matching one of the
 * permission entries grants access.
 */
package com.lorredor.core.security;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.SsoUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

/**
 * 权限判定
 */
public class MyPermissionManager implements PermissionManager {
    private static final Logger log = LoggerFactory.getLogger(MyPermissionManager.class);

    /**
     * 判定当前请求的访问权限：1 允许，0 拒绝，2 未登录
     */
    @Override
    public int decide(HttpServletRequest request) {
        SsoUser xxlSsoUser = SsoManager.getSsoTokenStore().loginCheck(request);
        String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
        if (xxlSsoUser != null){
            // The key combines the session version with the tenant id from the request header, so
            // each tenant gets its own cache entry.
            List<PermissionVo> permissionVoList = getAttributes(SsoUtil.keyName(xxlSsoUser.getVersion(), tenantId));
            if (permissionVoList != null) {
                return decideUrl(permissionVoList, request) ? Conf.PERMISSION_SUCCESS_FLAG : Conf.PERMISSION_NO_FLAG;
            } else {
                if (SsoManager.getSsoTokenStore().getClientFlag()){
                    //走到这个分支<=>这个系统不是鉴权中心,其他业务系统在登录或者本地缓存key被清除时 通过远程调用 获取用户权限map
                    permissionVoList = loadResource(xxlSsoUser.getVersion(), tenantId);
                    if (permissionVoList != null){
                        return decideUrl(permissionVoList, request) ? Conf.PERMISSION_SUCCESS_FLAG : Conf.PERMISSION_NO_FLAG;
                    }
                }
            }
        }
        // Reached when no user is logged in, when the cache misses and the client flag is false,
        // or when the remote fetch returns null.
        return Conf.PERMISSION_NOTGET_FLAG;
    }

    /**
     * 使用URL匹配用户是否有权限访问
     */

    private boolean decideUrl(List<PermissionVo> permissionVoList, HttpServletRequest request) {
        // A leading context path is stripped from the servlet path before matching. Entries with an
        // empty path are skipped. The first Ant pattern that matches grants access, and an empty
        // list denies.
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        // With context path /app and servlet path /app/orders/1, the matched path is /orders/1.
        // With an empty context path the test becomes startsWith("/"), and substring(0) leaves the
        // path unchanged.
        String path = servletPath.startsWith(contextPath + "/") ? servletPath.substring(contextPath.length()) : servletPath;
        PathMatcher antPathMatcher = new AntPathMatcher();
        for (PermissionVo vo : permissionVoList) {
            String resURL = vo.getPath();
            if (StringUtils.isEmpty(resURL)) {
                continue;
            }
            if (antPathMatcher.match(resURL, path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<PermissionVo> getAttributes(String key){
        List<PermissionVo> permissionVoList = SsoManager.getSsoTokenStore().getUserPermissions(key);
        return permissionVoList;
    }

    @Override
    public List<PermissionVo> loadResource(String sessionId, String tenantId){
        List<PermissionVo> permissionVoList = SsoUtil.getPermissions(sessionId, tenantId);
        if (permissionVoList != null) {
            // Only non-null results are cached, so a null fetch is retried on the next request.
            SsoManager.getSsoTokenStore().setUserPermissions(permissionVoList, SsoUtil.keyName(sessionId, tenantId));
            return permissionVoList;
        }
        return null;
    }


}
