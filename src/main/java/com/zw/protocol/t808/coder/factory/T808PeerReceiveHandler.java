/*
 * Handles a connection from another platform that forwards JT/T808 data to this server. On
 * activation, an unrecognised peer address is closed at once, with a warning logged at most once
 * per 30 seconds per IP. A recognised one is registered with T808ReceiveManager only when
 * deviceManager accepts the channel. Decoded messages go to T808PeerServerHandler. Read idleness
 * and errors close the channel, and inactivity undoes both registrations.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.t808.T808PeerServerHandler;
import com.zw.handle.t808.T808ReceiveManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JT/T808平台数据第三方数据接收处理器
 *
 */
public class T808PeerReceiveHandler extends ChannelInboundHandlerAdapter {
    private static Logger logger = LoggerFactory.getLogger(T808PeerReceiveHandler.class);
    private T808PeerServerHandler handler;
    private DeviceManager deviceManager;
    /**
     * Static and shared by every instance: the second of the last logged refusal, keyed by IP.
     */
    private static Map<String, Long> LAST_REFUSE_TIME = new ConcurrentHashMap<>();

    public T808PeerReceiveHandler(T808PeerServerHandler handler, DeviceManager deviceManager) {
        this.handler = handler;
        this.deviceManager = deviceManager;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        if (!T808ReceiveManager.checkPeerPlatform(ctx.channel())) {
            String linkIp = MsgUtil.getIpByChannel(ctx.channel());
            long nowTime = DateTimeUtil.getNowSecondTimestamp();
            long lastTime = LAST_REFUSE_TIME.getOrDefault(linkIp, nowTime);
            // A first refusal finds no entry and gets nowTime back, so it logs. After that, only
            // refusals more than 30 seconds later log. Another in the very same second also
            // matches and logs. For example, logged at 100: 120 is skipped, 131 logs.
            if (nowTime == lastTime || (nowTime - lastTime) > 30) {
                LAST_REFUSE_TIME.put(linkIp, nowTime);
                logger.warn("接收T808转发数据IP非法；拒绝接入:{},自动关闭链接:{}", linkIp, ctx.channel().remoteAddress().toString());
            }
            // Refused connections are always closed, whether or not the warning was logged.
            ctx.channel().close();
        } else if (this.deviceManager.channelActive("JT/T808第三方接入", ctx.channel())) {
            //新增为有效数据源、增加识别标识
            T808ReceiveManager.addPeerPlatform(ctx.channel());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
        ConstantUtil.linkErrorColse("JT/T808第三方接入", context.channel().toString(), cause);
        context.channel().close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Null reads are ignored. Anything not a T808Message throws here, which Netty passes to
        // exceptionCaught, which closes the channel.
        if (Objects.nonNull(msg)) {
            T808Message message = (T808Message) msg;
            handler.handle(ctx, message);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Runs for refused connections too, so removal must tolerate a channel that was never
        // added.
        T808ReceiveManager.removePeerPlatform(ctx.channel());// 移除第三方接入id
        this.deviceManager.removeByChannel("第三方接入", ctx.channel());
        // Passed on so later handlers still see the close. The other overrides do not propagate
        // their events.
        ctx.fireChannelInactive();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only reader idleness from an IdleStateHandler earlier in the pipeline closes the
            // channel. Writer and all-idle events are ignored.
            if (e.state() == IdleState.READER_IDLE) {
                ctx.channel().close();
                if (logger.isDebugEnabled()) {
                    logger.debug(ctx.channel().remoteAddress() + "---No data was sent for a while.read time out... ...");
                }
            }
        }
    }
}
