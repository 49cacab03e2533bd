CREATE TABLE IF NOT EXISTS cb_user (
    cb_user_key BIGINT AUTO_INCREMENT PRIMARY KEY,
    post_auth VARCHAR(20) NOT NULL,
    post_service_status_code VARCHAR(20) NOT NULL,
    require_agree_terms_yn CHAR(1) NOT NULL DEFAULT 'N',
    password_reset_yn CHAR(1) NOT NULL DEFAULT 'N',
    is_manager_password_reset CHAR(1) NOT NULL DEFAULT 'N',
    require_password_change_yn CHAR(1) NOT NULL DEFAULT 'N',
    is_same_region CHAR(1) NOT NULL DEFAULT 'Y',
    last_login_date DATETIME
);

CREATE TABLE IF NOT EXISTS auto_login_token (
    uuid VARCHAR(64) PRIMARY KEY,
    cb_user_key BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS login_log (
    login_log_key BIGINT AUTO_INCREMENT PRIMARY KEY,
    cb_user_key BIGINT NOT NULL,
    login_type VARCHAR(20) NOT NULL,
    login_ip VARCHAR(45),
    login_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);
