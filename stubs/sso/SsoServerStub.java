/*
 * Stand-in for the SSO server, a sign-in service: not a rebuild of it. It keeps the users of a
 * small JSON file (stubs/sso-users.json) and the tokens it has issued in memory, and answers on
 * loopback the calls that SSORequest makes, plus a login call of its own.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=sso.SsoServerStub -Dexec.args="9000 stubs/sso-users.json"
 */
package sso;

import cn.hutool.core.io.IoUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.CoreApp;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.entity.SsoMenuVo;
import com.lorredor.core.entity.response.BaseResponse;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.GsonUtil;
import com.lorredor.core.util.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SsoServerStub {

    /** The key SSORequest signs with. */
    private static final String SIGN_KEY = "YOUR_SSO_KEY";
    private static final Gson GSON = GsonUtil.getGson();

    static class User {
        String username;
        String password;
        List<String> apps;
        Map<String, List<String>> permissions;
        Map<String, List<SsoMenuVo>> menus;
    }

    static class Data {
        List<User> users;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private SsoServerStub(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            for (User user : GSON.fromJson(reader, Data.class).users) {
                users.put(user.username, user);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> answer(exchange, login(form(exchange))));
        server.createContext("/" + Conf.ACCESS_TOKEN_URL, exchange -> answer(exchange, accessToken(exchange)));
        server.createContext("/" + Conf.ACCESS_LOGOUT, exchange -> {
            tokens.remove(String.valueOf(exchange.getRequestHeaders().getFirst(Conf.HEADER)));
            answer(exchange, response(200, "ok", null));
        });
        server.createContext("/" + Conf.ACCESS_PERMISSIONS, exchange -> answer(exchange, ofUser(exchange,
                user -> tenant(user.permissions, exchange).stream().map(SsoServerStub::permission).collect(Collectors.toList()))));
        server.createContext("/" + Conf.ACCESS_MENUS, exchange -> answer(exchange, ofUser(exchange,
                user -> tenant(user.menus, exchange))));
        server.start();
    }

    /** Starts the stand-in on loopback; port 0 takes a free port. */
    public static SsoServerStub start(int port, Path dataFile) throws IOException {
        return new SsoServerStub(port, dataFile);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A new token for a right username and password. */
    private BaseResponse<String> login(Map<String, String> form) {
        User user = users.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            return response(401, "用户名或密码错误", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return response(200, "ok", token);
    }

    private BaseResponse<SsoUser> accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> body = GSON.fromJson(IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>(){}.getType());
        if (body == null || !MD5Util.signForApi(body, SIGN_KEY).equals(exchange.getRequestHeaders().getFirst(Conf.HEADER_SIGN))) {
            return response(403, "签名错误", null);
        }
        String token = body.get(Conf.HEADER);
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            return response(401, "token 无效", null);
        }
        SsoUser ssoUser = new SsoUser();
        ssoUser.setUsername(user.username);
        ssoUser.setVersion(token);
        ssoUser.setAppList(user.apps.stream().map(code -> {
            CoreApp app = new CoreApp();
            app.setCode(code);
            return app;
        }).collect(Collectors.toList()));
        return response(200, "ok", ssoUser);
    }

    private <T> BaseResponse<T> ofUser(HttpExchange exchange, Function<User, T> data) {
        User user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst(Conf.HEADER)));
        return user == null ? response(401, "token 无效", null) : response(200, "ok", data.apply(user));
    }

    private static <T> List<T> tenant(Map<String, List<T>> byTenant, HttpExchange exchange) {
        String tenantId = exchange.getRequestHeaders().getFirst(Conf.TENANT_ID);
        return byTenant.getOrDefault(tenantId == null ? "" : tenantId, Collections.emptyList());
    }

    private static PermissionVo permission(String path) {
        PermissionVo vo = new PermissionVo();
        vo.setPath(path);
        return vo;
    }

    private static <T> BaseResponse<T> response(int code, String message, T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(code);
        response.setMessage(message);
        response.setData(data);
        return response;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, BaseResponse<?> response) throws IOException {
        byte[] bytes = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SsoServerStub stub = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/sso-users.json"));
        System.out.println("SSO stand-in at " + stub.url());
    }
}
