/*
 * Starts the TCP server for web-side connections when the application runs, at runner order 10,
 * after the server started at order 4. Each accepted channel splits length-prefixed frames,
 * decodes them with WebDecoder, checks read idleness and hands messages to WebHandler with the
 * shared WebServerHandler and RegisterManager beans. Replies pass back through WebEncoder. The
 * port, socket buffer sizes and idle time come from the web.* properties.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.common.protocol.web.WebDecoder;
import com.zw.common.protocol.web.WebEncoder;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebServerHandler;
import com.zw.protocol.web.server.WebHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 功能描述:web服务器启动
 *
 */
@Component
@Order(10)
public class WebServerStart implements ApplicationRunner {

    private Logger log = LoggerFactory.getLogger(WebServerStart.class);

    @Autowired
    private WebServerHandler webServerHandler;

    @Autowired
    private RegisterManager registerManager;

    //端口号
    @Value("${web.port}")
    private Integer port;

    //socket发送缓冲区大小
    @Value("${web.soSndbuf}")
    private Integer soSndbuf;

    //socket接收缓冲区大小
    @Value("${web.soRcvbuf}")
    private Integer soRcvbuf;

    //心跳时间
    @Value("${web.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        //组装一个pipeline
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>(){
                @Override
                public void initChannel(SocketChannel channel) throws Exception {
                    channel.pipeline()
                            .addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE,0,4,0,4))
                            .addLast(new WebDecoder(Integer.MAX_VALUE)) //解码
                            .addLast(new WebEncoder()) //编码
                            // 读空闲检测，将IdleStateHandler 添加到 ChannelPipeline 中
                            .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))
                            .addLast(new WebHandler(webServerHandler,registerManager)); //业务处理
                }
            };
        // A startup failure is only logged, so the exception does not propagate out of run.
        try {
            TCPServerExecutor server = new TCPServerExecutor();
            server.start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("服务器启动失败", e);
        }
    }
}
