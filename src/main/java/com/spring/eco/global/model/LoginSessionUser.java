/*
 * Builds the serializable session copy of a login row and turns the key into a String, so the
 * session holds only Strings. LoginUser.of later parses this copy back into typed values.
 */
package com.spring.eco.global.model;

import com.spring.eco.domain.user.model.user.LoginVo;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user kept in the session as "_LOGIN_USER": LoginVo's values as Strings.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LoginSessionUser implements Serializable {

    /**
     * Fixes the serialized form's version; a stored session deserializes only while this value
     * matches.
     */
    private static final long serialVersionUID = 1L;

    private final String cbUserKey;
    private final String postAuth;
    private final String postServiceStatusCode;
    private final String requireAgreeTermsYn;
    private final String passwordResetYn;
    private final String isManagerPasswordReset;
    private final String requirePasswordChangeYn;
    private final String isSameRegion;

    public static LoginSessionUser of(LoginVo loginVo) {
        // A missing row gives no session user rather than an error.
        if (loginVo == null) {
            return null;
        }
        // A null key becomes the string "null", which LoginUser.of then rejects as not a number.
        return new LoginSessionUser(
                String.valueOf(loginVo.getCbUserKey()),
                loginVo.getPostAuth(),
                loginVo.getPostServiceStatusCode(),
                loginVo.getRequireAgreeTermsYn(),
                loginVo.getPasswordResetYn(),
                loginVo.getIsManagerPasswordReset(),
                loginVo.getRequirePasswordChangeYn(),
                loginVo.getIsSameRegion());
    }

}
