/*
 * Implements the same session and permission contract as SsoTokenLocalHelper, but over a static
 * SsoLoginStore. Session ids are read from the Conf.HEADER header, with a parameter fallback for
 * login and checks. loginCheck either reuses SsoTokenLocalHelper.getXxlSsoUser, which may call
 * SsoUtil, or validates the local entry and renews it after half its lifetime; it chooses by the
 * same conditions clientLogout uses. Logout drops the session entry, then the username key and the
 * user's cached permissions.
 */
package com.lorredor.core.login;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.entity.SsoMenuVo;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.store.SsoLoginStore;
import com.lorredor.core.store.SsoTokenStore;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.SsoUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * @Description: 基于共享存储的会话登录（sso模式）
 **/
public class SsoTokenLoginHelper implements SsoTokenStore {

    /**
     * 0交给单点服务管理  否则全部业务服务
     */
    private int clientFlag;

    /**
     * Static, so every instance works on one SsoLoginStore.
     */
    private static final SsoLoginStore LOGIN_STORE = new SsoLoginStore();

    @Override
    public void login(String sessionId, SsoUser xxlUser) {
        if (sessionId == null) throw new RuntimeException("sessionId is null");
        LOGIN_STORE.put(sessionId, xxlUser);
    }

    @Override
    public void login(HttpServletRequest request, SsoUser xxlUser) {
        String sessionId = request.getHeader(Conf.HEADER);
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = request.getParameter(Conf.HEADER);
        }
        if (sessionId == null) throw new RuntimeException("sessionId is null");
        LOGIN_STORE.put(sessionId, xxlUser);
    }

    @Override
    public void logout(String sessionId) {
        if (sessionId == null) {
            return;
        }
        //单点服务退出会话
        clientLogout(sessionId);

        // Read before removal so the username can drive the two removals that follow.
        SsoUser xxlSsoUser = this.LOGIN_STORE.get(sessionId);
        this.LOGIN_STORE.remove(sessionId);
        if (xxlSsoUser != null) {
            String username = xxlSsoUser.getUsername();
            // The username is used both as a plain store key here and for removeByUserName, the
            // same call removeUserPermissions makes.
            this.LOGIN_STORE.remove(username);
            //移除权限缓存信息
            this.LOGIN_STORE.removeByUserName(username);
        }
    }

    /**
     * Uses the same conditions as the remote-capable branches of loginCheck: clientFlag 0, or a
     * non-ACT_PRE id while a server act URL is set. The logout runs on the calling thread.
     */
    private void clientLogout(String sessionId) {
        if (getClientFlag()) {
            //其他业务系统 退出会话
            Runnable r = () -> {
                SsoUtil.logout(sessionId);
            };
            new Thread(r);
            r.run();
        } else if (!sessionId.startsWith(Conf.ACT_PRE) && SsoManager.getServerActUrl() != null) {
            //非验证码登录
            Runnable r = () -> {
                SsoUtil.logout(sessionId);
            };
            new Thread(r);
            r.run();
        }
    }

    @Override
    public void logout(HttpServletRequest request) {
        // Header only, with no parameter fallback, so a session sent only as a parameter is not
        // logged out here.
        String headerSessionId = request.getHeader(Conf.HEADER);
        logout(headerSessionId);
    }

    @Override
    public SsoUser loginCheck(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        if (getClientFlag()) {
            //其他业务系统 远程调用 查询会话状态
            SsoUser xxlUser = this.LOGIN_STORE.get(sessionId);
            // Delegates to the shared check, so both helpers fall back to SsoUtil.getSsoUser the
            // same way, and a remotely fetched user is not stored.
            return SsoTokenLocalHelper.getXxlSsoUser(sessionId, xxlUser);
        } else if (!sessionId.startsWith(Conf.ACT_PRE) && SsoManager.getServerActUrl() != null) {
            SsoUser xxlUser = this.LOGIN_STORE.get(sessionId);
            return SsoTokenLocalHelper.getXxlSsoUser(sessionId, xxlUser);
        } else{
            SsoUser xxlUser = this.LOGIN_STORE.get(sessionId);
            // 判断会话是否有效
            if (xxlUser != null && xxlUser.getVersion().equals(sessionId)) {
                // 缓存过半则自动续期缓存时间
                if ((System.currentTimeMillis() - xxlUser.getExpireFreshTime()) / 1000
                        > xxlUser.getExpireMinite() / 2) {
                    // With getExpireMinite() at 60, more than 30 seconds since
                    // getExpireFreshTime() triggers a refresh and a rewrite of the entry.
                    xxlUser.setExpireFreshTime(System.currentTimeMillis());
                    this.LOGIN_STORE.put(sessionId, xxlUser);
                }
                return xxlUser;
            }
        }
        return null;
    }

    @Override
    public SsoUser loginCheck(HttpServletRequest request) {
        String headerSessionId = request.getHeader(Conf.HEADER);
        if (StringUtils.isEmpty(headerSessionId)) {
            headerSessionId = request.getParameter(Conf.HEADER);
        }
        return loginCheck(headerSessionId);
    }

    @Override
    public void setExpireTime(int expireTime) {
        LOGIN_STORE.setRedisExpireMinite(expireTime);
    }

    @Override
    public int getExpireTime() {
        return LOGIN_STORE.getRedisExpireMinite();
    }

    @Override
    public int getActExpireTime() {
        return LOGIN_STORE.getActExpireTime();
    }

    @Override
    public void setActExpireTime(int expireTime) {
        LOGIN_STORE.setActExpireTime(expireTime);
    }

    @Override
    public SsoUser get(String storeKey) {
        return LOGIN_STORE.get(storeKey);
    }

    @Override
    public String getSessionId(String username) {
        return LOGIN_STORE.getSessionId(username);
    }

    @Override
    public boolean getClientFlag() {
        // True for clientFlag 0, including a flag that was never set.
        return clientFlag == 0 ? true : false;
    }

    @Override
    public void setClientFlag(int flag) {
        this.clientFlag = flag;
    }

    @Override
    public List<PermissionVo> getUserPermissions(String userName) {
        return LOGIN_STORE.getUserPermissions(userName);
    }

    @Override
    public void setUserPermissions(List<PermissionVo> vo, String userName) {
        // Cached with the timeout from SsoManager.getCacheTimeout(), which is 28800 unless
        // reconfigured.
        LOGIN_STORE.setUserPermissions(vo, userName, SsoManager.getCacheTimeout());
    }

    @Override
    public void removeUserPermissions(String userName) {
        LOGIN_STORE.removeByUserName(userName);
    }

    @Override
    public List<PermissionVo> getAllPermissions() {
        return LOGIN_STORE.getAllPermissions();
    }

    @Override
    public void setAllPermissions(List<PermissionVo> vo) {
        LOGIN_STORE.setAllPermissions(vo);
    }

    @Override
    public void removeAllPermissions() {
        LOGIN_STORE.removeAllPermissions();
    }

    @Override
    public List<SsoMenuVo> getUserMenus(String sessionId) {
        // Menus come from SsoUtil with the header's tenant id, not from the store.
        String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
        return SsoUtil.getMenus(sessionId, tenantId);
    }

}
