/*
 * Starts one TCP server per JT/T 809 receive protocol type from JttProtocolTypeEnumUtil when the
 * application runs, at runner order 20. Each channel decodes with T809DataDecoder, encodes with
 * T809DataEncoder, checks read idleness and passes messages to a T809ServerHandler. That handler
 * is wired to the shared message handler, ServiceT809Manager and DeviceManager beans. Buffer sizes
 * and idle time come from the jtt809.* properties and are the same for every port.
 */
package com.zw.protocol.server.start;

import com.zw.cache.ServiceT809Manager;
import com.zw.common.executor.TCPServerExecutor;
import com.zw.common.utils.JttProtocolTypeEnumUtil;
import com.zw.common.utils.Recv809ProtTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.t809.T809ServerMessageHandler;
import com.zw.protocol.t809.coder.factory.T809DataDecoder;
import com.zw.protocol.t809.coder.factory.T809DataEncoder;
import com.zw.protocol.t809.coder.factory.T809ServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 809网络环境启动
 */
@Component
@Order(20)
public class T809ServerStart implements ApplicationRunner {
    private Logger log = LoggerFactory.getLogger(T809ServerStart.class);

    //socket发送缓冲区大小
    @Value("${jtt809.soSndbuf}")
    private Integer soSndbuf;

    //socket接收缓冲区大小
    @Value("${jtt809.soRcvbuf}")
    private Integer soRcvbuf;

    //心跳时间
    @Value("${jtt809.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private ServiceT809Manager serviceT809Manager;

    @Autowired
    private T809ServerMessageHandler serverMessageHandler; //业务处理类

    /**
     * 服务器启动
     * @param protocolType  协议类型
     */
    public void startRecvService(Recv809ProtTypeEnum protocolType){
        // Failures are logged with the type's name and port but not rethrown, so the forEach in
        // start goes on to the next type.
        try {
            //组装一个pipeline
            ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>(){
                @Override
                public void initChannel(SocketChannel channel) throws Exception {
                    // Decoder and encoder both get the constant 1 and the protocol type. Writes
                    // from T809ServerHandler pass back through T809DataEncoder.
                    channel.pipeline()
                            .addLast(new T809DataDecoder(1,protocolType)) //解码
                            .addLast(new T809DataEncoder(1, protocolType)) //编码
                            .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))  //心跳处理器
                            .addLast(new T809ServerHandler().setHandler(serverMessageHandler,serviceT809Manager,deviceManager,protocolType)); //业务处理
                }
            };

            TCPServerExecutor server = new TCPServerExecutor();
            server.start(protocolType.getPort(), soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("{}->服务器启动失败,端口：{}", protocolType.getName(), protocolType.getPort(), e);
        }
    }

    /**
     * 开启所有809服务
     */
    public void start() {
        Recv809ProtTypeEnum[] typeEnums = JttProtocolTypeEnumUtil.getJT809ProtocolTypes();

        // A null array starts nothing. An empty array passes this check but also starts no server.
        if (Objects.isNull(typeEnums)) {
            return;
        }

        Arrays.stream(typeEnums).forEach(type -> startRecvService(type));
    }

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        start();
    }

}
