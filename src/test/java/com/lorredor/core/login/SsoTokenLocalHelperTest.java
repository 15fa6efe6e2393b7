/*
 * Exercises the in-memory session store as setFilter installs it. The tests cover login and lookup
 * by token or request, renewal and version checks, and fallback to the SsoServerStub. They also
 * cover expiry timers in CacheUtil and permission caching. Stores and SsoManager settings are
 * shared statics, so tests that shorten timeouts restore them in finally blocks.
 */
package com.lorredor.core.login;

import static com.lorredor.core.TestSupport.login;
import static com.lorredor.core.TestSupport.permissions;
import static com.lorredor.core.TestSupport.setUp;
import static com.lorredor.core.TestSupport.ssoServer;
import static com.lorredor.core.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.store.SsoTokenStore;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.CacheUtil;
import com.lorredor.core.util.SsoUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Sessions in memory, with SsoManager as setFilter leaves it. */
class SsoTokenLocalHelperTest {

    @Test
    void loginByTokenAndByRequestHeaderFirst() {
        // Client flag 1 keeps lookups in the local store, with no call to the server.
        SsoTokenStore store = setUp(ssoServer().url(), null, 1);
        store.login("local-a", user("ann", "local-a"));
        assertEquals("ann", store.loginCheck("local-a").getUsername());
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Both header and parameter are set to show that the header wins: the session is stored
        // under local-h, and local-p holds nothing.
        request.addHeader("accessToken", "local-h");
        request.setParameter("accessToken", "local-p");
        store.login(request, user("hal", "local-h"));
        assertEquals("hal", store.loginCheck(request).getUsername());
        assertNull(store.get("local-p"));
        // Without the header, the parameter token is used for both login and check.
        request.removeHeader("accessToken");
        store.login(request, user("pat", "local-p"));
        assertEquals("pat", store.loginCheck(request).getUsername());
        store.logout("local-a");
        assertNull(store.loginCheck("local-a"));
    }

    @Test
    void loginCheckRenewsPastHalfAndRefusesAnotherVersion() {
        SsoTokenStore store = setUp(ssoServer().url(), null, 1);
        SsoUser user = user("ren", "local-r");
        user.setExpireMinite(10);
        // expireMinite 10 with a refresh 6000 ms ago is past half of 10 seconds (5000 ms), so
        // loginCheck renews and the refresh time moves forward.
        long old = System.currentTimeMillis() - 6000;
        user.setExpireFreshTime(old);
        store.login("local-r", user);
        assertTrue(store.loginCheck("local-r").getExpireFreshTime() > old);
        // At 4000 ms ago, which is under half, loginCheck returns the stored refresh time
        // unchanged.
        user.setExpireFreshTime(System.currentTimeMillis() - 4000);
        store.login("local-r", user);
        assertEquals(user.getExpireFreshTime(), store.loginCheck("local-r").getExpireFreshTime());
        // This user is stored under local-v but carries version other, so the check refuses it.
        store.login("local-v", user("vic", "other"));
        assertNull(store.loginCheck("local-v"));
    }

    @Test
    void remoteFallbackAndLogoutAtTheServer() throws Exception {
        // With flag 0, a token the local store does not hold is looked up at the SSO server.
        SsoTokenStore store = setUp(ssoServer().url(), null, 0);
        String alice = login("alice");
        assertEquals("alice", store.loginCheck(alice).getUsername());
        // With flag 1 the server is not consulted until an act server URL is set; after that the
        // user is found again.
        store.setClientFlag(1);
        assertNull(store.loginCheck(alice));
        SsoManager.setServerActUrl(ssoServer().url());
        assertEquals("alice", store.loginCheck(alice).getUsername());
        // Logout reaches the server, so the next lookup finds nothing locally or remotely.
        store.logout(alice);
        assertNull(store.loginCheck(alice));
    }

    @Test
    void sessionsExpireByCacheTimers() throws Exception {
        SsoTokenStore store = setUp(ssoServer().url(), null, 1);
        // A 1-second cache timeout, restored in finally along with the expire time because both
        // are shared.
        SsoManager.setCacheTimeout(1);
        // Stores permissions for local-s under tenant t1, whose key is local-s:t1.
        store.setUserPermissions(permissions("/t/**"), SsoUtil.keyName("local-s", "t1"));
        MockHttpServletRequest tenant = new MockHttpServletRequest();
        tenant.addHeader(Conf.TENANT_ID, "t1");
        // Binding a request with tenant t1 makes that tenant visible through RequestContextHolder
        // during login; the binding is reset right after, so later calls see no request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(tenant));
        store.login("local-s", user("sam", "local-s"));
        RequestContextHolder.resetRequestAttributes();
        store.setExpireTime(1);
        try {
            store.login("local-e", user("eve", "local-e"));
            // Timeline: twice is put for 1 s and re-put for 2 s at 0.5 s. At 1.5 s local-e (1 s
            // expiry) is gone but twice remains, and at 2.7 s twice is gone. So the first timer
            // must not remove the re-put entry.
            CacheUtil.put("twice", user("tim", "twice"), 1);
            Thread.sleep(500);
            CacheUtil.put("twice", user("tim", "twice"), 2);
            Thread.sleep(1000);
            assertNull(store.loginCheck("local-e"));
            // The tenant permissions are expected to outlive the 1-second cache timeout once
            // local-s has logged in under t1.
            assertNotNull(store.getUserPermissions(SsoUtil.keyName("local-s", "t1")));
            assertNotNull(CacheUtil.get("twice"));
            Thread.sleep(1200);
            assertNull(CacheUtil.get("twice"));
        } finally {
            store.setExpireTime(300);
            SsoManager.setCacheTimeout(28800);
        }
    }

    @Test
    void aClearTaskDueNowKeepsTheSessionPutAgain() throws Exception {
        // Eight threads each put 2000 keys, first with 0 seconds and then with 60. After a second
        // all 16000 keys must remain, so a clear task due at once must never remove an entry that
        // was put again.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int t = 0; t < 8; t++) {
            String prefix = "race-" + t + "-";
            pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    CacheUtil.put(prefix + i, user("rex", prefix + i), 0);
                    CacheUtil.put(prefix + i, user("rex", prefix + i), 60);
                }
            });
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
        Thread.sleep(1000);
        int lost = 0;
        for (int t = 0; t < 8; t++) {
            for (int i = 0; i < 2000; i++) {
                lost += CacheUtil.isContain("race-" + t + "-" + i) ? 0 : 1;
            }
        }
        assertEquals(0, lost);
    }

    @Test
    void permissionCacheSetGetRemove() {
        SsoTokenStore store = setUp(ssoServer().url(), null, 1);
        store.setUserPermissions(permissions("/a/**"), "local-k");
        // List equality rests on PermissionVo's Lombok equals.
        assertEquals(permissions("/a/**"), store.getUserPermissions("local-k"));
        store.removeUserPermissions("local-k");
        assertNull(store.getUserPermissions("local-k"));
        store.setAllPermissions(permissions("/all/**"));
        assertEquals(permissions("/all/**"), store.getAllPermissions());
        store.removeAllPermissions();
        assertNull(store.getAllPermissions());
    }
}
