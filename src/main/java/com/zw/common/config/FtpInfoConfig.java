/*
 * Binds ftp.host, ftp.port and ftp.path from configuration into a Spring bean, with accessors
 * generated by Lombok.
 */
package com.zw.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "ftp")
public class FtpInfoConfig {
    private String host;
    private Integer port;
    private String path;
}
