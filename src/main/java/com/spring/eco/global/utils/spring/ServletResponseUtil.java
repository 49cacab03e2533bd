/*
 * Writes responses for the login flow: it issues a fresh signed access token into both header and
 * cookie, and redirects within the application's context path. The signing key is built once from
 * "eco.jwt.secret".
 */
package com.spring.eco.global.utils.spring;

import com.spring.eco.global.model.LoginUser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Component;

@Component
public class ServletResponseUtil<T> {

    private final Key signingKey;

    public ServletResponseUtil(@Value("${eco.jwt.secret}") String secret) {
        // hmacShaKeyFor rejects a key shorter than 256 bits, so a short secret fails when the bean
        // is created.
        this.signingKey = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Issues an access token for the user, an HS256 JWT whose subject is the user key, valid for
     * the given seconds: in the "Authorization" header and in the HttpOnly cookie "curtoken".
     */
    public void refreshHeaderTokenAndCookie(HttpServletResponse response, int seconds, LoginUser loginUser) {
        String token = Jwts.builder()
                .setSubject(String.valueOf(loginUser.getCbUserKey()))
                .setExpiration(new Date(System.currentTimeMillis() + seconds * 1000L))
                .signWith(signingKey, SignatureAlgorithm.HS256)
                .compact();
        response.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        // The cookie lives exactly as long as the token, so a 3600-second token gives
        // Max-Age=3600.
        ResponseCookie cookie = ResponseCookie.from("curtoken", token).httpOnly(true).path("/").maxAge(seconds).build();
        response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString());
    }

    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        // url is relative to the application: with context path /eco, /page/login goes to
        // /eco/page/login.
        response.sendRedirect(request.getContextPath() + url);
    }

}
