/*
 * Dispatches main-link messages from lower-level 809 platforms by message ID. Login, logout and
 * keep-alive get immediate replies. Vehicle dynamic-information frames go to UpExgMsgHandler only
 * when ServiceT809Manager has a logged-in platform for this channel. Unknown IDs are only logged.
 */
package com.zw.handle.t809;

import com.alibaba.fastjson.JSONObject;
import com.zw.cache.ServiceT809Manager;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.Recv809ProtTypeEnum;
import com.zw.handle.t809.upmsg.UpExgMsgHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 809下级平台主链路消息处理
@Component
public class T809ServerMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(T809ServerMessageHandler.class);

    @Autowired
    private ServiceT809Manager serviceT809Manager;

    @Autowired
    private UpExgMsgHandler upExgMsgHandler;

    @Autowired
    private MsgUtil msgUtil;

    public void handle(Channel channel, T809Message msg, Recv809ProtTypeEnum protType) {
        T809MsgHead head = msg.getMsgHead();
        int centerId = head.getMsgGNSSCenterID();
        String logHead = protType.getName() + "-" + centerId;
        switch (head.getMsgID()) {
            case 0x1001: //主链路登录
                JSONObject login = (JSONObject) msg.getMsgBody();
                // Result 0 means success and earns a random verify code, which can be any int,
                // including negatives. A failure gets code 0, and the channel closes once that
                // reply has been written.
                int result = serviceT809Manager.login(centerId, login.getLongValue("userId"), login.getString("password"), channel);
                JSONObject rsp = new JSONObject();
                rsp.put("result", result);
                rsp.put("verifyCode", result == 0 ? ThreadLocalRandom.current().nextInt() : 0);
                log.info("{}->平台登录:{},结果:{}", logHead, login.getLongValue("userId"), result);
                ChannelFuture future = channel.writeAndFlush(msgUtil.getT809Message(0x1002, centerId, rsp));
                if (result != 0) {
                    future.addListener(ChannelFutureListener.CLOSE);
                }
                break;
            case 0x1003: //主链路注销
                log.info("{}->平台注销", logHead);
                // The link is removed before replying, so later 0x1200 frames on this channel are
                // discarded, although the channel itself stays open.
                serviceT809Manager.removeLink(channel);
                channel.writeAndFlush(msgUtil.getT809Message(0x1004, centerId, null));
                break;
            case 0x1005: //主链路连接保持
                channel.writeAndFlush(msgUtil.getT809Message(0x1006, centerId, null));
                break;
            case 0x1200: //主链路车辆动态信息交换
                // The login is looked up by channel, not by the center ID in the header.
                T809PlatformParam platform = serviceT809Manager.getPlatform(channel);
                if (Objects.isNull(platform)) {
                    log.info("{}->平台未登录，丢弃车辆动态信息", logHead);
                    return;
                }
                upExgMsgHandler.handler(msg, platform, logHead, protType, channel);
                break;
            default:
                log.info("{}->未处理的消息:0x{}", logHead, Integer.toHexString(head.getMsgID()));
                break;
        }
    }
}
