/*
 * Constants shared by the SSO filters and the rest of the client: the names of filter init
 * parameters, request header names, Redis key prefixes for stored tokens, server API paths and the
 * integer codes a permission decision returns. The filters read their settings through these names
 * in init and compare decide() results against the permission flags, so changing a value changes
 * which configuration or header is looked up.
 */
package com.lorredor.core.conf;

public class Conf {

	/**
	 * aes 密钥
	 */
	public static final String AES_KEY = "CHANGEME";//keyvalue长度为8

	/**
	 * redis 中 sso    sessionId 存储前缀
	 */
	public static final String SSO_SESSIONID = "ytd:sso:accessToken";
	//act 模块sso
	public static final String SSO_SESSIONID_ACT = "ytd:sso:accessToken:act";
	/**
	 * 请求头部 token
	 */
	public static final String HEADER = "accessToken";
	public static final String HEADER_APPCODE = "code";

	public static final String HEADER_SIGN = "sign";

	/**
	 * 登录成功后，保存到 cookie 里
	 */
	public static final String REDIRECT_URL="redirect_url";

	/**
	 * 登录成功后，保存到 session 里
	 */
	public static final String SSO_USER = "xxl_sso_user";

	/**
	 * 参数配置名
	 */
	public static final String SSO_SERVER = "sso_server";

	//act 平台sso server
	public static final String ACT_SSO_SERVER = "act_sso_server";

	/**
	 * Prefix on a token that ActSsoFilter checks to send the act logout URL instead of the default
	 * one when access is denied.
	 */
	public static final String  ACT_PRE = "act";
	public static final String TENANT_ID = "tenantId";
	/**
	 * 参数配置名
	 */
	public static final String SSO_EXPIRE_TIME = "sso_expire_time";
	public static final String SSO_ACT_EXPIRE_TIME = "sso_act_expire_time";

	public static final String SSO_APPCODE = "sso_appcode";

	public static final String SSO_LOGIN = "/login";
	public static final String SSO_LOGOUT = "/logout";

	/**
	 * Names of init parameters the filters read in init; a deployment has to declare parameters
	 * under exactly these strings.
	 */
	public static final String SSO_LOGOUT_PATH = "SSO_LOGOUT_PATH";
	public static final String ACT_SSO_LOGOUT_PATH = "ACT_SSO_LOGOUT_PATH";
    public static final String SSO_EXCLUDED_PATHS = "SSO_EXCLUDED_PATHS";


	/**
	 * 获取全局access_token
	 */
	public static final String ACCESS_TOKEN_URL="base/common/access_token";
	public static final String ACCESS_LOGOUT="base/user/logout";
	/**
	 * 获取用户权限信息
	 */
	public static final String ACCESS_PERMISSIONS = "base/user/permission/list";
	/**
	 * 获取用户菜单信息
	 */
	public static final String ACCESS_MENUS = "base/permission/menu/list";

	/**
	 * 全局账号 appkey
	 */
	public static final String APP_KEY="YOUR_APP_KEY";

	/**
	 * 全局账号 clientFlag
	 */
	public static final String APP_CLIENT_FLAG="clientFlag";

	/**
	 * 权限判断返回 true
	 */
	public static final int PERMISSION_SUCCESS_FLAG=1;

	/**
	 * 权限判断返回 false
	 */
	public static final int PERMISSION_NO_FLAG=0;
	/**
	 * 权限判断重试
	 */
	public static final int PERMISSION_NOTGET_FLAG=2;
	/**
	 * COMMA is used to join entries onto exclusion lists, while PATH_REGEX is passed to
	 * String.split and is therefore read as a regular expression. Both must keep the same
	 * separator for a list that is built up and then split to come back apart.
	 */
	public static final String COMMA = ",";
	public static final String PATH_REGEX = ",";
}
