/*
 * Shared SLF4J message templates for connection handling. Each {} is filled in order by the
 * logging call, and most of these templates expect three values.
 */
package com.zw.component;

public class LoggerMessage {

    public static final String NO_BIND_MONITOR_LOG = "{}:未找到平台绑定关系,channel:{},online:{},系统自动关闭";
    public static final String NO_BIND_MONITOR_NO_SIGN_LOG = "{}:未找到平台绑定关系,channel:{}";
    public static final String NO_REGISTER_LOG = "{}:设备未完成注册或鉴权,channel:{},online:{},系统自动关闭";
    public static final String NO_AUTH_LOG = "{}:设备未完成鉴权,channel:{},online:{},系统自动关闭";
    public static final String NO_REGISTER_NO_SIGN_LOG = "{}:设备未完成注册或鉴权,channel:{},系统自动关闭";
    public static final String SYSTEM_ALLOW_SUBSCRIBE = "{}:系统超限，仅允许订阅的监控对象上线,channel:{},online:{},系统自动关闭";
    public static final String SYSTEM_ALLOW_NO_MONITOR = "{}:系统超限，拒绝所有监控对象上线,channel:{},online:{},系统自动关闭";
    /**
     * Needs four values; as its text shows, the third is the channel that is kept and the fourth
     * is the channel that is closed.
     */
    public static final String CHANNEL_CHANGE = "{}:链接通道变更,online:{}，保留channel:{},关闭channel:{}";
    public static final String CHANNEL_CLOSE_LOG = "{}:链接channel:{}断开，onlines:{}";

}
