/*
 * Runs the login's SQL through JdbcTemplate: it maps an auto-login token uuid to a user key, loads
 * that user's cb_user row, and records a login. Both lookups return one result or null, so a
 * caller can go from uuid to key to row. Once the user is accepted, the caller then calls
 * updateLastLoginDate.
 */
package com.spring.eco.domain.user.service;

import com.spring.eco.domain.common.model.BaseDto;
import com.spring.eco.domain.user.model.logs.LoginType;
import com.spring.eco.domain.user.model.user.LoginDto;
import com.spring.eco.domain.user.model.user.LoginVo;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class SystemService {

    private final JdbcTemplate jdbcTemplate;

    // The user key of the auto-login token's uuid, or null when no token has it.
    public Long findUserKeyByAutoLoginToken(String uuid) {
        // queryForList yields an empty list when no row matches, and singleResult turns that into
        // null; it throws if the uuid is on more than one row.
        return DataAccessUtils.singleResult(jdbcTemplate.queryForList(
                "SELECT cb_user_key FROM auto_login_token WHERE uuid = ?", Long.class, uuid));
    }

    /**
     * Reads every column of the user's cb_user row into a LoginVo, matching columns to properties
     * by name (post_auth to postAuth); returns null when the key has no row.
     */
    public LoginVo getUserInfoForLoginByKey(BaseDto<LoginDto> loginDto) {
        return DataAccessUtils.singleResult(jdbcTemplate.query(
                "SELECT * FROM cb_user WHERE cb_user_key = ?",
                new BeanPropertyRowMapper<>(LoginVo.class), loginDto.getData().getCbUserKey()));
    }

    // Sets the last login date and records the login; returns the cb_user rows updated.
    public int updateLastLoginDate(BaseDto<LoginDto> loginDto, LoginType loginType, HttpServletRequest request) {
        long userKey = loginDto.getData().getCbUserKey();
        // The returned count comes from this update alone; the log insert below runs whatever the
        // count is.
        int result = jdbcTemplate.update("UPDATE cb_user SET last_login_date = NOW() WHERE cb_user_key = ?", userKey);
        jdbcTemplate.update("INSERT INTO login_log (cb_user_key, login_type, login_ip) VALUES (?, ?, ?)",
                userKey, loginType.name(), request.getRemoteAddr());
        return result;
    }

}
