/*
 * Binds three boolean switches under the system prefix. Any key absent from configuration leaves
 * its switch false.
 */
package com.zw.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "system")
public class SystemConfig {
    private boolean multiConnctionEnable;
    private boolean noticStatusEnable;
    private boolean yuTongEnable;
}
