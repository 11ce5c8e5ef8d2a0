/*
 * Holds process-wide static settings for resend and notification timing, and decides whether a
 * device may receive a message under the configured receive-restriction level. The email-type map
 * and the two last-send timestamps are public mutable statics, and the timestamps start at
 * class-load time. The email monitor interval is 10 × 60 × 1000 = 600000 ms. At level 1 the
 * receive check reads CommonVariable.ALLOW_RECEIVE_LEVEL and asks WebClientManager about the
 * device's subscriptions.
 */
package com.zw.pcommon;

import com.zw.common.component.CommonVariable;
import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.utils.DateTimeUtil;
import com.zw.handle.web.WebClientManager;

import java.util.HashMap;
import java.util.Objects;

public class PublicVariable {
    /**
     * 重发消息的时间阈值
     */
    public final static Integer THAN_SYSTEM_TIME_REISSUE = 150;

    /**
     * 发送邮件类型集合
     */
    public static HashMap<String, Long> SEND_EMAIL_TYPE_LIST = new HashMap<>();

    /**
     * 上次发送邮件的间隔判断时间
     */
    public static Long lastSendTime = DateTimeUtil.getNowTimestamp();

    /**
     * 上次发送短信的间隔判断时间
     */
    public static Long lastSendMsgTime = DateTimeUtil.getNowTimestamp();

    /**
     * 10分钟,重发邮件的间隔判断时间
     */
    public static Long emailMonitorTime = 10 * 60 * 1000L;


    /**
     * 判断终端是否允许接收（消息ID为0）
     */
    public static boolean checkAllowReceive(AbstractDevice device) {
        // With id 0 the outer switch reaches its default branch, so this overload returns true for
        // any device and any level.
        return checkAllowReceive(device, 0);
    }

    /**
     * 根据接收限制等级判断终端是否允许接收
     *
     * @param device     AbstractDevice
     * @param msgId      Integer
     * @return Boolean
     */
    public static Boolean checkAllowReceive(AbstractDevice device, Integer msgId) {
        // msgId is unboxed here, so a null id throws NullPointerException; ids other than the four
        // cases below always return true.
        switch (msgId) {
            //受接收等级限制的消息类型
            case 256:
            case 258:
            case 512:
            case 1796:
                //根据等级判断
                switch (CommonVariable.ALLOW_RECEIVE_LEVEL) {
                    //一级限制
                    case 1:
                        //先判断上传位置数据，上传状态数据
                        //对象非空判断
                        if (Objects.nonNull(device)) {
                            //判断上传位置数据
                            boolean positionFlag = WebClientManager.checkSubscription("1_" + device.getDeviceId());
                            // Level 1 allows the message if either subscription exists, checking
                            // "1_"+deviceId first and then "2_"+msgId+"_"+deviceId; for device id
                            // 7 and id 512 the keys are "1_7" and then "2_512_7".
                            if (positionFlag) {
                                return positionFlag;
                            }
                            //判断上传状态数据
                            boolean statusFlag = WebClientManager.checkSubscription("2_" + msgId + "_" + device.getDeviceId());
                            return statusFlag;
                        }
                        // A null device is refused at level 1.
                        return Boolean.FALSE;
                    //二级限制
                    case 2:
                        return Boolean.FALSE;
                    default:
                        return Boolean.TRUE;
                }
            default:
                return Boolean.TRUE;
        }
    }
}
