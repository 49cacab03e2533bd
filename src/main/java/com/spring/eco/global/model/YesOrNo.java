/*
 * Y/N flags as stored, mapped to constants by their one-letter code.
 */
package com.spring.eco.global.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum YesOrNo {

    YES("Y"),
    NO("N");

    private final String code;

}
