/*
 * Handles one decoded T808 message from a direct device connection; protocolTitle labels it in
 * logs. Ids 256 and 258 go through checkChannelRepeat, and other ids go through clickDevice, whose
 * true result ends handling. After the null-body check, the id selects a T808MessageUtil handler.
 * The register and auth handlers return a device that replaces the looked-up one, so the heartbeat
 * in the finally block uses it. The heartbeat runs for every id except 512, 513 and 1796, even
 * after an early return or a caught exception.
 */
package com.zw.handle.t808;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.SystemTimeClock;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.protocol.util.T808MessageUtil;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T808ServerHandler {

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private T808MessageUtil t808MessageUtil;

    private static final Logger logger = LoggerFactory.getLogger(T808ServerHandler.class);

    public void handle(ChannelHandlerContext ctx, T808Message msg, String protocolTitle) {
        registerManager.invalidateChannel(ctx.channel().remoteAddress().toString());
        T808MsgHead head = msg.getMsgHead();
        Integer msgId = head.getMsgID();
        OnlineDevice device = null;
        try {
            // Start time for the debug log after dispatch, which reports elapsed time for id 512
            // only.
            long time = SystemTimeClock.nowTimestamp();
            String mobile = head.getMobile();
            // Null for a device that is not yet online; checkChannelRepeat and clickDevice receive
            // it as is.
            device = deviceManager.getOnlineDeviecByIdentAndType(mobile, head.getDeviceType());
            t808MessageUtil.printLog(protocolTitle, msg, msgId, device);
            switch (msgId) {
                case 256:
                case 258:
                    // The result is ignored, so these ids always continue to the null-body check.
                    registerManager.checkChannelRepeat(protocolTitle, device, ctx.channel(), true);
                    break;
                default:
                    // Unlike in the peer handler, this four-argument overload is not followed by a
                    // registered-monitor check.
                    boolean clickResult = registerManager.clickDevice(protocolTitle, device, mobile, ctx.channel());
                    if (clickResult) {
                        return;
                    }
                    break;
            }
            // A true result ends handling before dispatch; the heartbeat in the finally block
            // still runs for ids outside its skip list.
            if (t808MessageUtil.checkNullBody(msg, device, ctx)) {
                return;
            }
            switch (msgId) {
                case 256:
                    // The returned device replaces the looked-up one, so the heartbeat below uses
                    // the freshly registered device.
                    device = t808MessageUtil.register(ctx, msg);
                    break;
                case 3:
                    // Logout always passes true here, where the peer handler passes the
                    // multi-connection setting.
                    t808MessageUtil.logout(ctx.channel(), device, msg, true);
                    break;
                case 258:
                    device = t808MessageUtil.authDevice(ctx, msg, device, true);
                    break;
                case 512:
                case 513:
                case 1796:
                    t808MessageUtil.t808LocationHandle(msg, device, ctx);
                    break;
                case 260:
                case 263:
                case 264:
                case 769:
                case 770:
                case 771:
                case 1280:
                case 1544:
                case 1792:
                case 1793:
                case 1794:
                case 1797:
                case 1798:
                case 1808:
                case 2048:
                case 2050:
                case 2053:
                case 2304:
                case 3600:
                case 3601:
                case 3602:
                case 3617:
                case 3618:
                case 4099:
                case 4101:
                case 4613:
                case 4614:
                case 4616:
                case 4623:
                case 5378:
                case 5381:
                case 5383:
                case 5384:
                    t808MessageUtil.currencyHandle(msg, device, true, ctx);
                    break;
                case 2049: {
                    t808MessageUtil.multimediaAck(device, msg, ctx.channel());
                }
                    break;
                // Id 1810 goes to messageToStorage and id 4 goes to serverTimeReq; the peer
                // handler handles neither id.
                case 1810:
                    t808MessageUtil.messageToStorage(msg, device, ctx.channel());
                    break;
                case 1:
                case 2:
                    t808MessageUtil.currencyHandle(msg, device, false, ctx);
                    break;
                case 4:
                    t808MessageUtil.serverTimeReq(ctx.channel(), device, msg);
                    break;
                default:
                    break;
            }
            if (msg.getMsgHead().getMsgID().intValue() == 512) {
                logger.debug("T808处理{}-{}位置耗时-心跳状态判定:{}", msg.getMsgHead().getMobile(), msg.getMsgHead().getMsgSN(), (SystemTimeClock.nowTimestamp() - time));
            }
        } catch (Exception ex) {
            logger.error("T808业务处理异常:{}|{}", head.getMobile(), ex.getMessage(), ex);
        } finally {
            // Ids 3, 256 and 258 refresh the heartbeat here, unlike in the peer handler.
            switch (msgId) {
                case 512:
                case 513:
                case 1796:
                    break;
                default:
                    t808MessageUtil.deviceHeart(msgId, device, ctx.channel());
                    break;
            }
        }
    }
}
