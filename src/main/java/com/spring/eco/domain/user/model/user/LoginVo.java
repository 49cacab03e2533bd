package com.spring.eco.domain.user.model.user;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of cb_user, as the login reads it.
 */
@Getter
@Setter
public class LoginVo {

    private Long cbUserKey;
    private String postAuth;
    private String postServiceStatusCode;
    private String requireAgreeTermsYn;
    private String passwordResetYn;
    private String isManagerPasswordReset;
    private String requirePasswordChangeYn;
    private String isSameRegion;

}
