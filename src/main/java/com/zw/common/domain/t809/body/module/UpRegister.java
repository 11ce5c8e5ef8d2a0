/*
 * Holds five terminal registration strings.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class UpRegister {
    private String platformId;
    private String producerId;
    private String terminalModelType;
    private String terminalId;
    private String terminalSimcode;

    /**
     * True when any of the five strings is null, empty or whitespace, such as a blank
     * terminalSimcode; with all five filled it returns false.
     */
    public boolean checkT809Relay() {
        return StringUtils.isAnyBlank(platformId, producerId, terminalModelType, terminalId, terminalSimcode);
    }
}
