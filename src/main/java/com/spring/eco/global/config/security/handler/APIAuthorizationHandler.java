/*
 * Holds the path rules bound from "eco.security.role-by-uri" and decides whether a user's level
 * may reach a request's path. possibleLevelSearch picks the rule that governs the path, and
 * isImpossible then compares the user's level with that rule.
 */
package com.spring.eco.global.config.security.handler;

import com.spring.eco.global.config.security.model.UserRoleByURI;
import com.spring.eco.global.model.code.PostLevel;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

@Component
@ConfigurationProperties("eco.security")
public class APIAuthorizationHandler {

    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    @Setter
    private List<UserRoleByURI> roleByUri = new ArrayList<>();

    // The first configured rule whose pattern matches the path within the application, else null.
    public UserRoleByURI possibleLevelSearch(HttpServletRequest request) {
        // The path excludes the context path, so rule patterns are written from the application
        // root.
        String path = new UrlPathHelper().getPathWithinApplication(request);
        return roleByUri.stream()
                .filter(role -> pathMatcher.match(role.getUri(), path))
                .findFirst()
                .orElse(null);
    }

    public boolean isImpossible(PostLevel postLevel, UserRoleByURI userRoleByURI) {
        // Relies on PostLevel's declaration order: USER against a MANAGER rule compares below zero
        // and is refused, while an equal or higher level passes.
        return postLevel.compareTo(userRoleByURI.getLevel()) < 0;
    }

}
