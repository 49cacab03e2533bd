/*
 * One user status, STATUS_END, carried with its stored string code "END".
 */
package com.spring.eco.domain.basket.code;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum UserStatusCode {

    STATUS_END("END");

    private final String code;

}
