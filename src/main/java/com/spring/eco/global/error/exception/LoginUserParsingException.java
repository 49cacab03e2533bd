/*
 * Unchecked error for a session user whose stored values cannot be parsed, keeping the cause.
 */
package com.spring.eco.global.error.exception;

public class LoginUserParsingException extends RuntimeException {

    public LoginUserParsingException(String message, Throwable cause) {
        super(message, cause);
    }

}
