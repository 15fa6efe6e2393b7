package com.lorredor.core.security;

import static com.lorredor.core.TestSupport.login;
import static com.lorredor.core.TestSupport.permissions;
import static com.lorredor.core.TestSupport.setUp;
import static com.lorredor.core.TestSupport.ssoServer;
import static com.lorredor.core.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.store.SsoTokenStore;
import com.lorredor.core.util.SsoUtil;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** decide: 1 allow, 0 deny, 2 not logged in or not loadable. */
class MyPermissionManagerTest {

    /**
     * The token header is added only when a token is given, so passing null builds a request that
     * carries no login at all.
     */
    private static MockHttpServletRequest request(String path, String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServletPath(path);
        if (token != null) {
            request.addHeader(Conf.HEADER, token);
        }
        return request;
    }

    @Test
    void decideByCachedPermissions() {
        SsoTokenStore store = setUp(ssoServer().url(), null, 1);
        store.login("perm-1", user("pam", "perm-1"));
        store.setUserPermissions(permissions("/api/**"), "perm-1");
        PermissionManager manager = SsoManager.getPermissionManager();
        assertEquals(Conf.PERMISSION_SUCCESS_FLAG, manager.decide(request("/api/x", "perm-1")));
        assertEquals(Conf.PERMISSION_NO_FLAG, manager.decide(request("/other", "perm-1")));
        MockHttpServletRequest underContext = request("/api/x", "perm-1");
        // The result stays allow with the context path /a, so the context path is not part of the
        // path that is matched.
        underContext.setContextPath("/a");
        assertEquals(Conf.PERMISSION_SUCCESS_FLAG, manager.decide(underContext));
        // With no token header, decide gives the not-loadable flag rather than deny.
        assertEquals(Conf.PERMISSION_NOTGET_FLAG, manager.decide(request("/api/x", null)));
        store.login("perm-2", user("nan", "perm-2"));
        // perm-2 has a session but no cached permissions, and that also gives the not-loadable
        // flag rather than deny.
        assertEquals(Conf.PERMISSION_NOTGET_FLAG, manager.decide(request("/api/x", "perm-2")));
    }

    @Test
    void remoteLoadIsCachedUnderTokenAndTenant() throws Exception {
        SsoTokenStore store = setUp(ssoServer().url(), null, 0);
        String alice = login("alice");
        MockHttpServletRequest request = request("/api/t1/x", alice);
        request.addHeader(Conf.TENANT_ID, "t1");
        // Binds the request to the current thread so that code reading the current request through
        // RequestContextHolder sees the tenant header; the finally block unbinds it so later tests
        // do not inherit it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertEquals(Conf.PERMISSION_SUCCESS_FLAG, SsoManager.getPermissionManager().decide(request));
            assertNotNull(store.getUserPermissions(SsoUtil.keyName(alice, "t1")));
            // The fetched permissions are stored under the key made from the token and the tenant,
            // and nothing is stored under the bare token.
            assertNull(store.getUserPermissions(alice));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        store.login("perm-3", user("ned", "perm-3"));
        assertEquals(Conf.PERMISSION_NOTGET_FLAG, SsoManager.getPermissionManager().decide(request("/api/x", "perm-3")));
    }
}
