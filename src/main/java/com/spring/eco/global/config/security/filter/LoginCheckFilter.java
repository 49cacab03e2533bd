/*
 * Restores the Spring Security authentication for a request that has none. The first source is a
 * LoginSessionUser stored in the HTTP session under _LOGIN_USER; the fallback is the auto-login
 * token cookie. The session path builds the authentication, refreshes the header token and cookie,
 * and drops the session attribute. The cookie path validates the token, resolves its UUID to a
 * user key, loads the user, stores it in the session and the context, and records the login time.
 * Failed auto-logins expire the curautologin cookie and may redirect to the login page; login
 * pages, the post-login API and OPTIONS requests pass untouched.
 */
package com.spring.eco.global.config.security.filter;

import com.spring.eco.domain.common.model.BaseDto;
import com.spring.eco.domain.user.model.logs.LoginType;
import com.spring.eco.domain.user.model.user.LoginDto;
import com.spring.eco.domain.user.model.user.LoginVo;
import com.spring.eco.domain.user.service.SystemService;
import com.spring.eco.global.error.exception.LoginUserParsingException;
import com.spring.eco.global.model.LoginSecurityUser;
import com.spring.eco.global.model.LoginSessionUser;
import com.spring.eco.global.model.LoginUser;
import com.spring.eco.global.model.RestResponse;
import com.spring.eco.global.utils.jwt.autologin.model.AutoLoginTokenCode;
import com.spring.eco.global.utils.jwt.autologin.util.AutoLoginTokenResult;
import com.spring.eco.global.utils.jwt.autologin.validator.AutoLoginValidator;
import com.spring.eco.global.utils.object.EcoStringUtil;
import com.spring.eco.global.utils.spring.CookieUtil;
import com.spring.eco.global.utils.spring.ServletResponseUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseCookie;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
@Component
public class LoginCheckFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(LoginCheckFilter.class);

    /**
     * Writes the refreshed token header and cookie and sends the login redirects used below.
     */
    private final ServletResponseUtil<RestResponse> restResponseUtil;
    private final SystemService systemService;

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {

        if (HttpMethod.OPTIONS.name().equalsIgnoreCase(request.getMethod())) {
            filterChain.doFilter(request, response);
        } else {
            String uri = request.getRequestURI();
            // This uses contains on the full URI, so any URI holding these fragments skips
            // restoration even when a session user or auto-login cookie exists.
            if (uri.contains("/page/login") || uri.contains("/api/users/post-login")) {
                filterChain.doFilter(request, response);
                return ;
            }
            // Restoration runs only when the context holds no authentication; an existing one is
            // left unchanged.
            if (SecurityContextHolder.getContext().getAuthentication() == null) {
                Authentication authentication = getAuthenticationFromSession(request);
                if (authentication != null) {
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    LoginSecurityUser loginSecurityUser = (LoginSecurityUser) authentication.getPrincipal();
                    restResponseUtil.refreshHeaderTokenAndCookie(response, 3600, loginSecurityUser.getLoginUser());
                    // loginUser 객체를 더이상 사용하지 않으므로 제거
                    HttpSession session = request.getSession();
                    // After removal, a later request with no authentication finds no session user
                    // and falls to the auto-login cookie check.
                    session.removeAttribute("_LOGIN_USER");
                } else {
                    String token = CookieUtil.getAutoLoginTokenCookie(request);
                    // A missing or empty cookie lets the request continue unauthenticated.
                    if (!EcoStringUtil.isEmpty(token)) {
                        AutoLoginTokenResult tokenResult = AutoLoginValidator.validate(token);
                        if (tokenResult.isSuccess()) {
                            log.info("AutoLoginTokenResult success");
                            if (request.getSession() == null) {
                                log.error("AutoLoginTokenResult but Session is null ...");
                                filterChain.doFilter(request, response);
                                return ;
                            }
                            String autoUUID = tokenResult.getUuid();
                            // uuid 조회해서 userKey 찾기
                            Long userKey = systemService.findUserKeyByAutoLoginToken(autoUUID);
                            // A valid token that maps to no stored key is treated like an expired
                            // one. The cookie is cleared with path /, and the user is sent to
                            // /page/login?expire=Y without continuing the chain.
                            if (userKey == null) {
                                log.error("userKey is null");
                                ResponseCookie expireCookie = CookieUtil.expireCookie("curautologin", "/");
                                response.addHeader("Set-Cookie", expireCookie.toString());
                                restResponseUtil.sendRedirect(request, response, "/page/login?expire=Y");
                                return;
                            }
                            // userKey로 유저 정보 가져오기
                            LoginSessionUser sessionUser = getLoginSessionUserByKey(userKey);
                            if (sessionUser == null) {
                                log.error("sessionUser is null");
                                ResponseCookie expireCookie = CookieUtil.expireCookie("curautologin", "/");
                                response.addHeader("Set-Cookie", expireCookie.toString());
                                restResponseUtil.sendRedirect(request, response, "/page/login?expire=Y");
                                return;
                            }
                            // 세션에 로그인 정보 세팅
                            request.getSession().setAttribute("_LOGIN_USER", sessionUser);
                            // 인증 정보 세팅
                            Authentication autoAuthentication = buildAuthentication(sessionUser);
                            SecurityContextHolder.getContext().setAuthentication(autoAuthentication);
                            // 마지막 로그인 일시 갱신
                            int result = updateLastLoginDate(userKey, request);
                            // A failed update is only logged; the request stays authenticated and
                            // continues.
                            if (result <= 0) {
                                log.error("updateLastLoginDate error");
                            }

                        } else {
                            // Every failed validation clears the cookie, but only
                            // INVALID_TOKEN_EXPIRED redirects to the login page. Other failure
                            // codes let the request continue unauthenticated.
                            ResponseCookie expireCookie = CookieUtil.expireCookie("curautologin", "/");
                            response.addHeader("Set-Cookie", expireCookie.toString());
                            AutoLoginTokenCode code = AutoLoginTokenCode.find(tokenResult.getVerifyFailCode());
                            if (AutoLoginTokenCode.INVALID_TOKEN_EXPIRED == code) {
                                restResponseUtil.sendRedirect(request, response, "/page/login?expire=Y");
                                return;
                            }
                        }
                    }
                }
            }
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Returns null when no session or no _LOGIN_USER attribute is found. An attribute of another
     * type fails the cast with ClassCastException.
     */
    private Authentication getAuthenticationFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session == null) {
            log.warn("Session is null");
            return null;
        }
        LoginSessionUser sessionUser = (LoginSessionUser) session.getAttribute("_LOGIN_USER");
        
        if (sessionUser == null) {
            log.debug("Session loginUser is null");
            return null;
        } else {
            return buildAuthentication(sessionUser);
        }
    }

    /**
     * The token carries the LoginSecurityUser as principal, a null credential and its authorities.
     * The three-argument constructor marks it authenticated, the shape CustomAuthFilter casts
     * back.
     */
    private Authentication buildAuthentication(@NonNull LoginSessionUser sessionUser) throws LoginUserParsingException {
        LoginSecurityUser userDetails = parseUserDetails(sessionUser);
        return new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
    }

    /**
     * A parse failure is logged and rethrown, and a null LoginUser becomes a NullPointerException.
     * Neither is caught in doFilterInternal, so both end the request.
     */
    private LoginSecurityUser parseUserDetails(@NonNull LoginSessionUser sessionUser) {
        LoginUser user;
        try {
            user = LoginUser.of(sessionUser);
        } catch (LoginUserParsingException e) {
            log.error("LoginUser parse error", e);
            throw e;
        }

        if (user == null) {
            log.error("LoginUser parse error");
            throw new NullPointerException("LoginUser parse error");
        }

        return new LoginSecurityUser(user);
    }

    /**
     * Wraps the key in a LoginDto inside a BaseDto, the shape SystemService takes, and converts
     * the returned LoginVo. The caller treats a null result as a failed login.
     */
    private LoginSessionUser getLoginSessionUserByKey(long userKey) {
        LoginDto user = new LoginDto();
        user.setCbUserKey(userKey);
        BaseDto<LoginDto> loginDto = BaseDto.<LoginDto>builder()
                    .data(user)
                    .build();

        LoginVo loginUser = systemService.getUserInfoForLoginByKey(loginDto);
        return LoginSessionUser.of(loginUser);
    }

    /**
     * Builds the same BaseDto wrapper and tags the update as AUTO_LOGIN, passing the request
     * through. The caller only logs a result of zero or less.
     */
    private int updateLastLoginDate(long userKey, HttpServletRequest request) {

        LoginDto user = new LoginDto();
        user.setCbUserKey(userKey);
        BaseDto<LoginDto> loginDto = BaseDto.<LoginDto>builder()
                    .data(user)
                    .build();
        return systemService.updateLastLoginDate(loginDto, LoginType.AUTO_LOGIN, request);

    }

}
