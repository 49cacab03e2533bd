/*
 * Reads the auto-login cookie from a request, and builds cookies that make the browser drop a
 * cookie.
 */
package com.spring.eco.global.utils.spring;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseCookie;
import org.springframework.web.util.WebUtils;

public class CookieUtil {

    // The value of the auto-login cookie "curautologin", or null.
    public static String getAutoLoginTokenCookie(HttpServletRequest request) {
        Cookie cookie = WebUtils.getCookie(request, "curautologin");
        return cookie == null ? null : cookie.getValue();
    }

    public static ResponseCookie expireCookie(String name, String path) {
        // An empty value with max age zero tells the browser to delete the cookie; the name and
        // path must match the cookie that was set.
        return ResponseCookie.from(name, "").path(path).maxAge(0).build();
    }

}
