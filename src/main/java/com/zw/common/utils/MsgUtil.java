/*
 * Spring bean that assembles Message envelopes, each a MsgDesc describing the source plus a data
 * payload, for 808 traffic. It also builds 809 messages and platform status messages. The two
 * getMsg overloads share one path: the id-based one fills the desc from MonitorInfo, and the T808
 * one then overrides the mobile and attaches the frame. Every caller of this bean shares one 809
 * serial counter.
 */
package com.zw.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.component.Converter;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.protocol.t809.T809Manager;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsgUtil {
    public static final int T809_STATUS_MSG_ID = 0x0F10;

    /**
     * Starts at 0, so the first 809 message gets serial 1. incrementAndGet keeps serials distinct
     * across threads until the int wraps past Integer.MAX_VALUE.
     */
    private final AtomicInteger t809MsgSn = new AtomicInteger();

    @Autowired
    private T809Manager t809Manager;

    public static String getIpByChannel(Channel channel) {
        // The channel's remote address must be an InetSocketAddress; otherwise the cast throws
        // ClassCastException.
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }

    public Message getMsg(int msgId, MonitorInfo monitorInfo) {
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(msgId);
        desc.setSysTime(Converter.toString(new Date()));
        // With a null MonitorInfo, only the message id and the system time are set.
        if (Objects.nonNull(monitorInfo)) {
            desc.setMonitorId(monitorInfo.getMonitorId());
            desc.setMonitorName(monitorInfo.getMonitorName());
            desc.setMonitorType(monitorInfo.getMonitorType());
            desc.setDeviceId(monitorInfo.getDeviceId());
            desc.setDeviceNumber(monitorInfo.getDeviceNumber());
            desc.setMobile(monitorInfo.getSimcardNumber());
        }
        Message message = new Message();
        message.setDesc(desc);
        return message;
    }

    public Message getMsg(T808Message t808Message, MonitorInfo monitorInfo) {
        Message message = getMsg(t808Message.getMsgHead().getMsgID(), monitorInfo);
        // The head's mobile replaces the SIM number copied from MonitorInfo.
        message.getDesc().setMobile(t808Message.getMsgHead().getMobile());
        message.setData(t808Message);
        return message;
    }

    public T808MsgHead getGpsMsgHead() {
        // Builds a location head with id 0x0200 and serial 0.
        return getGpsMsgHead(0);
    }

    public T808MsgHead getGpsMsgHead(Integer msgSn) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(0x0200);
        head.setMsgSN(msgSn);
        return head;
    }

    // 位置消息: desc取自位置信息中的监控对象, data为0x0200的T808Message
    public Message getZMQLocationMessage(T808MsgHead head, LocationStromInfo stromInfo) {
        T808Message t808Message = new T808Message();
        t808Message.setMsgHead(head);
        t808Message.setMsgBody(stromInfo);
        // No MonitorInfo is passed here. The monitor and device fields are copied from the
        // location info below, and the mobile comes from head.
        Message message = getMsg(t808Message, null);
        MsgDesc desc = message.getDesc();
        desc.setMonitorId(stromInfo.getMonitorId());
        desc.setMonitorName(stromInfo.getMonitorName());
        desc.setMonitorType(stromInfo.getMonitorType());
        desc.setDeviceId(stromInfo.getDeviceId());
        desc.setDeviceNumber(stromInfo.getDeviceNumber());
        return message;
    }

    public T809Message getT809Message(int msgId, Object body) {
        // Leaves the GNSS center id null.
        return getT809Message(msgId, null, body);
    }

    public T809Message getT809Message(int msgId, Integer centerId, Object body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        // Each call takes the next value of the shared counter.
        head.setMsgSN(t809MsgSn.incrementAndGet());
        head.setMsgGNSSCenterID(centerId);
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }

    public JSONObject getT809StatusMsg(String platId) {
        Message message = getMsg(T809_STATUS_MSG_ID, null);
        message.getDesc().setT809PlatId(platId);
        // The data is whatever T809Manager returns for platId.
        message.setData(t809Manager.getT809PlatformParam(platId));
        // fastjson's toJSON turns a bean into a JSONObject, hence the cast.
        return (JSONObject) JSONObject.toJSON(message);
    }
}
