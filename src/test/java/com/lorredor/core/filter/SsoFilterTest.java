/*
 * Drives both filters end to end through the example host on a free port. It sends real HTTP calls
 * with tokens obtained from the SsoServerStub's login. Each test starts a fresh host whose store
 * is reset to the in-memory one, and the host is stopped afterwards. SsoManager and the filters'
 * added excluded paths are static, so whatever one test installs stays for the rest of the JVM.
 */
package com.lorredor.core.filter;

import static com.lorredor.core.TestSupport.get;
import static com.lorredor.core.TestSupport.login;
import static com.lorredor.core.TestSupport.permissions;
import static com.lorredor.core.TestSupport.send;
import static com.lorredor.core.TestSupport.ssoServer;
import static com.lorredor.core.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorredor.core.example.ExampleHost;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.store.SsoTokenStore;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Both filters in Jetty as the example host sets them up, against the stand-in SSO server. */
class SsoFilterTest {

    private Server host;

    @AfterEach
    void stopHost() throws Exception {
        // Every test must assign host through start, or this stop throws NullPointerException.
        host.stop();
    }

    /** The example host on a free port, with the store that setFilter makes. */
    private String start(boolean act) throws Exception {
        // Nulling the store makes setFilter install a fresh in-memory store, dropping sessions
        // left by earlier tests.
        SsoManager.setSsoTokenStore(null);
        SsoManager.setServerActUrl(null);
        host = ExampleHost.start(0, ssoServer().url(), act, null);
        return host.getURI().toString();
    }

    @Test
    void xxlSsoFilterGatesByTokenAppAndPermission() throws Exception {
        String app = start(false);
        String loginUrl = "\"loginurl\":\"" + ssoServer().url() + "login\"";
        // A public path needs no token, and the answer has no username because the filter attached
        // no user.
        assertEquals("{\"path\":\"/public/info\"}", get(app + "public/info", null));
        // Calls the filter directly with the request URI under context /p; reaching the chain
        // shows the exclusion still matches /public/info.
        MockHttpServletRequest underContext = new MockHttpServletRequest("GET", "/p/public/info");
        underContext.setContextPath("/p");
        underContext.setServletPath("/public/info");
        MockFilterChain chain = new MockFilterChain();
        new XxlSsoFilter().doFilter(underContext, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
        // OPTIONS is let through with no token, and no user is attached.
        assertEquals("{\"path\":\"/api/hello\"}", send(new HttpOptions(app + "api/hello")));
        String noToken = get(app + "api/hello", null);
        // A missing token gives 401, carrying the host's configured login page as loginurl.
        assertTrue(noToken.contains("\"code\":401") && noToken.contains(loginUrl), noToken);
        assertTrue(get(app + "api/hello", "unknown").contains("\"code\":401"));
        // A valid login whose user lacks the demo app gets the no-app-permission message instead
        // of 401.
        assertTrue(get(app + "api/hello", login("bob")).contains("您没有该应用的权限"));
        String alice = login("alice");
        // This user has the app but no permission matching /admin, so the answer is the no-access
        // message.
        assertTrue(get(app + "admin", alice).contains("您没有访问权限"));
        assertEquals("{\"path\":\"/api/hello\",\"username\":\"alice\"}", get(app + "api/hello", alice));
    }

    @Test
    void menusFollowTheRequestTenantAndLogoutEndsTheSession() throws Exception {
        String app = start(false);
        String alice = login("alice");
        // Without a tenant header the default menus come back; with t1 the tenant's own menus come
        // back.
        assertEquals("[{\"name\":\"接口\",\"path\":\"/api/hello\"}]", get(app + "menus", alice));
        assertEquals("[{\"name\":\"租户一\",\"path\":\"/api/t1/hello\"}]", send(new HttpGet(app + "menus"), alice, "t1"));
        // Under t1 the /api/hello permission is absent, so the same token is refused there.
        assertTrue(send(new HttpGet(app + "api/hello"), alice, "t1").contains("您没有访问权限"));
        get(app + "logout", alice);
        // After logout through the app, the token no longer passes.
        assertTrue(get(app + "api/hello", alice).contains("\"code\":401"));
    }

    @Test
    void permissionsThatCannotBeHadAnswerBusy() throws Exception {
        String app = start(false);
        // This session is known only to the local store, so the server cannot supply its
        // permissions; the filter answers with the busy message, not 401.
        SsoManager.getSsoTokenStore().login("local-only", user("carol", "local-only"));
        assertTrue(get(app + "api/hello", "local-only").contains("系统繁忙"));
    }

    @Test
    void actSsoFilterChecksActTokensLocally() throws Exception {
        String app = start(true);
        SsoTokenStore store = SsoManager.getSsoTokenStore();
        // Sets client flag 1 on the shared store before any request reaches the act filter.
        store.setClientFlag(1);
        String unknown = get(app + "api/hello", "act-unknown");
        // Judging by the expected login URLs, tokens starting act- are sent to act/login and other
        // tokens to login.
        assertTrue(unknown.contains("\"code\":401") && unknown.contains("\"loginurl\":\"" + ssoServer().url() + "act/login\""), unknown);
        assertTrue(get(app + "api/hello", "unknown").contains("\"loginurl\":\"" + ssoServer().url() + "login\""));
        store.login("act-1", user("dave", "act-1"));
        store.setUserPermissions(permissions("/api/**"), "act-1");
        assertEquals("{\"path\":\"/api/hello\",\"username\":\"dave\"}", get(app + "api/hello", "act-1"));
        assertTrue(get(app + "admin", "act-1").contains("您没有访问权限"));
    }

    @Test
    void addExcludedPathsLetsLoggedInUsersPast() throws Exception {
        String app = start(false);
        String alice = login("alice");
        // Paths added this way skip the permission check for logged-in users but still require a
        // token, unlike the init-parameter exclusions.
        XxlSsoFilter.addExcludedPaths("/xxl-extra/**");
        assertEquals("{\"path\":\"/xxl-extra/x\"}", get(app + "xxl-extra/x", alice));
        assertTrue(get(app + "xxl-extra/x", null).contains("\"code\":401"));
        // The first host is stopped here so the act host can take over; AfterEach then stops the
        // second host.
        host.stop();
        app = start(true);
        // Before the act filter has the path, the user is refused; once it is added, the same
        // request passes.
        assertTrue(get(app + "act-extra/x", alice).contains("您没有访问权限"));
        ActSsoFilter.addExcludedPaths("/act-extra/**");
        assertEquals("{\"path\":\"/act-extra/x\"}", get(app + "act-extra/x", alice));
    }
}
