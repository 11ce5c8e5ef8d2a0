/*
 * Starts one TCP server per configured JT/T 808 protocol type when the application runs, at runner
 * order 20, and then loads forwarding and peer-access settings from the database. start walks the
 * types from JttProtocolTypeEnumUtil. Types with a port below 10000 become either a third-party
 * access server or a 2011 or 2013/2019 device server; the rest are skipped. Every pipeline shares
 * the same injected managers, socket buffer sizes and reader idle time, while each channel gets
 * new decoder, encoder and handler instances.
 */
package com.zw.protocol.server.start;

import com.zw.common.domain.AccessPlatform;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.executor.TCPServerExecutor;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.JttProtocolTypeEnumUtil;
import com.zw.dao.VehicleDaoImpl;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.SubPackageDataManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.handle.t808.T808PeerServerHandler;
import com.zw.handle.t808.T808ReceiveManager;
import com.zw.handle.t808.T808ServerHandler;
import com.zw.protocol.t808.coder.factory.T808Decoder11;
import com.zw.protocol.t808.coder.factory.T808Decoder13;
import com.zw.protocol.t808.coder.factory.T808Encoder11;
import com.zw.protocol.t808.coder.factory.T808Encoder13;
import com.zw.protocol.t808.coder.factory.T808MsgHandler;
import com.zw.protocol.t808.coder.factory.T808PeerReceiveHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Arrays;
import java.util.List;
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
 * 808连接
 *
 */
@Component
@Order(20)
public class T808ServerStart implements ApplicationRunner {
    private Logger log = LoggerFactory.getLogger(T808ServerStart.class);

    @Autowired
    private VehicleDaoImpl vehicleDao;

    //socket发送缓冲区大小
    @Value("${jtt808.soSndbuf}")
    private Integer soSndbuf;

    //socket接收缓冲区大小
    @Value("${jtt808.soRcvbuf}")
    private Integer soRcvbuf;


    /**
     * Seconds without a read before IdleStateHandler raises a reader-idle event; the same value is
     * used by every 808 server started here. Its key uses the t808 prefix, while the buffer sizes
     * use jtt808.
     */
    @Value("${t808.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private DeviceManager deviceManager;

    //对端服务处理类
    @Autowired
    private T808PeerServerHandler t808PeerServerHandler;

    @Autowired
    private T808ServerHandler t808ServerHandler;

    @Autowired
    private T808ForwardedClientManager t808ForwardedClientManager;

    /**
     * The same bean is handed to every decoder this class creates, on every port.
     */
    @Autowired
    private SubPackageDataManager subPackageDataManager;

    /**
     * 启动808服务2013/2019
     */
    public void start808_2013(JttProtocolTypeEnum protocolType){
        // The initializer is built inside the try here but outside it in start808_2011. In both,
        // an exception from server.start is logged and not rethrown, so start moves on to the next
        // type.
        try {
            //组装一个pipeline
            ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>(){
                @Override
                public void initChannel(SocketChannel channel) throws Exception {
                    // Inbound data flows through the decoder, then the idle handler, then
                    // T808MsgHandler. Writes from T808MsgHandler flow back through T808Encoder13,
                    // which gets false here and true in startRecvService.
                    channel.pipeline()
                            .addLast(new T808Decoder13(registerManager,protocolType).setSubPackageDataManager(subPackageDataManager).setT808ForwardedClientManager(t808ForwardedClientManager)) //解码
                            .addLast(new T808Encoder13(protocolType,deviceManager,false)) //编码
                            .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))  //心跳处理器
                            .addLast(new T808MsgHandler(t808ServerHandler,deviceManager,protocolType.getName())); //业务处理
                }
            };
            TCPServerExecutor server = new TCPServerExecutor();
            server.start(protocolType.getPort(), soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("{}->服务器启动失败,端口：{}", protocolType.getName(), protocolType.getPort(), e);
        }
    }

