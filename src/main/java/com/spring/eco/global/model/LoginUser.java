/*
 * Turns the String-valued session user into typed values: a long key, a PostLevel and YesOrNo
 * flags, with the service status code left as text. Any parse failure surfaces as a
 * LoginUserParsingException that names the key.
 */
package com.spring.eco.global.model;

import com.spring.eco.global.error.exception.LoginUserParsingException;
import com.spring.eco.global.model.code.PostLevel;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The logged-in user with typed values, parsed from the session copy.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LoginUser {

    private final long cbUserKey;
    private final PostLevel postAuth;
    private final String postServiceStatusCode;
    private final YesOrNo requireAgreeTermsYn;
    private final YesOrNo passwordResetYn;
    private final YesOrNo isManagerPasswordReset;
    private final YesOrNo requirePasswordChangeYn;
    private final YesOrNo isSameRegion;

    /**
     * Null for null. A key that is not a number, a level that is not a PostLevel or a flag that is
     * not Y/N throws LoginUserParsingException.
     */
    public static LoginUser of(LoginSessionUser sessionUser) throws LoginUserParsingException {
        if (sessionUser == null) {
            return null;
        }
        try {
            // Example: key "7", level "USER" and flags "N" parse to 7, PostLevel.USER and
            // YesOrNo.NO; level "GUEST" makes valueOf throw IllegalArgumentException.
            return new LoginUser(
                    Long.parseLong(sessionUser.getCbUserKey()),
                    PostLevel.valueOf(sessionUser.getPostAuth()),
                    sessionUser.getPostServiceStatusCode(),
                    parseYesOrNo(sessionUser.getRequireAgreeTermsYn()),
                    parseYesOrNo(sessionUser.getPasswordResetYn()),
                    parseYesOrNo(sessionUser.getIsManagerPasswordReset()),
                    parseYesOrNo(sessionUser.getRequirePasswordChangeYn()),
                    parseYesOrNo(sessionUser.getIsSameRegion()));
        } catch (IllegalArgumentException | NullPointerException e) {
            // NumberFormatException is an IllegalArgumentException, and valueOf with a null name
            // throws NullPointerException, so every parse failure lands here.
            throw new LoginUserParsingException("cannot parse session user " + sessionUser.getCbUserKey(), e);
        }
    }

    private static YesOrNo parseYesOrNo(String code) {
        // Matches exactly on "Y" or "N"; lower case, blanks or null match nothing and throw.
        return Arrays.stream(YesOrNo.values())
                .filter(value -> value.getCode().equals(code))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("not Y/N: " + code));
    }

}
