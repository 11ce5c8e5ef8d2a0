/*
 * Processes inbound 809 vehicle dynamic-information messages whose body is a MainVehicleInfo,
 * dispatching on its sub-type. Each message is first logged as a per-sub-type summary; packets
 * flagged invalid then stop. The rest resolve the registered monitor from the platform cache by
 * plate number and color and record it online against the receiving channel. Registration,
 * real-time and reissued positions, and sub-types 0x1207 to 0x1209 are then handled: positions are
 * rebuilt as 808 position messages and pushed to the web layer, while acknowledgements go back to
 * the branch platform as 0x9200 messages through downExgCommonAck.
 */
package com.zw.handle.t809.upmsg;

import com.alibaba.fastjson.JSON;
import com.zw.cache.PlatFormCache;
import com.zw.cache.ServiceT809Manager;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.LocationT809Info;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.Recv809ProtTypeEnum;
import com.zw.component.RedisCacheUtil;
import com.zw.component.T809VerificationData;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.pcommon.PublicVariable;
import com.zw.protocol.t809.T809Manager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 809过来的定位包
 */
@Component
public class UpExgMsgHandler {

    private static Logger logger = LoggerFactory.getLogger(UpExgMsgHandler.class);

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private RedisCacheUtil redisCacheUtil;

    @Autowired
    private T809VerificationData t809VerificationData;

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private ServiceT809Manager serviceT809Manager;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private WebClientManager webClientManager;


