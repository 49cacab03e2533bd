package com.spring.eco.global.model.code;

/**
 * Levels in ascending order: a user may reach what any level up to its own may reach.
 */
public enum PostLevel {
    USER,
    MANAGER,
    ADMIN
}
