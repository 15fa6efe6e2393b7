/*
 * Keeps login sessions and permission lists in a static SsoLocalStore, keyed by session id or user
 * name, and implements the token-store contract over it. Session ids come from the Conf.HEADER
 * header, falling back to the parameter of the same name for login and checks. When clientFlag is
 * 0, or the id lacks Conf.ACT_PRE while a server act URL is set, checks and logouts also go
 * through SsoUtil. Otherwise the local entry alone decides, and it is renewed after half its
 * lifetime.
 */
package com.lorredor.core.login;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.entity.SsoMenuVo;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.store.SsoLocalStore;
import com.lorredor.core.store.SsoTokenStore;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.SsoUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * @Description: 基于服务端内存的会话登录
 **/
public class SsoTokenLocalHelper implements SsoTokenStore {

    /**
     * 0交给单点服务管理  否则全部业务服务
     */
    private int clientFlag;

    /**
     * Static, so every instance shares the same sessions and permission lists, while clientFlag
     * stays per instance.
     */
    private static final SsoLocalStore LOCAL_STORE = new SsoLocalStore();

    @Override
    public void login(String sessionId, SsoUser xxlUser) {
        if (sessionId == null) throw new RuntimeException("sessionId is null");
        LOCAL_STORE.put(sessionId, xxlUser);
    }

    @Override
    public void login(HttpServletRequest request, SsoUser xxlUser) {
        String sessionId = request.getHeader(Conf.HEADER);
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = request.getParameter(Conf.HEADER);
        }
        if (sessionId == null) throw new RuntimeException("sessionId is null");
        LOCAL_STORE.put(sessionId, xxlUser);
    }

    @Override
    public void logout(String sessionId) {
        if (sessionId == null) {
            return;
        }
        //单点服务退出会话
        clientLogout(sessionId);
        // The user is read before removal so its username can still clear the username and
        // permission entries.
        SsoUser ssoUser = LOCAL_STORE.get(sessionId);
        LOCAL_STORE.remove(sessionId);
        if (ssoUser != null) {
            //清除用户名
            LOCAL_STORE.removeUserName(ssoUser.getUsername());
            //移除权限缓存信息
            LOCAL_STORE.removePermission(ssoUser.getUsername());
        }
    }

    /**
     * Calls SsoUtil.logout under the same two conditions that send loginCheck to the
     * remote-capable path. run() executes it on the calling thread before the local cleanup.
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
        // Reads only the header, without the parameter fallback used by login and loginCheck; a
        // missing header returns without effect.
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
            SsoUser xxlUser = LOCAL_STORE.get(sessionId);
            return getXxlSsoUser(sessionId, xxlUser);
        } else if (!sessionId.startsWith(Conf.ACT_PRE) && SsoManager.getServerActUrl() != null) {
            SsoUser xxlUser = LOCAL_STORE.get(sessionId);
            return getXxlSsoUser(sessionId, xxlUser);
        } else{
            SsoUser xxlUser = LOCAL_STORE.get(sessionId);
            // Local-only path: a stored user counts only when its version equals the session id.
            if (xxlUser != null && xxlUser.getVersion().equals(sessionId)) {
                // 缓存过半则自动续期缓存时间
                if ((System.currentTimeMillis() - xxlUser.getExpireFreshTime()) / 1000
                        > xxlUser.getExpireMinite() / 2) {
                    // Renewal example: with getExpireMinite() at 60 the threshold is 30, so 31
                    // seconds after getExpireFreshTime() the fresh time is reset and the entry is
                    // stored again.
                    xxlUser.setExpireFreshTime(System.currentTimeMillis());
                    LOCAL_STORE.put(sessionId, xxlUser);
                }
                return xxlUser;
            }
        }
        return null;
    }

    /**
     * Also used by SsoTokenLoginHelper. Returns the cached user if its version matches the session
     * id; otherwise asks SsoUtil.getSsoUser and applies the same check, giving null if neither
     * matches. A remotely fetched user is not written to the store.
     */
    static SsoUser getXxlSsoUser(String sessionId, SsoUser xxlUser) {
        // 1.判断本地会话是否有效
        if (xxlUser != null && xxlUser.getVersion().equals(sessionId)) {
            return xxlUser;
        }else {
            //2.远程调用SSO-Service登录校验
            xxlUser = SsoUtil.getSsoUser(sessionId);
            if (xxlUser != null && xxlUser.getVersion().equals(sessionId)) {
                return xxlUser;
            }else{
                return null;
            }
        }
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
        LOCAL_STORE.setExpireTime(expireTime);
    }

    @Override
    public int getExpireTime() {
        return LOCAL_STORE.getExpireTime();
    }

    @Override
    public int getActExpireTime() {
        return LOCAL_STORE.getActExpireTime();
    }

    @Override
    public void setActExpireTime(int expireTime) {
        LOCAL_STORE.setActExpireTime(expireTime);
    }

    @Override
    public SsoUser get(String storeKey) {
        return LOCAL_STORE.get(storeKey);
    }

    @Override
    public String getSessionId(String username) {
        return LOCAL_STORE.getSessionId(username);
    }

    @Override
    public boolean getClientFlag() {
        // clientFlag 0, the int default, yields true, so a new instance takes the remote-capable
        // branches until it is given a non-zero flag.
        return clientFlag == 0 ? true : false;
    }

    @Override
    public void setClientFlag(int flag) {
        this.clientFlag = flag;
    }

    @Override
    public List<PermissionVo> getUserPermissions(String userName) {
        return LOCAL_STORE.getUserPermissions(userName);
    }

    @Override
    public void setUserPermissions(List<PermissionVo> vo, String userName) {
        LOCAL_STORE.setUserPermissions(vo, userName, SsoManager.getCacheTimeout());
    }

    @Override
    public void removeUserPermissions(String userName) {
        LOCAL_STORE.removePermission(userName);
    }

    @Override
    public List<PermissionVo> getAllPermissions() {
        return LOCAL_STORE.getAllPermissions();
    }

    @Override
    public void setAllPermissions(List<PermissionVo> vo) {
        LOCAL_STORE.setAllPermissions(vo);
    }

    @Override
    public void removeAllPermissions() {
        LOCAL_STORE.removeAllPermissions();
    }

    @Override
    public List<SsoMenuVo> getUserMenus(String sessionId) {
        // The tenant id comes from SsoUtil.getHeaderValue and the menus from SsoUtil.getMenus;
        // nothing is read from or written to the store.
        String tenantId = SsoUtil.getHeaderValue(Conf.TENANT_ID);
        return SsoUtil.getMenus(sessionId, tenantId);
    }

}
