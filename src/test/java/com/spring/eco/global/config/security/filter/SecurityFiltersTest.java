package com.spring.eco.global.config.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.spring.eco.domain.user.model.user.LoginVo;
import com.spring.eco.global.error.exception.LoginUserParsingException;
import com.spring.eco.global.model.LoginSessionUser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Both filters through the application's own security chain, against MariaDB; every test's rows
 * are rolled back. A 404 means the request reached the application.
 */
@SpringBootTest(properties = {"eco.security.role-by-uri[0].uri=/api/admin/**", "eco.security.role-by-uri[0].level=MANAGER"})
@AutoConfigureMockMvc
@Transactional
class SecurityFiltersTest {

    // Where every failed auto-login is sent.
    private static final String EXPIRE_REDIRECT = "/page/login?expire=Y";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Value("${eco.jwt.secret}")
    private String secret;

    @Test
    void optionsPassesBothFiltersUntouched() throws Exception {
        MockHttpSession session = loggedIn(user -> user.setRequireAgreeTermsYn("Y"));
        // An OPTIONS request gets no redirect and no new token, even for a user whose terms flag
        // would otherwise redirect, and the session user is left in place.
        mockMvc.perform(options("/page/users").session(session))
                .andExpect(header().doesNotExist("Location"))
                .andExpect(header().doesNotExist("Authorization"));
        assertNotNull(session.getAttribute("_LOGIN_USER"));
    }

    @Test
    void autoLoginLogsTheUserInAndRecordsTheLogin() throws Exception {
        jdbcTemplate.update("INSERT INTO cb_user (post_auth, post_service_status_code) VALUES (?, ?)", "USER", "USE");
        // LAST_INSERT_ID reads the key MariaDB generated for the insert above on this connection.
        Long userKey = jdbcTemplate.queryForObject("SELECT LAST_INSERT_ID()", Long.class);
        String uuid = tokenRow(userKey);

        MockHttpSession session = new MockHttpSession();
        // CustomAuthFilter sees the USER and refuses the MANAGER path.
        mockMvc.perform(get("/api/admin/x").session(session).cookie(autoLoginCookie(uuid, 600)))
                .andExpect(status().isForbidden());

        // After the auto-login the session holds the user and last_login_date is set. queryForMap
        // also demands exactly one login_log row, holding AUTO_LOGIN and MockMvc's default remote
        // address.
        LoginSessionUser sessionUser = (LoginSessionUser) session.getAttribute("_LOGIN_USER");
        assertEquals(String.valueOf(userKey), sessionUser.getCbUserKey());
        assertNotNull(jdbcTemplate.queryForObject("SELECT last_login_date FROM cb_user WHERE cb_user_key = ?", Date.class, userKey));
        Map<String, Object> log = jdbcTemplate.queryForMap("SELECT login_type, login_ip FROM login_log WHERE cb_user_key = ?", userKey);
        assertEquals(Map.of("login_type", "AUTO_LOGIN", "login_ip", "127.0.0.1"), log);
    }

    @Test
    void autoLoginFailuresExpireTheCookie() throws Exception {
        // unknown uuid, a token row whose user is gone, an expired token: redirect to the login page
        for (Cookie token : new Cookie[] {autoLoginCookie("unknown", 600), autoLoginCookie(tokenRow(-1L), 600), autoLoginCookie(tokenRow(-1L), -10)}) {
            // A secondsValid of -10 puts the expiry ten seconds in the past, and tokenRow(-1L)
            // links the uuid to a key that has no cb_user row.
            mockMvc.perform(get("/x").cookie(token))
                    .andExpect(redirectedUrl(EXPIRE_REDIRECT))
                    .andExpect(cookie().maxAge("curautologin", 0));
        }
        // a malformed token goes on unauthenticated
        mockMvc.perform(get("/x").cookie(new Cookie("curautologin", "not.a.token")))
                .andExpect(status().isNotFound())
                .andExpect(cookie().maxAge("curautologin", 0));
        // the login page is never touched
        mockMvc.perform(get("/page/login").cookie(autoLoginCookie("unknown", -10)))
                .andExpect(status().isNotFound())
                .andExpect(cookie().doesNotExist("curautologin"));
    }

    @Test
    void sessionUserIsRestoredOnceWithAFreshAccessToken() throws Exception {
        MockHttpSession session = loggedIn(user -> { });
        // With no flag set the request reaches the application, and it gets a new access token as
        // an HttpOnly cookie that lives 3600 seconds.
        String authorization = mockMvc.perform(get("/x").session(session))
                .andExpect(status().isNotFound())
                .andExpect(cookie().httpOnly("curtoken", true))
                .andExpect(cookie().maxAge("curtoken", 3600))
                .andReturn().getResponse().getHeader("Authorization");
        // The token in the Authorization header verifies with the shared secret and names user 7
        // as its subject.
        String subject = Jwts.parserBuilder().setSigningKey(key()).build()
                .parseClaimsJws(authorization.substring("Bearer ".length())).getBody().getSubject();
        assertEquals("7", subject);
        // The session copy is removed once used, so a later request does not restore it again.
        assertNull(session.getAttribute("_LOGIN_USER"));
    }

