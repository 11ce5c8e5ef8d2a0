/*
 * Netty inbound handler for web-side connections. Each non-null inbound object is cast to Message
 * and passed to WebServerHandler; errors there are logged and the channel stays open. A pipeline
 * exception is reported through ConstantUtil and then closes the channel, and a writer-idle event
 * also closes it. On disconnect, if RegisterManager.checkLinkIp returns true the channel is closed
 * and nothing else happens; otherwise the channel is recorded with RegisterManager and the
 * WebClientManager entry keyed by the remote address string is removed.
 */
package com.zw.protocol.web.server;

import com.zw.common.domain.message.Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.handle.web.WebServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(WebHandler.class);
    private WebServerHandler handler;
    private RegisterManager registerManager;

    public WebHandler(WebServerHandler handler,RegisterManager registerManager) {
        this.handler = handler;
        this.registerManager = registerManager;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            if (Objects.nonNull(msg)) {
                Message message = (Message) msg;
                // An object that is not a Message throws ClassCastException here, which the catch
                // below logs without closing the channel.
                handler.handle(ctx, message);
            }
        } catch (Exception ex) {
            LOG.error("handle web message error:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 异常处理
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause)
            throws Exception {
    	ConstantUtil.linkErrorColse("协议项目(WEB)", context.channel().toString(), cause);
        context.close();
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    	//链路连接检测
		if(registerManager.checkLinkIp(ctx.channel())) {
			ctx.channel().close();
			return ;
		}
		registerManager.accessChannel(ctx.channel(), "协议项目(WEB)");
		//移除掉web对应的客户端
		WebClientManager.removeClient(ctx.channel().remoteAddress().toString());
	} 

    /**
	 * 当远程主机在一定时间内无数据交换时<br/>
	 * 会触发用户事件<br/>
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if(evt instanceof IdleStateEvent){
			IdleStateEvent e=(IdleStateEvent)evt;
			// Only WRITER_IDLE closes the channel; reader-idle and all-idle events are ignored.
			if(e.state()== IdleState.WRITER_IDLE){
				ctx.channel().close();
				if(LOG.isDebugEnabled()){
					LOG.debug(ctx.channel().remoteAddress()+"---No data was sent for a while.write time out... ...");
				}
			}
    	}
	}

}
