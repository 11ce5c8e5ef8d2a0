/*
 * Starts the TCP server for a line-delimited protocol when the application runs, at runner order
 * 4. Each accepted channel gets its own pipeline: lines are split out, decoded by BdDecoder,
 * watched for read idleness and passed to BdServerHandler with the shared BdMsgHandler and
 * DeviceManager beans. Replies written from that handler pass back through BdEncoder. The port,
 * socket buffer sizes and idle time come from the bd.* properties.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.handle.DeviceManager;
import com.zw.handle.bdtd.BdMsgHandler;
import com.zw.protocol.bd.factory.BdDecoder;
import com.zw.protocol.bd.factory.BdEncoder;
import com.zw.protocol.bd.factory.BdServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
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
 *  北斗网络环境启动
 */
@Component
@Order(4)
public class BdServerStart implements ApplicationRunner {

    private Logger log = LoggerFactory.getLogger(BdServerStart.class);

    @Autowired
    private BdMsgHandler bdMsgHandler;

    @Value("${bd.port}")
    private Integer port;

    @Value("${bd.soSndbuf}")
    private Integer soSndbuf;


    @Value("${bd.soRcvbuf}")
    private Integer soRcvbuf;

    /**
     * This many seconds without an inbound read make IdleStateHandler raise a reader-idle event.
     */
    @Value("${bd.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Autowired
    private DeviceManager deviceManager;


    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        //组装一个pipeline
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>(){
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // LineBasedFrameDecoder splits on \n or \r\n and strips the delimiter. A line
                // longer than 2048 bytes is rejected, not passed on.
                channel.pipeline()
                        .addLast(new LineBasedFrameDecoder(2048))
                        .addLast(new BdDecoder()) //解码
                        .addLast(new BdEncoder()) //编码
                        // 读空闲检测，将IdleStateHandler 添加到 ChannelPipeline 中
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))
                        .addLast(new BdServerHandler(bdMsgHandler).setDeviceManager(deviceManager)); //业务处理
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
