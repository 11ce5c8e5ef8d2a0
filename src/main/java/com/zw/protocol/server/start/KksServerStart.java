/*
 * Starts two TCP servers for KKS terminals: kks.port with protocol type 6 and kks.ev25Port with
 * type 9, both through the same start method. Each connection gets a KksDecoder for its port's
 * type, a reader idle handler and the shared kksMsgHandler bean. The buffer sizes and idle timeout
 * are common to both ports.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.handle.DeviceManager;
import com.zw.handle.kks.KksMsgHandler;
import com.zw.protocol.kks.coder.factory.KksDecoder;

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

// 康凯斯网络环境启动: 有线(类型6)与EV25(类型9)各一个端口
@Component
@Order(5)
public class KksServerStart implements ApplicationRunner {

    private Logger log = LoggerFactory.getLogger(KksServerStart.class);

    @Autowired
    private KksMsgHandler kksMsgHandler;

    @Autowired
    private DeviceManager deviceManager;

    @Value("${kks.port}")
    private Integer port;

    @Value("${kks.ev25Port}")
    private Integer ev25Port;

    @Value("${kks.soSndbuf}")
    private Integer soSndbuf;

    @Value("${kks.soRcvbuf}")
    private Integer soRcvbuf;

    @Value("${kks.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        // If starting the first port throws, the error is logged and the second port is still
        // attempted.
        start(port, 6);
        start(ev25Port, 9);
    }

    private void start(Integer kksPort, Integer protocolType) {
        // The anonymous initializer captures kksPort and protocolType, so each server's
        // connections get their own port's type.
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // Adding the single kksMsgHandler instance to every pipeline requires Netty's
                // @Sharable on its class.
                channel.pipeline()
                        .addLast(new KksDecoder(deviceManager, protocolType, true)) //分帧、校验、解码
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))
                        .addLast(kksMsgHandler); //业务处理
            }
        };
        try {
            new TCPServerExecutor().start(kksPort, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("康凯斯服务器启动失败,端口:{}", kksPort, e);
        }
    }
}
