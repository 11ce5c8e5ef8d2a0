/*
 * Ties the channel lifecycle of a directly connected 808 terminal to DeviceManager under this
 * handler's protocol title. Each decoded message is passed to T808ServerHandler, and the channel
 * is closed on errors or reader idle.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.t808.T808ServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

// 808终端直连业务处理器
public class T808MsgHandler extends ChannelInboundHandlerAdapter {
    private T808ServerHandler handler;
    private DeviceManager deviceManager;
    private String protocolTitle;

    public T808MsgHandler(T808ServerHandler handler, DeviceManager deviceManager, String protocolTitle) {
        this.handler = handler;
        this.deviceManager = deviceManager;
        this.protocolTitle = protocolTitle;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        deviceManager.channelActive(protocolTitle, ctx.channel());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The message must already be a T808Message produced by an earlier decoder, otherwise the
        // cast throws ClassCastException.
        handler.handle(ctx, (T808Message) msg, protocolTitle);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        deviceManager.removeByChannel(protocolTitle, ctx.channel());
        // The channel is removed from DeviceManager before the inactive event travels further
        // along the pipeline.
        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ConstantUtil.linkErrorColse(protocolTitle, ctx.channel().toString(), cause);
        // Any exception is logged through ConstantUtil and then closes the connection.
        ctx.channel().close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only reader idle closes the channel. Other user events, including writer idle and all
        // idle, are not passed on.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            ctx.channel().close();
        }
    }
}
