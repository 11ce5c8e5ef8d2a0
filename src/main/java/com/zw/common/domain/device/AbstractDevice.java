/*
 * Per-connection device state: identity, bound monitor, flags, the Netty channel used to reach the
 * device, and a rolling serial for outgoing messages.
 */
package com.zw.common.domain.device;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.channel.Channel;
import lombok.Data;

@Data
public class AbstractDevice {
    /**
     * Excluded from fastjson output, so serializing a device never tries to write the channel.
     */
    @JSONField(serialize = false)
    private Channel channel;
    private String deviceId;
    private String deviceType;
    private String identification;
    private String monitorId;
    private String monitorName;
    private Integer monitorType;
    private Integer plateColor;
    private String deviceNumber;
    private String simcardNumber;
    private int msgSn;
    private Integer version;
    private boolean auth;
    private boolean checkYuTong;

    // 每次取值加1: 平台下发流水号,0..65535循环
    public synchronized int getMsgSn() {
        // The first call returns 1; a call made when the value is 65535 returns 0. The method is
        // synchronized so concurrent senders never get the same number, but the Lombok setter is
        // not synchronized.
        msgSn = (msgSn + 1) & 0xFFFF;
        return msgSn;
    }

    /**
     * Needs a channel to be set first; platform vehicles get the platform's channel here.
     */
    public void writeAndFlush(Object msg) {
        channel.writeAndFlush(msg);
    }
}
