package com.spring.eco.global.config.security.model;

import com.spring.eco.global.model.code.PostLevel;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of "eco.security.role-by-uri": the Ant pattern of a path within the application and
 * the lowest level that may reach it.
 */
@Getter
@Setter
public class UserRoleByURI {

    private String uri;
    private PostLevel level;

}
