/*
 * Netty inbound handler for one 809 link of the protocol type passed to setHandler. Decoded
 * T809Message objects go, with the channel and that type, to T809ServerMessageHandler. When the
 * channel becomes active it is registered with DeviceManager under the type's name. setHandler
 * must run before the channel is active, because every callback uses the injected fields. When the
 * link goes inactive it is removed from both ServiceT809Manager and DeviceManager. Read timeouts
 * and exceptions only close the channel, which makes Netty call channelInactive and so reach the
 * same cleanup.
 */
package com.zw.protocol.t809.coder.factory;

import com.zw.cache.ServiceT809Manager;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.utils.Recv809ProtTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.t809.T809ServerMessageHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 809下级平台链路处理
public class T809ServerHandler extends SimpleChannelInboundHandler<T809Message> {
    private static final Logger log = LoggerFactory.getLogger(T809ServerHandler.class);

    private T809ServerMessageHandler messageHandler;

    private ServiceT809Manager serviceT809Manager;

    private DeviceManager deviceManager;

    private Recv809ProtTypeEnum protType;

    /**
     * Returns this so the handler can be created and configured in a single expression while the
     * pipeline is built.
     */
    public T809ServerHandler setHandler(T809ServerMessageHandler messageHandler, ServiceT809Manager serviceT809Manager,
            DeviceManager deviceManager, Recv809ProtTypeEnum protType) {
        this.messageHandler = messageHandler;
        this.serviceT809Manager = serviceT809Manager;
        this.deviceManager = deviceManager;
        this.protType = protType;
        return this;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        deviceManager.channelActive(protType.getName(), ctx.channel());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, T809Message msg) {
        messageHandler.handle(ctx.channel(), msg, protType);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        serviceT809Manager.removeLink(ctx.channel());
        deviceManager.removeByChannel(protType.getName(), ctx.channel());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only reader-idle events close the link. Writer-idle and all-idle events, and any other
        // user event, are ignored and not passed further down the pipeline.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            log.info("{}-链路{}读超时，关闭", protType.getName(), ctx.channel().remoteAddress());
            ctx.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("{}-链路{}异常:{}", protType.getName(), ctx.channel().remoteAddress(), cause.getMessage(), cause);
        ctx.close();
    }
}
