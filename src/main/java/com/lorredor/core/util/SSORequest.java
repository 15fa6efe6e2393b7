/*
 * Sends requests to an SSO server over a caller-supplied HttpClient and returns the parsed
 * BaseResponse. Each call checks the base URL with SsoUtil.valid, appends an endpoint suffix from
 * Conf and hands off to SsoUtil; a validation error comes back as a response carrying only the
 * message. Only request flattens the request object into a signed JSON body via object2Map, while
 * the other three pass the SendSsoRequest itself to SsoUtil.getBaseResponse.
 * InstantiationException and IllegalAccessException are rethrown wrapped in RuntimeException; any
 * other exception is printed and null is returned, so callers must handle null.
 */
package com.lorredor.core.util;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.request.BaseRequest;
import com.lorredor.core.entity.request.SendSsoRequest;
import com.lorredor.core.entity.response.BaseResponse;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * SSO接口
 * 
 * 
 */
public class SSORequest<P extends BaseRequest> {

	private static final Logger log = LoggerFactory.getLogger(SSORequest.class);

	public BaseResponse request(P req, HttpClient client) {

		try {
			// url校验
			String url = req.getUrl();
			String urlSuffix = Conf.ACCESS_TOKEN_URL;
			String errMsg = SsoUtil.valid(url, urlSuffix);

			if (!StringUtils.isEmpty(errMsg)) {
				BaseResponse baseResponse = new BaseResponse<>();
				baseResponse.setMessage(errMsg);
				return baseResponse;
			}

			String fullUrl = url + (url.endsWith("/") ? "" : "/") + urlSuffix;

			// 开始请求Get token
			Map<String, String> map = object2Map(req);
			// The map is cleaned before signing, so the signature and the JSON body are built from
			// the same entries.
			SsoUtil.cleanMap(map);

			String sign = MD5Util.signForApi(map, "YOUR_SSO_KEY");
			String json = GsonUtil.getGson().toJson(map);
			// The signature travels to SsoUtil.request separately from the JSON body.
			BaseResponse baseRes = SsoUtil.request(fullUrl, sign, json, client);

			return baseRes;

		} catch (InstantiationException instantiationException) {
			throw new RuntimeException(instantiationException);
		} catch (IllegalAccessException illegalAccessException) {
			throw new RuntimeException(illegalAccessException);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public BaseResponse requestLogout(SendSsoRequest req, HttpClient client) {
		try {
			// url校验
			String url = req.getUrl();
			String urlSuffix = Conf.ACCESS_LOGOUT;
			String errMsg = SsoUtil.valid(url, urlSuffix);

			if (!StringUtils.isEmpty(errMsg)) {
				BaseResponse baseResponse = new BaseResponse<>();
				baseResponse.setMessage(errMsg);
				return baseResponse;
			}

			String fullUrl = url + (url.endsWith("/") ? "" : "/") + urlSuffix;
			BaseResponse baseRes = SsoUtil.getBaseResponse(fullUrl, req, client);
			return baseRes;

		} catch (InstantiationException instantiationException) {
			throw new RuntimeException(instantiationException);
		} catch (IllegalAccessException illegalAccessException) {
			throw new RuntimeException(illegalAccessException);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseResponse sendGetPermissions(SendSsoRequest req, HttpClient client) {
		try {
			String url = req.getUrl();
			String urlSuffix = Conf.ACCESS_PERMISSIONS;
			String errMsg = SsoUtil.valid(url, urlSuffix);
			if (!StringUtils.isEmpty(errMsg)) {
				BaseResponse baseResponse = new BaseResponse<>();
				baseResponse.setMessage(errMsg);
				return baseResponse;
			}
			String fullUrl = url + (url.endsWith("/") ? "" : "/") + urlSuffix;
			BaseResponse baseRes = SsoUtil.getBaseResponse(fullUrl, req, client);
			return baseRes;

		} catch (InstantiationException instantiationException) {
			throw new RuntimeException(instantiationException);
		} catch (IllegalAccessException illegalAccessException) {
			throw new RuntimeException(illegalAccessException);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public BaseResponse sendMenus(SendSsoRequest req, HttpClient client) {
		try {
			String url = req.getUrl();
			String urlSuffix = Conf.ACCESS_MENUS;
			String errMsg = SsoUtil.valid(url, urlSuffix);
			if (!StringUtils.isEmpty(errMsg)) {
				BaseResponse baseResponse = new BaseResponse<>();
				baseResponse.setMessage(errMsg);
				return baseResponse;
			}
			String fullUrl = url + (url.endsWith("/") ? "" : "/") + urlSuffix;
			BaseResponse baseRes = SsoUtil.getBaseResponse(fullUrl, req, client);
			return baseRes;

		} catch (InstantiationException instantiationException) {
			throw new RuntimeException(instantiationException);
		} catch (IllegalAccessException illegalAccessException) {
			throw new RuntimeException(illegalAccessException);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only fields declared on the runtime class are read, not inherited ones, so fields of
	 * BaseRequest or another superclass are left out unless obj is exactly that class. Null values
	 * and values whose toString is empty are skipped; a null obj gives an empty map.
	 */
	public Map<String, String> object2Map(P obj) throws IllegalAccessException {
		Map<String, String> map = new HashMap<String, String>();
		if (obj == null) {
			return map;
		}
		Class clazz = obj.getClass();

		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			Object fo = field.get(obj);
			if (fo != null && !StringUtils.isEmpty(fo.toString())) {
				map.put(field.getName(), fo.toString());
			}
		}

		return map;
	}

	public static void main(String[] args) {
	}
}
