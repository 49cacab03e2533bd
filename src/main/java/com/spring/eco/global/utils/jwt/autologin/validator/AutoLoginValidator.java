package com.spring.eco.global.utils.jwt.autologin.validator;

import com.spring.eco.global.utils.jwt.autologin.model.AutoLoginTokenCode;
import com.spring.eco.global.utils.jwt.autologin.util.AutoLoginTokenResult;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Validates the auto-login token: an HS256 JWT signed with "eco.jwt.secret" whose subject is the
 * uuid of an auto_login_token row. The key is set from the setting when the context starts.
 */
@Component
public class AutoLoginValidator {

    private static Key signingKey;

    @Value("${eco.jwt.secret}")
    public void setSecret(String secret) {
        signingKey = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    public static AutoLoginTokenResult validate(String token) {
        try {
            String uuid = Jwts.parserBuilder().setSigningKey(signingKey).build()
                    .parseClaimsJws(token).getBody().getSubject();
            return new AutoLoginTokenResult(true, uuid, null);
        } catch (ExpiredJwtException e) {
            return new AutoLoginTokenResult(false, null, AutoLoginTokenCode.INVALID_TOKEN_EXPIRED.name());
        } catch (JwtException | IllegalArgumentException e) {
            return new AutoLoginTokenResult(false, null, AutoLoginTokenCode.INVALID_TOKEN.name());
        }
    }

}
