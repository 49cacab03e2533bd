package com.spring.eco.global.model;

import java.util.List;

import lombok.Getter;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The principal of the security context: named by the user key, with the authority of its level.
 */
@Getter
public class LoginSecurityUser extends User {

    private final transient LoginUser loginUser;

    public LoginSecurityUser(LoginUser loginUser) {
        super(String.valueOf(loginUser.getCbUserKey()), "",
                List.of(new SimpleGrantedAuthority("ROLE_" + loginUser.getPostAuth())));
        this.loginUser = loginUser;
    }

}
