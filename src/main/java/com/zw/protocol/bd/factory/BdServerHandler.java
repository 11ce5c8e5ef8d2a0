/*
 * A Netty handler for decoded BdMessage sentences. It registers the channel with DeviceManager
 * when the connection opens and removes it when the connection closes. Each message goes to
 * BdMsgHandler, and the connection is closed on a reader idle timeout or an exception.
 * setDeviceManager must be called before the channel becomes active, because both lifecycle
 * callbacks use the field without a null check.
 */
package com.zw.protocol.bd.factory;

import com.zw.common.domain.bd.BdMessage;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.bdtd.BdMsgHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BdServerHandler extends SimpleChannelInboundHandler<BdMessage> {
    private Logger log = LoggerFactory.getLogger(BdServerHandler.class);
    private static final String TITLE = "北斗";
    private BdMsgHandler handler;
    private DeviceManager deviceManager;

    public BdServerHandler(BdMsgHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns this so that construction and injection can be chained.
     */
    public BdServerHandler setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        return this;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        deviceManager.channelActive(TITLE, ctx.channel());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, BdMessage msg) {
        try {
            // Business exceptions are logged and swallowed, so one bad sentence does not close the
            // connection.
            handler.handle(ctx, msg);
        } catch (Exception ex) {
            log.error("北斗业务处理异常:{}", ex.getMessage(), ex);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        deviceManager.removeByChannel(TITLE, ctx.channel());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only a reader idle event closes the channel, and that event needs an IdleStateHandler
        // earlier in the pipeline. Other user events are not forwarded to later handlers.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            log.debug("[北斗-{}]读空闲超时，关闭连接", ctx.channel().remoteAddress());
            ctx.channel().close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ConstantUtil.linkErrorColse(TITLE, ctx.channel().toString(), cause);
        // Closing the channel leads to channelInactive, which removes the device binding.
        ctx.channel().close();
    }
}
