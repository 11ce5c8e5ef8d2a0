/*
 * Sends the 808 general reply (0x8001) for a received message. The body echoes the request's
 * serial and id together with a result code. The head reuses the request's mobile and device type.
 */
package com.zw.common.utils;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.DeviceGeAck;

import io.netty.channel.Channel;

public class T808Util {

    public static void commonAck(Channel channel, T808MsgHead head, int result) {
        DeviceGeAck ack = new DeviceGeAck();
        ack.setMsgSNACK(head.getMsgSN());
        ack.setAnswerIDACK(head.getMsgID());
        ack.setResult(result);
        T808MsgHead ackHead = new T808MsgHead();
        ackHead.setMsgID(0x8001);
        // The reply's own serial is always 0.
        ackHead.setMsgSN(0);
        ackHead.setMobile(head.getMobile());
        ackHead.setDeviceType(head.getDeviceType());
        T808Message message = new T808Message();
        message.setMsgHead(ackHead);
        message.setMsgBody(ack);
        channel.writeAndFlush(message);
    }
}
