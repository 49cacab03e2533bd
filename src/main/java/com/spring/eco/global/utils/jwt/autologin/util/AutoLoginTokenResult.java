package com.spring.eco.global.utils.jwt.autologin.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * On success the uuid the token names; on failure the name of an AutoLoginTokenCode.
 */
@Getter
@AllArgsConstructor
public class AutoLoginTokenResult {

    private final boolean success;
    private final String uuid;
    private final String verifyFailCode;

}
