/*
 * Declares one enum constant, NO_RIGHT, for login authorization status.
 */
package com.spring.eco.global.code;

public enum LoginAuthorizeStatus {
    NO_RIGHT
}