    /**
     * 交通部JT/T808-2011(扩展)
     */
    public void start808_2011(JttProtocolTypeEnum protocolType){
        //组装一个pipeline
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>(){
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // Same layout as start808_2013 but with the 2011 decoder and encoder. That encoder
                // takes no flag, and the failure log omits the port.
                channel.pipeline()
                        .addLast(new T808Decoder11(registerManager,protocolType).setSubPackageDataManager(subPackageDataManager).setT808ForwardedClientManager(t808ForwardedClientManager)) //解码
                        .addLast(new T808Encoder11(protocolType,deviceManager)) //编码
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))  //心跳处理器
                        .addLast(new T808MsgHandler(t808ServerHandler,deviceManager,protocolType.getName())); //业务处理
            }
        };
        try {
            TCPServerExecutor server = new TCPServerExecutor();
            server.start(protocolType.getPort(), soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("交通部JT/T808-2011(扩展)-服务器启动失败", e);
        }
    }

    /**
     * 开启所有808服务
     */
    public void start() {
        JttProtocolTypeEnum[] typeEnums = JttProtocolTypeEnumUtil.getProtocolTypes();

        // A null array returns before startForwardedClient, so the forwarding and peer lists are
        // not loaded either. An empty array starts no server but still loads them.
        if (Objects.isNull(typeEnums)) {
            return;
        }

        Arrays.stream(typeEnums).forEach(type -> {
            // Example: port 8080, isRecv false, version 2019 goes to start808_2013. Port 10001
            // starts nothing at all. Port 8080, isRecv false, version 2015 also starts nothing.
            if(type.getPort() < 10000){
                //判断是否为第三方平台接入
                if(type.isRecv()){
                    startRecvService(type);
                }else {
                    switch (type.getVersion()) {
                        case 2011:
                            start808_2011(type);
                            break;
                        case 2013:
                        case 2019:
                            start808_2013(type);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // Runs only after every start call in the loop has returned.
        startForwardedClient();
    }

    /**
     * 开启第三方平台接入服务
     * @param protocolType
     */
    private void startRecvService(JttProtocolTypeEnum protocolType){
        //组装一个pipeline
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // The decoder is the same as in start808_2013, but here the idle handler sits
                // before the encoder. Inbound messages end at T808PeerReceiveHandler, which uses
                // the peer-server handler instead of T808MsgHandler.
                channel.pipeline()
                        .addLast(new T808Decoder13(registerManager,protocolType).setSubPackageDataManager(subPackageDataManager).setT808ForwardedClientManager(t808ForwardedClientManager)) //增加解码器
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0)) //增加心跳检测
                        .addLast(new T808Encoder13(protocolType,deviceManager,true)) //增加编码器
                        .addLast(new T808PeerReceiveHandler(t808PeerServerHandler,deviceManager)); //增加自定义处理器
            }
        };

        try {
            TCPServerExecutor server = new TCPServerExecutor();
            server.start(protocolType.getPort(), soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("{}接入-服务器启动失败", protocolType.getName(), e);
        }
    }

    /**
     * 加载转发对列表
     */
    private void startForwardedClient(){
        //加载第三方平台信息
        List<ThirdPlatForm> thirdPlatForms = vehicleDao.getThirdPlatformList();
        // A null or empty list is skipped. Otherwise each platform record is registered with the
        // forwarded-client manager.
        if(thirdPlatForms != null && !thirdPlatForms.isEmpty()){
            for (ThirdPlatForm thirdPlatForm:thirdPlatForms){
                //创建转发对象
                t808ForwardedClientManager.addThridPlatMap(thirdPlatForm);
            }
        }
        //平台接入客户端连接信息
        List<AccessPlatform> accessPlatforms = vehicleDao.getThirdReceiveList();
        if(accessPlatforms != null && !accessPlatforms.isEmpty()){
            for (AccessPlatform accessPlatform:accessPlatforms){
                //将对端ip存入列表
                T808ReceiveManager.addPeerPlatform(accessPlatform.getIp());
            }
        }
    }

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        start();
    }
}
