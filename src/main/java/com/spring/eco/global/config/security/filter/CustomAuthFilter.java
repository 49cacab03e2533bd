/*
 * Checks each non-OPTIONS request from a signed-in user before the rest of the chain runs. A few
 * SSO and link-login paths and the re-join page pass straight through. Users with pending
 * obligations are redirected to the SSO home page, with the real target in the rd parameter.
 * Otherwise the user's role is checked against the role the requested URI needs. Missing or
 * anonymous authentications skip every check, and each redirect or denial returns without
 * continuing the chain.
 */
package com.spring.eco.global.config.security.filter;

import com.spring.eco.domain.basket.code.UserStatusCode;
import com.spring.eco.global.code.LoginAuthorizeStatus;
import com.spring.eco.global.config.HttpRequestEndPointChecker;
import com.spring.eco.global.config.security.handler.APIAuthorizationHandler;
import com.spring.eco.global.config.security.handler.UnAuthResponseHandler;
import com.spring.eco.global.config.security.model.UserRoleByURI;
import com.spring.eco.global.model.LoginSecurityUser;
import com.spring.eco.global.model.LoginUser;
import com.spring.eco.global.model.YesOrNo;
import com.spring.eco.global.servlet.handler.ErrorResponseHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

@RequiredArgsConstructor
@Component
public class CustomAuthFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(CustomAuthFilter.class);

    private final HttpRequestEndPointChecker endPointChecker;
    private final UnAuthResponseHandler unAuthResponseHandler;
    private final ErrorResponseHandler errorResponseHandler;
    private final APIAuthorizationHandler apiAuthorizationHandler;

    /**
     * Both prefixes are matched with startsWith against the path inside the application, so the
     * context path is not part of the match. POST_SSO_HOME is also the landing page for every
     * redirect below.
     */
    private final String POST_SSO_HOME = "/page/sso/home";
    private final String POST_SSO = "/page/sso";

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        // Preflight OPTIONS requests reach the chain with no authentication, redirect or role
        // checks.
        if (HttpMethod.OPTIONS.name().equalsIgnoreCase(request.getMethod())) {
            filterChain.doFilter(request, response);
        } else {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // 로그인 안됐으면(로그인 된 사용자만) 통과
            if (authentication != null && !(authentication instanceof AnonymousAuthenticationToken)) {
                // The casts require every non-anonymous authentication to be a
                // UsernamePasswordAuthenticationToken whose principal is a LoginSecurityUser, the
                // shape LoginCheckFilter.buildAuthentication produces. Any other type ends the
                // request with a ClassCastException.
                UsernamePasswordAuthenticationToken authenticationToken = (UsernamePasswordAuthenticationToken) authentication;
                LoginSecurityUser securityUser = (LoginSecurityUser) authenticationToken.getPrincipal();
                LoginUser loginUser = securityUser.getLoginUser();

                // 개인정보 재동의, 비밀번호 변경, sso , Link Login 의 경우 권한 설정 x 통과. 화면 호출만 해당
                String path = new UrlPathHelper().getPathWithinApplication(request);
                // Example: with context path /eco, a request to /eco/page/sso/home/x yields path
                // /page/sso/home/x. That matches, so it bypasses every check below, role checks
                // included.
                if (path.startsWith(POST_SSO_HOME) || path.startsWith(POST_SSO) || path.startsWith("/api/link/login")) {
                    // The inherited doFilter finds the request already marked as filtered by
                    // OncePerRequestFilter, so it hands the request to the chain instead of
                    // running these checks again.
                    doFilter(request, response, filterChain);
                    return;
                }
                // 서비스 종료 상태 사용자는 재가입 화면 통과
                if (request.getRequestURI().contains("/mypage/re-join") && loginUser.getPostServiceStatusCode().equals(UserStatusCode.STATUS_END.getCode())) {
                    doFilter(request, response, filterChain);
                    return;
                }

                // 비밀번호 변경 & 개인정보 재 동의
                /**
                 *  #### 재동의 START
                 */
                YesOrNo isNeedReAgree = loginUser.getRequireAgreeTermsYn();
                // This runs before any password rule, so a user needing both is sent to the terms
                // page first. Because the SSO home path is exempt above, the redirect itself is
                // not caught again.
                if (YesOrNo.YES == isNeedReAgree) {
                    // With context path /eco this sends the browser to
                    // /eco/page/sso/home?rd=/page/users/private-agree.
                    response.sendRedirect(request.getContextPath() + POST_SSO_HOME + "?rd=/page/users/private-agree");
                    return;
                }
                /**
                 *  #### 재동의 END~~
                 */

                /**
                 *  #### 비밀번호 변경 START
                 */
                YesOrNo isNeedChangePw = loginUser.getPasswordResetYn();
                if (YesOrNo.YES == isNeedChangePw) {
                    response.sendRedirect(request.getContextPath() + POST_SSO_HOME + "?rd=/page/users/change-password");
                    return;
                }

                /**
                 *  마이페이지 임시 비밀번호 체크 로직
                 *  관리자가 비밀번호를 초기화한 경우(isNeedChangeAdminPw)와
                 *  비밀번호 변경이 필요한 유저가 로그인 직후인 경우(isNeedChangePassword)
                 *  비밀번호 변경 페이지로 이동해야 함.
                 */
                YesOrNo isNeedChangeAdminPw = loginUser.getIsManagerPasswordReset();
                // An administrator reset leads to the same change page as passwordResetYn, with no
                // type parameter.
                if (YesOrNo.YES == isNeedChangeAdminPw) {
                    response.sendRedirect(request.getContextPath() + POST_SSO_HOME + "?rd=/page/users/change-password");
                    return;
                }

                YesOrNo isNeedChangePassword = loginUser.getRequirePasswordChangeYn();
                if (YesOrNo.YES == isNeedChangePassword) {
                    String referer = request.getHeader("Referer");
                    // This applies only right after login, detected by a Referer containing
                    // /login. On other requests a YES flag alone does not redirect.
                    if (referer != null && referer.contains("/login")) {
                        // The second question mark belongs to the rd value, so SSO home receives
                        // rd=/page/users/change-password?type=p.
                        response.sendRedirect(request.getContextPath() + POST_SSO_HOME + "?rd=/page/users/change-password?type=p");
                        return;
                    }
                }
                /**
                 *  #### 비밀번호 변경 END
                 */

                /**
                 *  #### 구역 재가입 START
                 */
                YesOrNo isSameRegion = loginUser.getIsSameRegion();
                String referer = request.getHeader("Referer");

                // All three must hold: the request arrives from a login page, service status is
                // STATUS_END, and isSameRegion is exactly NO. A null isSameRegion does not match,
                // so that user goes on to the role check.
                if (referer != null && referer.contains("/login") && UserStatusCode.STATUS_END.getCode().equals(loginUser.getPostServiceStatusCode()) && YesOrNo.NO == isSameRegion) {
                    response.sendRedirect(request.getContextPath() + "/page/mypage/re-join");
                    return;
                }
                /**
                 *  #### 구역 재가입 END
                 */

                // 권한 설정
                UserRoleByURI userRoleByURI = apiAuthorizationHandler.possibleLevelSearch(request);
                // A null result means no role rule matched, and the request proceeds. Otherwise
                // isImpossible decides from postAuth, and a denial is answered with NO_RIGHT
                // instead of continuing.
                if (userRoleByURI != null && apiAuthorizationHandler.isImpossible(loginUser.getPostAuth(), userRoleByURI)) {
                    unAuthResponseHandler.handleUnAuthorizeRequest(request, response, LoginAuthorizeStatus.NO_RIGHT,
                            loginUser.getPostAuth(), loginUser.getPostServiceStatusCode(), null);
                    return;
                }
            }
            // Reached by unauthenticated or anonymous requests and by signed-in users who passed
            // every check above.
            doFilter(request, response, filterChain);
        }
    }

}
