/*
 * Servlet filter that checks requests in order: preflight requests and configured exclusions go
 * through at once, then the token login check, then a runtime exclusion list, then app membership,
 * then a per-request permission decision. Denials are written as JSON bodies, not HTTP error
 * codes. init saves logout URLs and patterns in static fields and gives the act server URL and
 * filter config to SsoManager and SsoUtil, so it has to run before doFilter. addExcludedPaths
 * extends the static exclusion string at runtime for every instance.
 */
package com.lorredor.core.filter;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.CoreApp;
import com.lorredor.core.path.impl.AntPathMatcher;
import com.lorredor.core.security.SsoManager;
import com.lorredor.core.user.SsoUser;
import com.lorredor.core.util.SsoUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * act 登录验证过滤器
 */
public class ActSsoFilter extends HttpServlet implements Filter {

   private static final Logger log = LoggerFactory.getLogger(ActSsoFilter.class);

    private static Logger logger = LoggerFactory.getLogger(ActSsoFilter.class);
    /**
     * One matcher serves all requests and matches Ant-style patterns from both exclusion lists
     * against the context-relative path.
     */
    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();
    //SSO 服务端退出地址
    private static String logoutPath;
    //act SSO 服务端退出地址
    private static String actLogoutPath;
    //放行uri
    private static String excludedPaths;
    //SSO剔除
    private static String excludedPathAct="";