    @Test
    void sessionUserWithAnUnknownLevelFailsTheRequest() {
        MockHttpSession session = loggedIn(user -> user.setPostAuth("GUEST"));
        // PostLevel.valueOf("GUEST") fails, and the LoginUserParsingException comes out of perform
        // instead of becoming a response.
        assertThrows(LoginUserParsingException.class, () -> mockMvc.perform(get("/x").session(session)));
    }

    @Test
    void accountStateRedirectsTakeTheFirstMatch() throws Exception {
        // Common prefix of the account-state redirect targets.
        String sso = "/page/sso/home?rd=/page/users/";
        // With both the terms flag and the password-reset flag set, the terms page is the one
        // expected.
        expectRedirect(get("/x"), sso + "private-agree", user -> {
            user.setRequireAgreeTermsYn("Y");
            user.setPasswordResetYn("Y");
        });
        // A reset by a manager leads to change-password with no type parameter.
        expectRedirect(get("/x"), sso + "change-password", user -> user.setIsManagerPasswordReset("Y"));
        // a required password change applies only right after login
        Consumer<LoginVo> mustChange = user -> user.setRequirePasswordChangeYn("Y");
        // A Referer ending in /page/login counts as right after login and adds type=p.
        expectRedirect(get("/x").header("Referer", "http://host/page/login"), sso + "change-password?type=p", mustChange);
        // Without a Referer the same flag lets the request through.
        expectRedirect(get("/x"), null, mustChange);
        Consumer<LoginVo> endedElsewhere = user -> {
            user.setPostServiceStatusCode("END");
            user.setIsSameRegion("N");
        };
        // With postServiceStatusCode END and isSameRegion N, right after login, the user is sent
        // to re-join.
        expectRedirect(get("/x").header("Referer", "/login"), "/page/mypage/re-join", endedElsewhere);
        // the exempt pages: the redirect targets themselves
        expectRedirect(get("/page/mypage/re-join").header("Referer", "/login"), null, endedElsewhere);
        // The SSO home itself is not redirected, even with the terms flag set.
        expectRedirect(get("/page/sso/home"), null, user -> user.setRequireAgreeTermsYn("Y"));
    }

    @Test
    void levelBelowTheRuleIsRefused() throws Exception {
        // USER is below the MANAGER rule, so the request is refused with the JSON code NO_RIGHT.
        mockMvc.perform(get("/api/admin/x").session(loggedIn(user -> { })))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("NO_RIGHT"));
        // MANAGER equals the rule's level and passes.
        mockMvc.perform(get("/api/admin/x").session(loggedIn(user -> user.setPostAuth("MANAGER"))))
                .andExpect(status().isNotFound());
        // No rule matches /api/other, so any level passes.
        mockMvc.perform(get("/api/other").session(loggedIn(user -> { })))
                .andExpect(status().isNotFound());
        // With no user at all the rule is not applied and the request passes.
        mockMvc.perform(get("/api/admin/x"))
                .andExpect(status().isNotFound());
    }

    // Runs the request for a session user; a null url expects it to reach the application.
    private void expectRedirect(MockHttpServletRequestBuilder request, String url, Consumer<LoginVo> flags) throws Exception {
        // Each call builds its own session, so no state carries from one expectation to the next.
        mockMvc.perform(request.session(loggedIn(flags)))
                .andExpect(url == null ? status().isNotFound() : redirectedUrl(url));
    }

    // A session as the auto-login leaves it: user 7, a USER with no flag set, changed by flags.
    private static MockHttpSession loggedIn(Consumer<LoginVo> flags) {
        LoginVo user = new LoginVo();
        user.setCbUserKey(7L);
        user.setPostAuth("USER");
        user.setPostServiceStatusCode("USE");
        user.setRequireAgreeTermsYn("N");
        user.setPasswordResetYn("N");
        user.setIsManagerPasswordReset("N");
        user.setRequirePasswordChangeYn("N");
        user.setIsSameRegion("Y");
        // The flags run after the defaults, so each test changes only the fields it names.
        flags.accept(user);
        MockHttpSession session = new MockHttpSession();
        // Built through LoginSessionUser.of and stored under "_LOGIN_USER", the attribute the
        // other tests read back after a login.
        session.setAttribute("_LOGIN_USER", LoginSessionUser.of(user));
        return session;
    }

    private String tokenRow(Long userKey) {
        // A random uuid for each call, so token rows never collide within one test.
        String uuid = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO auto_login_token (uuid, cb_user_key) VALUES (?, ?)", uuid, userKey);
        return uuid;
    }

    private Cookie autoLoginCookie(String uuid, long secondsValid) {
        String token = Jwts.builder().setSubject(uuid)
                .setExpiration(new Date(System.currentTimeMillis() + secondsValid * 1000))
                .signWith(key()).compact();
        // Signed with the same secret as the application, so only the uuid and the expiry decide
        // the outcome.
        return new Cookie("curautologin", token);
    }

    private Key key() {
        // Rebuilt from the injected secret on each call; the same bytes give an equal key.
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

}
