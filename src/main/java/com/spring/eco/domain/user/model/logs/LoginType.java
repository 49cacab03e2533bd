/*
 * Kinds of login; SystemService stores the constant's name in login_log's login_type column.
 */
package com.spring.eco.domain.user.model.logs;

public enum LoginType {
    AUTO_LOGIN
}
