/*
 * Shared test helpers. They start an SsoServerStub lazily, seeded from stubs/sso-users.json, and
 * send HTTP requests with optional token and tenant headers. They reset SsoManager through the
 * same setFilter call the filters make, and build users and permission lists. The server and the
 * HTTP client are static and reused by every test in the JVM, so state set on them carries across
 * tests.
 */
package com.lorredor.core;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.CoreApp;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.example.ExampleHost;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.store.SsoTokenStore;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.GsonUtil;
import com.lorredor.core.util.SsoUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.mock.web.MockFilterConfig;

import sso.SsoServerStub;

/** Shared test set-up: the stand-in SSO server, HTTP calls, and SsoManager as setFilter leaves it. */
public final class TestSupport {

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();
    private static SsoServerStub ssoServer;

    private TestSupport() {
    }

    public static SsoServerStub startSsoServer() throws IOException {
        // Port 0 lets the system choose a free port; the users file is resolved against the
        // working directory.
        return SsoServerStub.start(0, Paths.get("stubs/sso-users.json"));
    }

    /** The stand-in shared by the tests, started on first use. */
    public static synchronized SsoServerStub ssoServer() {
        try {
            // synchronized keeps two first calls from starting two servers; an IO failure is
            // rethrown unchecked, so callers need not declare it.
            if (ssoServer == null) {
                ssoServer = startSsoServer();
            }
            return ssoServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A token from the stand-in's own login call. */
    public static String login(String username) throws IOException {
        HttpPost post = new HttpPost(ssoServer().url() + "login");
        // Form-encoded login whose password is the username plus -pass; the token comes back as
        // the data field of the JSON reply.
        post.setEntity(new StringEntity("username=" + username + "&password=" + username + "-pass", ContentType.APPLICATION_FORM_URLENCODED));
        return (String) GsonUtil.getGson().fromJson(send(post), Map.class).get("data");
    }

    public static String send(HttpRequestBase request, String token, String tenantId) throws IOException {
        // A null argument leaves that header out entirely, so callers can exercise the no-token
        // and no-tenant paths.
        if (token != null) {
            request.setHeader(Conf.HEADER, token);
        }
        if (tenantId != null) {
            request.setHeader(Conf.TENANT_ID, tenantId);
        }
        return send(request);
    }

    public static String send(HttpRequestBase request) throws IOException {
        // Returns the body whatever the HTTP status, since tests check outcomes by the JSON code
        // and messages.
        return CLIENT.execute(request, response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
    }

    public static String get(String url, String token) throws IOException {
        return send(new HttpGet(url), token, null);
    }

    /** SsoManager as the filters' init leaves it, with the given store (null: setFilter's own). */
    public static SsoTokenStore setUp(String serverUrl, SsoTokenStore store, int clientFlag) {
        // The store must be set first: with null, setFilter installs a fresh SsoTokenLocalHelper.
        // Clearing the act URL undoes tests that set it.
        SsoManager.setSsoTokenStore(store);
        SsoManager.setServerActUrl(null);
        MockFilterConfig config = new MockFilterConfig();
        // Only the app code is given, so setFilter leaves the store's own expire times as they
        // are.
        config.addInitParameter(Conf.SSO_APPCODE, ExampleHost.APP_CODE);
        SsoUtil.setFilter(config, serverUrl);
        // The client flag is set after setFilter, because with a null store the store exists only
        // once setFilter has created it.
        SsoManager.getSsoTokenStore().setClientFlag(clientFlag);
        return SsoManager.getSsoTokenStore();
    }

    public static SsoUser user(String username, String token) {
        SsoUser user = new SsoUser();
        user.setUsername(username);
        // The version equals the token; the tests expect loginCheck to refuse a user whose version
        // differs from the token it was asked about.
        user.setVersion(token);
        CoreApp app = new CoreApp();
        // Grants only the example app code, the same code that setUp passes to setFilter.
        app.setCode(ExampleHost.APP_CODE);
        user.setAppList(Collections.singletonList(app));
        return user;
    }

    /**
     * Builds a one-element list whose equality with another such list rests on PermissionVo's
     * Lombok equals.
     */
    public static List<PermissionVo> permissions(String path) {
        PermissionVo vo = new PermissionVo();
        vo.setPath(path);
        return Collections.singletonList(vo);
    }
}
