/*
 * Runs an embedded Jetty server in which one SSO filter guards a single servlet. The servlet
 * echoes the path and the user the filter attached, answers menus, and handles logout. start can
 * switch sessions to Redis before the filter initialises. It registers a RequestContextListener so
 * that request headers can be reached statically. It passes the SSO server, app code, login URL
 * and excluded paths to the filter as init parameters. Tests and main both go through start.
 */
package com.lorredor.core.example;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.RedisVo;
import com.lorredor.core.filter.ActSsoFilter;
import com.lorredor.core.filter.XxlSsoFilter;
import com.lorredor.core.login.SsoTokenLoginHelper;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.GsonUtil;
import com.lorredor.core.util.JedisUtil;
import com.lorredor.core.util.SsoUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.request.RequestContextListener;

/**
 * Example host: XxlSsoFilter (or ActSsoFilter) in embedded Jetty in front of one app servlet.
 * Args: port ssoServerUrl [xxl|act] [redisHost:port]
 */
public class ExampleHost {

    public static final String APP_CODE = "demo";

    public static Server start(int port, String ssoServer, boolean act, String redisHost) throws Exception {
        // The Redis store must be set before the filter starts, because setFilter keeps an
        // existing store and installs the in-memory one only when none is set.
        if (redisHost != null) {
            RedisVo redisVo = new RedisVo();
            redisVo.setHost(redisHost);
            JedisUtil.init(redisVo);
            SsoManager.setSsoTokenStore(new SsoTokenLoginHelper());
        }
        ServletContextHandler context = new ServletContextHandler();
        // Binds each request to its thread, so SsoUtil.getHeaderValue can read headers such as the
        // tenant.
        context.addEventListener(new RequestContextListener());
        // Only direct requests pass through the filter; forwards and includes skip it.
        FilterHolder filter = context.addFilter(act ? ActSsoFilter.class : XxlSsoFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter(Conf.SSO_SERVER, ssoServer);
        filter.setInitParameter(Conf.SSO_APPCODE, APP_CODE);
        // The logout path points at the server's login page; the tests expect this value back as
        // loginurl in 401 answers.
        filter.setInitParameter(Conf.SSO_LOGOUT_PATH, ssoServer + "login");
        // Comma-joined patterns: everything under /public, plus the logout path.
        filter.setInitParameter(Conf.SSO_EXCLUDED_PATHS, "/public/**," + Conf.SSO_LOGOUT);
        if (act) {
            filter.setInitParameter(Conf.ACT_SSO_SERVER, ssoServer);
            filter.setInitParameter(Conf.ACT_SSO_LOGOUT_PATH, ssoServer + "act/login");
        }
        context.addServlet(new ServletHolder(new AppServlet()), "/");
        // Binding localhost with port 0 picks a free port, which callers read back through getURI.
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** What a host app answers behind the filter. */
    static class AppServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("application/json;charset=UTF-8");
            Object body;
            if (Conf.SSO_LOGOUT.equals(req.getServletPath())) {
                // Logout goes through whichever store is configured, so it ends a Redis session as
                // well as an in-memory one.
                SsoManager.getSsoTokenStore().logout(req);
                body = "logged out";
            } else if ("/menus".equals(req.getServletPath())) {
                body = SsoManager.getSsoTokenStore().getUserMenus(SsoUtil.getHeadToken(req));
            } else {
                // The filter sets this attribute when it checks a user. It is null on excluded
                // paths and OPTIONS requests, and username then drops out of the JSON because Gson
                // skips null map values.
                SsoUser user = (SsoUser) req.getAttribute(Conf.SSO_USER);
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("path", req.getServletPath());
                answer.put("username", user == null ? null : user.getUsername());
                body = answer;
            }
            res.getWriter().print(GsonUtil.getGson().toJson(body));
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything other than exactly act as the third argument selects XxlSsoFilter, and the
        // Redis host is used only when a fourth argument is given.
        Server server = start(Integer.parseInt(args[0]), args[1], args.length > 2 && "act".equals(args[2]), args.length > 3 ? args[3] : null);
        System.out.println("example host at " + server.getURI());
        // Blocks until the server stops.
        server.join();
    }
}