    /**
     * Values go into static fields, so the last instance to initialize sets them for all
     * instances. A missing parameter leaves its field null: a null excludedPaths skips that check,
     * and a null logout path is concatenated into the JSON as the text null.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        // init SSO_LOGOUT_PATH
        logoutPath = filterConfig.getInitParameter(Conf.SSO_LOGOUT_PATH);
        //init excludedPaths
        excludedPaths = filterConfig.getInitParameter(Conf.SSO_EXCLUDED_PATHS);

        // init SSO_SERVER
        String serverUrl = filterConfig.getInitParameter(Conf.SSO_SERVER);

        //初始化act sso服务
        String serverActUrl = filterConfig.getInitParameter(Conf.ACT_SSO_SERVER);
        actLogoutPath = filterConfig.getInitParameter(Conf.ACT_SSO_LOGOUT_PATH);
        // This registration is what lets doFilter pick actLogoutPath for act-prefixed tokens;
        // without the parameter every denial uses logoutPath.
        SsoManager.setServerActUrl(serverActUrl);


        // sso util filter pre-trigger init
        SsoUtil.setFilter(filterConfig, serverUrl);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            // CORS preflight requests are forwarded without a token check.
            if (req.getMethod().equals(RequestMethod.OPTIONS.name())) {
                chain.doFilter(request, response);
                return;
            }
            String servletPath = req.getServletPath();
            String contextPath = req.getContextPath();
            // The context path is stripped only when the servlet path begins with it plus a slash:
            // context /app and servlet path /app/x give /x, and an empty context gives the prefix
            // / and leaves the path as is.
            String path = servletPath.startsWith(contextPath + "/") ? servletPath.substring(contextPath.length()) : servletPath;
            if (excludedPaths != null && excludedPaths.trim().length() > 0) {
                for (String excludedPath : excludedPaths.split(Conf.PATH_REGEX)) {
                    String uriPattern = excludedPath.trim();
                    // 判断请求地址是否放行地址
                    if (ANT_PATH_MATCHER.match(uriPattern, path)) {
                        chain.doFilter(request, response);
                        return;
                    }
                }
            }

            //登录状态校验
            SsoUser xxlUser = SsoManager.getSsoTokenStore().loginCheck(req);
            //新增header 参数
            String cookieSessionId = SsoUtil.getHeadToken(req);
            // Status 200, the JSON content type and the CORS headers are set before any outcome is
            // known. The 401 and 403 replies below therefore go out as HTTP 200 with the code in
            // the body, and the caller's origin is echoed back.
            res.setStatus(200);
            String origin = req.getHeader("origin");
            res.setContentType("application/json;charset=UTF-8");
            res.setHeader("Access-Control-Allow-Origin", origin);
            res.setHeader("Access-Control-Allow-Methods", origin);
            res.setHeader("Access-Control-Allow-Headers", origin);
            // A token starting with the act prefix, when an act server URL was set, is pointed to
            // actLogoutPath; any other token gets logoutPath.
            if (xxlUser == null) {
                // login check failed
                if (cookieSessionId.startsWith(Conf.ACT_PRE)&&
                        SsoManager.getServerActUrl()!=null) {
                    res.getWriter().println("{\"success\":false,\"code\":401, \"message\":\"您还未登录\", \"loginurl\":\"" + actLogoutPath + "\"}");//act 域名
                } else {
                    res.getWriter().println("{\"success\":false,\"code\":401, \"message\":\"您还未登录\", \"loginurl\":\"" + logoutPath + "\"}");
                }
                return;
            }
            // Runtime exclusions are checked only after login succeeds, so those paths still need
            // a valid user but skip the app and permission checks.
            if (excludedPathAct != null && excludedPathAct.trim().length() > 0) {
                for (String excludedPath : excludedPathAct.split(Conf.PATH_REGEX)) {
                    String uriPattern = excludedPath.trim();

                    // 判断请求地址是否放行地址
                    if (ANT_PATH_MATCHER.match(uriPattern, path)) {
                        chain.doFilter(request, response);
                        return;
                    }
                }
            }
            // Access to the app needs one entry whose code equals SsoManager's app code; a null or
            // empty app list always fails.
            Boolean appAuth = false;
            List<CoreApp> appList = xxlUser.getAppList();
            if (null != appList && appList.size() > 0) {
                for (CoreApp ca : appList) {
                    if (SsoManager.getAppCode().equals(ca.getCode())) {
                        appAuth = true;
                        break;
                    }
                }
            }
            if (!appAuth) {
                // app permission check failed
                if (cookieSessionId.startsWith(Conf.ACT_PRE)&&
                        SsoManager.getServerActUrl()!=null) {
                    res.getWriter().println("{\"success\":false,\"code\":403, \"message\":\"您没有该应用的权限\",  \"loginurl\":\"" + actLogoutPath + "\"}");
                } else {
                    res.getWriter().println("{\"success\":false,\"code\":403, \"message\":\"您没有该应用的权限\",  \"loginurl\":\"" + logoutPath + "\"}");
                }
                return;
            }

            // The user is put on the request before the permission check, so decide and later
            // handlers can read it under SSO_USER.
            request.setAttribute(Conf.SSO_USER, xxlUser);


            // A result of 0 gives the no-access reply; otherwise decide runs a second time and a
            // result of 2 gives the busy reply; any other value, such as 1, passes the request on.
            if (Conf.PERMISSION_NO_FLAG == SsoManager.getPermissionManager().decide(req)) {

                res.getWriter().println("{\"success\":false,\"code\":403, \"message\":\"您没有访问权限\", \"loginurl\":\"\"}");

                return;
            }
            //其他异常
            else if (Conf.PERMISSION_NOTGET_FLAG == SsoManager.getPermissionManager().decide(req)) {

                res.getWriter().println("{\"success\":false,\"code\":403, \"message\":\"系统繁忙,请稍后再试\", \"loginurl\":\"\"}");

                return;
            }


            // already login
            chain.doFilter(request, response);
            return;
        } catch (Throwable e) {
            // Any exception is rethrown as is.
            throw e;
        }

    }

/**
     * 添加SSO放行地址
     * @param url /base/act/ssxx
     */
public static void addExcludedPaths(String url){
    // A null or empty url leaves the list unchanged.
    if(StringUtils.isEmpty(url)){
        return;
    }
    //存在
    if( Arrays.asList(excludedPathAct.split(Conf.PATH_REGEX)).contains(url)){
        return;
    }
    // The duplicate test compares split entries as exact strings, not as patterns. The new url
    // goes in front: from an empty list, adding /a gives "/a," and then /b gives "/b,/a,", and
    // split drops the trailing empty entry.
    if( excludedPathAct.startsWith(Conf.COMMA)){
        excludedPathAct= url.concat(excludedPathAct);
    }else{
        excludedPathAct= url.concat(Conf.COMMA).concat(excludedPathAct);
    }

    }
}
