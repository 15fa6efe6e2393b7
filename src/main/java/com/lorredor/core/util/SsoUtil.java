/*
 * Static helpers that configure SsoManager when a filter starts, read the token and headers of the
 * current request, and call the SSO server. Each call builds a SendSsoRequest from SsoManager's
 * server URL and app code. It hands that request to SSORequest with one shared HTTP client, then
 * turns the untyped data of the returned BaseResponse into the wanted type. setFilter must run
 * before these calls, because they read the server URL and app code it stores.
 */
package com.lorredor.core.util;

import com.google.gson.reflect.TypeToken;
import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.entity.SsoMenuVo;
import com.lorredor.core.entity.request.SendSsoRequest;
import com.lorredor.core.entity.response.BaseResponse;
import com.lorredor.core.login.SsoTokenLocalHelper;
import com.lorredor.core.security.MyPermissionManager;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.user.SsoUser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 过滤器初始化、请求工具与 SSO 服务调用
 */
public class SsoUtil {

	/**
	 * One pooled client, shared by every SSO call for the life of the class.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClients.createDefault();

	private SsoUtil() {
	}

	/**
	 * 过滤器初始化: SSO 服务地址、应用编码、会话存储、权限判定与过期时间
	 */
	public static void setFilter(FilterConfig filterConfig, String serverUrl) {
		SsoManager.setServerUrl(serverUrl);
		SsoManager.setAppCode(filterConfig.getInitParameter(Conf.SSO_APPCODE));
		// A store or permission manager is filled in only when none is set, so one installed
		// earlier, such as the Redis store, survives filter init.
		if (SsoManager.getSsoTokenStore() == null) {
			SsoManager.setSsoTokenStore(new SsoTokenLocalHelper());
		}
		if (SsoManager.getPermissionManager() == null) {
			SsoManager.setPermissionManager(new MyPermissionManager());
		}
		// Expire times are applied after the default store exists, because they are set on it.
		// Absent values keep the store's own defaults, and non-numeric ones throw
		// NumberFormatException.
		String expireTime = filterConfig.getInitParameter(Conf.SSO_EXPIRE_TIME);
		if (!StringUtils.isEmpty(expireTime)) {
			SsoManager.getSsoTokenStore().setExpireTime(Integer.parseInt(expireTime.trim()));
		}
		String actExpireTime = filterConfig.getInitParameter(Conf.SSO_ACT_EXPIRE_TIME);
		if (!StringUtils.isEmpty(actExpireTime)) {
			SsoManager.getSsoTokenStore().setActExpireTime(Integer.parseInt(actExpireTime.trim()));
		}
	}

	/**
	 * 请求头 accessToken, 其次请求参数; 都没有时返回 ""
	 */
	public static String getHeadToken(HttpServletRequest request) {
		String token = request.getHeader(Conf.HEADER);
		// An empty header also falls back to the parameter, so a blank header never hides a
		// parameter token.
		if (StringUtils.isEmpty(token)) {
			token = request.getParameter(Conf.HEADER);
		}
		return token == null ? "" : token;
	}

	/**
	 * 当前请求的请求头, 不在请求中时返回 null
	 */
	public static String getHeaderValue(String name) {
		// Request attributes are bound only on threads prepared by a RequestContextListener or
		// Spring's dispatcher; on any other thread this returns null.
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest().getHeader(name);
		}
		return null;
	}

	/**
	 * 权限缓存 key: token, 有租户时拼接租户
	 */
	public static String keyName(String version, String tenantId) {
		// Example: version abc with tenant t1 gives abc:t1; a null or empty tenant gives abc
		// unchanged.
		if (StringUtils.isEmpty(tenantId)) {
			return version;
		}
		return version.concat(":").concat(tenantId);
	}

	public static SsoUser getSsoUser(String token) {
		BaseResponse response = new SSORequest<SendSsoRequest>().request(ssoRequest(token, null), HTTP_CLIENT);
		// Returns null when the server's answer or its data part is missing.
		return data(response, SsoUser.class);
	}

	public static void logout(String token) {
		new SSORequest<SendSsoRequest>().requestLogout(ssoRequest(token, null), HTTP_CLIENT);
	}

	public static List<PermissionVo> getPermissions(String token, String tenantId) {
		BaseResponse response = new SSORequest<SendSsoRequest>().sendGetPermissions(ssoRequest(token, tenantId), HTTP_CLIENT);
		// The TypeToken keeps the element type, so the list holds PermissionVo objects instead of
		// Gson maps.
		return data(response, new TypeToken<List<PermissionVo>>(){}.getType());
	}

	public static List<SsoMenuVo> getMenus(String token, String tenantId) {
		BaseResponse response = new SSORequest<SendSsoRequest>().sendMenus(ssoRequest(token, tenantId), HTTP_CLIENT);
		return data(response, new TypeToken<List<SsoMenuVo>>(){}.getType());
	}

	/**
	 * 服务地址为空时返回错误信息
	 */
	public static String valid(String url, String suffix) {
		// Returns null when a URL is present; otherwise the message ends with the given suffix.
		if (StringUtils.isEmpty(url)) {
			return "SSO 服务地址为空: " + suffix;
		}
		return null;
	}

	/**
	 * 去掉空值, 再签名
	 */
	public static void cleanMap(Map<String, String> map) {
		// Removing through values() drops whole entries whose value is null, empty or whitespace,
		// and it changes the caller's map in place.
		map.values().removeIf(value -> !StringUtils.hasText(value));
	}

	/**
	 * 签名放在请求头 sign, 参数以 JSON 发送
	 */
	public static BaseResponse request(String fullUrl, String sign, String json, HttpClient client)
			throws IOException, InstantiationException, IllegalAccessException {
		HttpPost post = new HttpPost(fullUrl);
		post.setHeader(Conf.HEADER_SIGN, sign);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return execute(post, client);
	}

	/**
	 * token、应用编码、租户放在同名请求头 (accessToken, code, tenantId) 发送
	 */
	public static BaseResponse getBaseResponse(String fullUrl, SendSsoRequest req, HttpClient client)
			throws IOException, InstantiationException, IllegalAccessException {
		HttpPost post = new HttpPost(fullUrl);
		// Header names come from SSORequest.object2Map, and the POST carries no body.
		new SSORequest<SendSsoRequest>().object2Map(req).forEach(post::setHeader);
		return execute(post, client);
	}

	private static BaseResponse execute(HttpPost post, HttpClient client) throws IOException {
		// The handler form reads the body as UTF-8 and lets the client release the connection. The
		// status code is not inspected, so the body of any status is parsed.
		String body = client.execute(post, response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
		// Parsing against the raw class makes data Gson maps and lists; an empty body gives null.
		return GsonUtil.getGson().fromJson(body, BaseResponse.class);
	}

	private static SendSsoRequest ssoRequest(String token, String tenantId) {
		SendSsoRequest req = new SendSsoRequest();
		req.setUrl(SsoManager.getServerUrl());
		req.setAccessToken(token);
		req.setCode(SsoManager.getAppCode());
		req.setTenantId(tenantId);
		return req;
	}

	private static <T> T data(BaseResponse response, Type type) {
		// A null response covers an empty reply body, and null data covers an answer without a
		// payload.
		if (response == null || response.getData() == null) {
			return null;
		}
		// Round-trips through a JSON tree to rebuild the untyped maps as the requested type, for
		// example a list of maps into List<PermissionVo>.
		return GsonUtil.getGson().fromJson(GsonUtil.getGson().toJsonTree(response.getData()), type);
	}
}
