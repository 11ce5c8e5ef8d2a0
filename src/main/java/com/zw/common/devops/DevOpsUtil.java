/*
 * Sends an ops alarm as an email through EmailUtil, passing the alarm type, then its content, then
 * the caller's sign type.
 */
package com.zw.common.devops;

import com.zw.common.devops.models.DevopsAlarmInfo;
import com.zw.protocol.util.EmailUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DevOpsUtil {
    public static final Map<String, Object> HEART_MESSAGE = new ConcurrentHashMap<>();

    @Autowired
    private EmailUtil emailUtil;

    public void pushAlarmInfo(DevopsAlarmInfo alarmInfo, String signType) {
        emailUtil.sendEmail(alarmInfo.getAlarmType(), alarmInfo.getContent(), signType);
    }
}
