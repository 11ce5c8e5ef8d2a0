/*
 * On startup, binds a UDP socket on bsj.port with a single-thread event loop and one
 * BsjServerHandler serving every datagram. A failed bind is logged and does not stop the
 * application.
 */
package com.zw.protocol.server.start;

import com.zw.handle.bsj.BsjHandler;
import com.zw.protocol.bsj.coder.factory.BsjServerHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

// 博实结UDP网络环境启动
@Component
@Order(6)
public class BsjServerStart implements ApplicationRunner {

    private Logger log = LoggerFactory.getLogger(BsjServerStart.class);

    @Autowired
    private BsjHandler bsjHandler;

    @Value("${bsj.port}")
    private Integer port;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        try {
            // sync waits for the bind to finish, so an occupied port shows up as the exception
            // logged below.
            new Bootstrap().group(new NioEventLoopGroup(1))
                    .channel(NioDatagramChannel.class)
                    .handler(new BsjServerHandler(bsjHandler))
                    .bind(port).sync();
            log.info("UDP服务启动成功,端口：{}", port);
        } catch (Exception e) {
            log.error("博实结服务器启动失败", e);
        }
    }
}
