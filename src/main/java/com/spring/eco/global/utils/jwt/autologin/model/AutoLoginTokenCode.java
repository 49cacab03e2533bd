package com.spring.eco.global.utils.jwt.autologin.model;

import java.util.Arrays;

public enum AutoLoginTokenCode {

    INVALID_TOKEN_EXPIRED,
    INVALID_TOKEN;

    // Null for a code that is none of these.
    public static AutoLoginTokenCode find(String code) {
        return Arrays.stream(values())
                .filter(value -> value.name().equals(code))
                .findFirst()
                .orElse(null);
    }

}
