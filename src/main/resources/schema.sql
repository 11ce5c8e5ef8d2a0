CREATE TABLE IF NOT EXISTS monitor_binding (
    identification VARCHAR(64) NOT NULL,
    device_type VARCHAR(8) NOT NULL,
    device_id VARCHAR(64) NOT NULL,
    device_number VARCHAR(64),
    simcard_number VARCHAR(32),
    monitor_id VARCHAR(64) NOT NULL,
    monitor_name VARCHAR(64),
    monitor_type INT DEFAULT 0,
    plate_color INT,
    PRIMARY KEY (identification, device_type)
);

CREATE TABLE IF NOT EXISTS third_platform (
    id VARCHAR(64) PRIMARY KEY,
    platform_name VARCHAR(64),
    platform_ip VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS third_platform_vehicle (
    platform_id VARCHAR(64) NOT NULL,
    simcard_number VARCHAR(32) NOT NULL,
    PRIMARY KEY (platform_id, simcard_number)
);

CREATE TABLE IF NOT EXISTS access_platform (
    id VARCHAR(64) PRIMARY KEY,
    ip VARCHAR(64) NOT NULL,
    status INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS t809_setting (
    id VARCHAR(64) PRIMARY KEY,
    platform_name VARCHAR(64),
    center_id BIGINT,
    user_id BIGINT,
    password VARCHAR(8),
    protocol_type INT,
    server_status INT DEFAULT 0,
    invalid_filtering INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t809_plat_vehicle (
    setting_id VARCHAR(64) NOT NULL,
    simcard_number VARCHAR(32) NOT NULL,
    PRIMARY KEY (setting_id, simcard_number)
);
