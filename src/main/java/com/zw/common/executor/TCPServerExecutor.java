/*
 * Starts a Netty NIO TCP server on a port. One boss thread accepts connections and a default-sized
 * worker group serves them. The caller's initializer sets up each accepted channel, using the
 * given buffer sizes and with Nagle's algorithm off. start returns once the bind succeeds, and the
 * server keeps running on its event loops.
 */
package com.zw.common.executor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPServerExecutor {
    private static final Logger log = LoggerFactory.getLogger(TCPServerExecutor.class);

    public void start(Integer port, Integer soSndbuf, Integer soRcvbuf, ChannelInitializer channelInitializer) throws Exception {
        NioEventLoopGroup bossGroup = new NioEventLoopGroup(1);
        NioEventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            // At most 1024 pending connections queue. SO_REUSEADDR lets a restart bind the port
            // while old sockets wait to close. sync blocks until the bind ends and throws if it
            // failed, for example when the port is in use.
            new ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 1024)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childOption(ChannelOption.SO_SNDBUF, soSndbuf)
                    .childOption(ChannelOption.SO_RCVBUF, soRcvbuf)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(channelInitializer)
                    .bind(port).sync();
            log.info("TCP服务启动成功,端口：{}", port);
        } catch (Exception e) {
            // On a failed start both groups are shut down so their threads end, and the error is
            // then rethrown to the caller.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw e;
        }
    }
}