    /**
     * Entry point for one decoded message; platformInfo supplies the center id used as the access
     * code in every reply, and channel is the link the message came in on.
     */
    public void handler(T809Message t809Message, T809PlatformParam platformInfo, final String logHead, Recv809ProtTypeEnum protType, Channel channel) {
        MainVehicleInfo mainVehicleInfo = (MainVehicleInfo) t809Message.getMsgBody();
        // Sub-type rendered as four upper-case hex digits for logging, so 0x1202 prints "0x1202"
        // and 9 prints "0x0009".
        final String dataType = String.format("0x%04X", mainVehicleInfo.getDataType());
        final String msgIdStr = String.format("0x%04X", t809Message.getMsgHead().getMsgID());
        switch (mainVehicleInfo.getDataType()) {
            case 0x1202://实时定位
                LocationT809Info locationT809Info = (LocationT809Info) mainVehicleInfo.getData();
                // Pipe-separated summary of plate, color, longitude, latitude, status and time;
                // when the body or its GPS block is missing the line ends after "color|".
                StringBuilder loaction = new StringBuilder();
                loaction.append(mainVehicleInfo.getVehicleNo()).append("|");
                loaction.append(mainVehicleInfo.getVehicleColor()).append("|");
                if (Objects.nonNull(locationT809Info) && Objects.nonNull(locationT809Info.getGpsInfo())) {
                    loaction.append(locationT809Info.getGpsInfo().getLongitude()).append("|");
                    loaction.append(locationT809Info.getGpsInfo().getLatitude()).append("|");
                    loaction.append(locationT809Info.getGpsInfo().getStatus()).append("|");
                    loaction.append(locationT809Info.getGpsInfo().getTime());
                }
                logger.info("{}->{};message:{}", logHead, dataType, loaction.toString());
                break;
            case 0x1203://补发
                ReGpsInfo reGpsInfo = (ReGpsInfo) mainVehicleInfo.getData();
                StringBuilder reLoaction = new StringBuilder();
                reLoaction.append(mainVehicleInfo.getVehicleNo()).append("|");
                reLoaction.append(mainVehicleInfo.getVehicleColor()).append("|");
                // A reissue is summarised by its point count only, not by each point.
                if (Objects.nonNull(reGpsInfo)) {
                    reLoaction.append(reGpsInfo.getGnssCnt());
                }
                logger.info("{}->{};message:{}", logHead, dataType, reLoaction.toString());
                break;
            default://其他类型输出整个消息体
                // Sub-types without a custom summary are logged as the whole body serialised to
                // JSON.
                logger.info("{}->{};message:{}", logHead, dataType, JSON.toJSONString(mainVehicleInfo));
                break;
        }
        // Runs after the summary log, so invalid packets are still recorded at info level before
        // being dropped here.
        if (mainVehicleInfo.isInvalid()) {//忽略无效包
            logger.debug("\u65e0\u6548\u6570\u636e\uff1a{}\uff0c\u5b50\u4e1a\u52a1\u7f16\u53f7:{}", msgIdStr, dataType);
            return;
        }
        try {
            final int centerId = platformInfo.getCenterId();
            final String vehicleNo = mainVehicleInfo.getVehicleNo();
            final Integer vehicleColor = mainVehicleInfo.getVehicleColor();
            final int msgSn = t809Message.getMsgHead().getMsgSN();
            // The lookup yields null when no registered monitor matches the plate and color. That
            // null is still passed to addOnlineMonitorInfo, and the cases below test for it
            // separately.
            final MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(PlatFormCache.getMonitorOnilne(vehicleNo, vehicleColor), protType.getType());
            serviceT809Manager.addOnlineMonitorInfo(monitorInfo, channel);
            // Sub-types 0x1205, 0x1206 and 0x1208 continue without a body; any other sub-type with
            // a null body ends here with no reply. 0x1205 and 0x1206 have no branch in the next
            // switch, so they stop after the online update.
            switch (mainVehicleInfo.getDataType()) {
                case 0x1205:
                case 0x1206:
                case 0x1208:
                    break;
                default:
                    if (Objects.isNull(mainVehicleInfo.getData())) {
                        return;
                    }
                    break;
            }
            switch (mainVehicleInfo.getDataType()) {
                case 0x1201://注册
                    // A body of another class than UpRegister throws ClassCastException, which
                    // lands in the catch below and sends no reply.
                    UpRegister upRegister = (UpRegister) mainVehicleInfo.getData();
                    if (upRegister.checkT809Relay()) {//如果检查到注册包里面有异常包，则返回中继异常，不视为注册成功
                        // Result 3 answers a registration whose data failed the relay check; the
                        // monitor is not registered and no heartbeat is written.
                        downExgRegisterAck(3, msgSn, centerId);
                        logger.info("{}\u4e0a\u4f20\u76d1\u63a7\u5bf9\u8c61\uff1a{}({})\u6ce8\u518c\u6307\u4ee4\uff1b\u6ce8\u518c\u6570\u636e\u6709\u7f3a\u5931\uff0c\u672a\u5b8c\u6210\u6ce8\u518c", centerId, vehicleNo, vehicleColor);
                        return;
                    }
                    // Only a registered monitor gets the result 0 reply; an unknown one gets none.
                    if (Objects.nonNull(monitorInfo)) {
                        downExgRegisterAck(0, msgSn, centerId);
                        logger.info("{}\u4f20\u76d1\u63a7\u5bf9\u8c61\uff1a{}({})\u6ce8\u518c\u6307\u4ee4\uff1b\u5b8c\u6210\u6ce8\u518c", centerId, vehicleNo, vehicleColor);
                        //下发注册后，需要心跳接入
                        redisCacheUtil.updateHeartNoLocate(monitorInfo, monitorInfo.getDeviceType());
                    }
                    break;
                case 0x1202://实时定位
                    // Position data for an unknown vehicle is only logged; nothing is forwarded
                    // and no ack is sent.
                    if (Objects.isNull(monitorInfo)) {
                        logger.info("{}-\u76d1\u63a7\u5bf9\u8c61:{}|{}\u4e0a\u4f20\u8f66\u8f86\u52a8\u6001\u4fe1\u606f\u76f8\u5173({})\u6d88\u606f\u5f02\u5e38\uff0c\u672a\u627e\u5230\u76f8\u5173\u76d1\u63a7\u5bf9\u8c61\u4fe1\u606f\uff0c\u8bf7\u6838\u67e5", centerId, vehicleNo, vehicleColor, dataType);
                        return;
                    }
                    LocationT809Info gpsInfo = (LocationT809Info) mainVehicleInfo.getData();
                    // The inner GPS block may be null; locationToFlinkMessage drops that case
                    // itself.
                    locationToFlinkMessage(msgSn, gpsInfo.getGpsInfo(), monitorInfo);
                    break;
                case 0x1203://补发
                    if (Objects.isNull(monitorInfo)) {
                        logger.info("{}-\u76d1\u63a7\u5bf9\u8c61:{}|{}\u4e0a\u4f20\u8f66\u8f86\u52a8\u6001\u4fe1\u606f\u76f8\u5173({})\u6d88\u606f\u5f02\u5e38\uff0c\u672a\u627e\u5230\u76f8\u5173\u76d1\u63a7\u5bf9\u8c61\u4fe1\u606f\uff0c\u8bf7\u6838\u67e5", centerId, vehicleNo, vehicleColor, dataType);
                        return;
                    }
                    ReGpsInfo reGpsInfo = (ReGpsInfo) mainVehicleInfo.getData();
                    // Each non-null point is forwarded separately with the same 809 serial number,
                    // so one reissue message can yield many 808 positions.
                    reGpsInfo.getGpsInfoList().stream().forEach(locationInfo -> {
                        if (Objects.nonNull(locationInfo)) {
                            locationToFlinkMessage(msgSn, locationInfo.getGpsInfo(), monitorInfo);
                        }
                    });
                    break;
                case 0x1207:
                    if (Objects.isNull(monitorInfo)) {
                        // Reply 0x9207 carries result 1 for an unknown vehicle and 255 for a known
                        // one.
                        downExgCommonAck(1, mainVehicleInfo.getDataType(), msgSn, centerId, 0x9207);
                        return;
                    }
                    downExgCommonAck(255, mainVehicleInfo.getDataType(), msgSn, centerId, 0x9207);
                    break;
                case 0x1208:
                    // 0x1208 is acknowledged with result 0 whatever the monitor lookup gave and
                    // even without a body, since the earlier null check skips this sub-type.
                    downExgCommonAck(0, mainVehicleInfo.getDataType(), msgSn, centerId, 0x9208);
                    break;
                case 0x1209:
                    // 0x1209 is acknowledged with result 255 whether or not a monitor was found.
                    downExgCommonAck(255, mainVehicleInfo.getDataType(), msgSn, centerId, 0x9209);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the channel handler keeps running. A failure
            // before a reply is sent means the branch gets no ack.
            logger.error("\u52a8\u6001\u4fe1\u606f\u4ea4\u4e92\u6d88\u606f\u5f02\u5e38:{}", ex.getMessage(), ex);
        }
    }


    /**
     * 终端定位包，组装定位消息
     *
     * @param msgSn   平台流水号
     * @param gpsInfo 定位包
     */
    private void locationToFlinkMessage(final int msgSn, T808GpsInfo gpsInfo, final MonitorInfo monitorInfo) {
        // Nothing is produced without both a GPS block and a resolved monitor.
        if (Objects.isNull(gpsInfo) || Objects.isNull(monitorInfo)) {
            return;
        }
        String mobile = monitorInfo.getSimcardNumber();
        //获取系统时间（设定为时间对比间隔前）
        final long sysTime = DateTimeUtil.getNowSecondTimestamp();
        //获取gps包中的时间
        long gpsTime = 0l;
        try {
            // A time string that cannot be parsed drops the point rather than storing it with a
            // bad timestamp.
            gpsTime = DateTimeUtil.getSecondTime(gpsInfo.getTime());
        } catch (Exception ex) {//日期异常，则不处理
            logger.debug("{}\u5b9a\u4f4d\u65f6\u95f4\u5f02\u5e38:{}", mobile, gpsInfo.getTime());
            return;
        }
        //判断定位包时间是否大于系统时间十分钟
        //拿当前系统时间与定位时间进行比较
        final long interval = gpsTime - sysTime;
        // Points more than 600 seconds ahead of system time are discarded; a parsed time below 1
        // is discarded too. The 700-second example above is dropped.
        if ((interval > 0 && interval > 600) || gpsTime < 1) {//10分钟不作相关处理
            return;
        }
        // A point lagging behind system time by more than the configured threshold is marked
        // reissued. For example, system time 10000 and GPS time 9000 give -interval 1000, which is
        // then compared with THAN_SYSTEM_TIME_REISSUE.
        if (gpsInfo.getReissue().intValue() != 1 && -interval > PublicVariable.THAN_SYSTEM_TIME_REISSUE.intValue()) {//是否有补发信息
            gpsInfo.setReissue(1);
        }
        // Validity is set before the next call because t809CheckProtocolType reads
        // gpsInfo.getInvalid() as one of its inputs.
        gpsInfo.setInvalid(0);
        gpsInfo.setT809PlatList(t809Manager.t809CheckProtocolType(monitorInfo.getSimcardNumber(), monitorInfo.getMonitorType(), gpsInfo.getInvalid(),
                t809VerificationData.getEffectProcolTypeSet()));
        // The 808 swift number reuses the 809 message serial, tying stored points back to the
        // inbound message.
        gpsInfo.setSwiftNumber(msgSn);
        // The location record is built first, and the storage record is then derived from it
        // together with the same GPS block.
        LocationInfo locationInfo = LocationInfoUtil.getT808Location(gpsInfo, monitorInfo);
        LocationStromInfo stromInfo = LocationInfoUtil.T808GpsInfoToStrom(locationInfo, gpsInfo);
        T808MsgHead head = new T808MsgHead();
        head.setDeviceType(monitorInfo.getDeviceType());
        head.setMsgSN(msgSn);
        head.setMobile(monitorInfo.getSimcardNumber());
        // The 809 point is repackaged as an 808 message with ID 0x0200 and goes the way of every
        // position: status, subscribed web clients and the storage topic.
        head.setMsgID(0x0200);
        webClientManager.sendLocationToWeb(serviceT809Manager.getOnlineDevice(monitorInfo), stromInfo, head);
    }


    /**
     * 809 注册回复
     */
    private void downExgRegisterAck(int status, int sourceMsgSn, int accessCode) {
        // A registration reply is a common ack whose source sub-type is fixed to 0x1201 and whose
        // reply sub-type is 0x9201.
        downExgCommonAck(status, 0x1201, sourceMsgSn, accessCode, 0x9201);
    }

    /**
     * 809 统一回复
     */
    private void downExgCommonAck(int status, int sourceDataType, int sourceMsgSn, int accessCode, int dataType) {
        // The result code (0, 1, 3 or 255 from the callers) travels in the ack body, wrapped in a
        // vehicle block naming the source sub-type, the source serial and the reply sub-type.
        BranchConnectionAck branchCommonAck = new BranchConnectionAck();
        branchCommonAck.setResult(status);
        BranchVehicleInfo branchVehicleInfo = new BranchVehicleInfo();
        branchVehicleInfo.setSourceDataType(sourceDataType);
        branchVehicleInfo.setSourceMsgSn(sourceMsgSn);
        branchVehicleInfo.setDataType(dataType);
        branchVehicleInfo.setData(branchCommonAck);
        // Every ack uses the main message ID 0x9200, with the sub-type carried inside the body.
        T809Message ackT809Message = msgUtil.getT809Message(0x9200, accessCode, branchVehicleInfo);
        // accessCode is the center id taken from the inbound platform, so the ack goes back to the
        // branch that sent the message.
        serviceT809Manager.sendToBranchByCenterId(ackT809Message, accessCode);
    }

}
