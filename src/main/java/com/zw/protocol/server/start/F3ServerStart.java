/*
 * Starts a TCP server for F3 terminals using the 2013 JT/T 808 coders with the OLD_F3_2013
 * protocol type. Each connection gets a decoder, an encoder, a reader idle handler and an
 * F3MsgHandler. Decoded T808Message objects go to F3MessageHandler, and every other handler
 * callback is inherited from T808MsgHandler. The port comes from f3.port, while the socket buffers
 * and the idle timeout reuse the jtt808 and t808 settings.
 */
package com.zw.protocol.server.start;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.executor.TCPServerExecutor;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.f3.F3MessageHandler;
import com.zw.handle.t808.SubPackageDataManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.protocol.t808.coder.factory.T808Decoder13;
import com.zw.protocol.t808.coder.factory.T808Encoder13;
import com.zw.protocol.t808.coder.factory.T808MsgHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

// F3超长待机终端网络环境启动
@Component
@Order(7)
public class F3ServerStart implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(F3ServerStart.class);

    /**
     * One protocol type is passed to the decoder, the encoder and the message handler, so all
     * three agree on the format.
     */
    private static final JttProtocolTypeEnum PROTOCOL_TYPE = JttProtocolTypeEnum.OLD_F3_2013;

    @Autowired
    private F3MessageHandler f3MessageHandler;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private T808ForwardedClientManager t808ForwardedClientManager;

    @Autowired
    private SubPackageDataManager subPackageDataManager;

    @Value("${f3.port}")
    private Integer port;

    @Value("${jtt808.soSndbuf}")
    private Integer soSndbuf;

    @Value("${jtt808.soRcvbuf}")
    private Integer soRcvbuf;

    @Value("${t808.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // The initializer runs for each accepted connection, so each connection gets new
                // coder and handler instances. The idle handler raises READER_IDLE after
                // readerIdleTimeSeconds without input, and the zeros disable the writer and
                // all-idle checks.
                channel.pipeline()
                        .addLast(new T808Decoder13(registerManager, PROTOCOL_TYPE).setSubPackageDataManager(subPackageDataManager).setT808ForwardedClientManager(t808ForwardedClientManager)) //解码
                        .addLast(new T808Encoder13(PROTOCOL_TYPE, deviceManager, false)) //编码
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))
                        .addLast(new F3MsgHandler()); //业务处理
            }
        };
        try {
            // A start failure is logged, so the application keeps running without this port.
            new TCPServerExecutor().start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("F3超待服务器启动失败", e);
        }
    }

    /**
     * An inner class, so it reads the outer instance's injected deviceManager and
     * f3MessageHandler.
     */
    private class F3MsgHandler extends T808MsgHandler {

        F3MsgHandler() {
            // Passes null as the first argument to the parent. The fields are already injected
            // when run() builds handlers.
            super(null, deviceManager, PROTOCOL_TYPE.getName());
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // The cast assumes the decoder only emits T808Message; anything else throws
                // ClassCastException, which is caught and logged below.
                f3MessageHandler.handle(ctx, (T808Message) msg);
            } catch (Exception e) {
                log.error("[{}]F3超待消息处理异常:{}", ctx.channel().remoteAddress(), e.getMessage(), e);
            }
        }
    }
}
