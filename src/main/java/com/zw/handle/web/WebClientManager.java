/*
 * Tracks WEB client connections by remote address, and the subscription keys each address holds,
 * in static concurrent maps shared by every instance. The location and status senders build a key
 * and check that someone subscribed before handing the message to WebQueue. send resolves a key to
 * live channels and writes to them, and a null key means every client. Locations also always go to
 * Kafka storage, subscribed or not.
 */
package com.zw.handle.web;

import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.MsgUtil;
import com.zw.component.RedisCacheUtil;
import com.zw.queue.WebQueue;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// WEB客户端(按远程地址)及其订阅: 1_设备ID 位置, 2_消息ID_设备ID 状态
@Component
public class WebClientManager {
    private static final Logger log = LoggerFactory.getLogger(WebClientManager.class);

    private static final Map<String, Channel> CHANNELS = new ConcurrentHashMap<>();

    private static final Map<String, String> CLIENT_IDS = new ConcurrentHashMap<>();

    /**
     * Maps each subscription key to its subscribed addresses. A key exists only while its set is
     * non-empty, which checkSubscription relies on.
     */
    private static final Map<String, Set<String>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    @Autowired
    private WebQueue webQueue;

    @Autowired
    private RedisCacheUtil redisCacheUtil;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private KafkaProducerQueue kafkaProducerQueue;

    public void putChannel(String clientId, Channel channel) {
        String address = channel.remoteAddress().toString();
        CHANNELS.put(address, channel);
        CLIENT_IDS.put(address, clientId);
        log.info("WEB客户端{}({})上线", clientId, address);
    }

    public static String getClientIdByAddress(String address) {
        return CLIENT_IDS.get(address);
    }

    /**
     * Every subscription set is scanned to drop the address, and then the sets left empty are
     * removed.
     */
    public static void removeClient(String address) {
        CHANNELS.remove(address);
        CLIENT_IDS.remove(address);
        SUBSCRIPTIONS.values().forEach(addresses -> addresses.remove(address));
        SUBSCRIPTIONS.values().removeIf(Set::isEmpty);
    }

    public void addSubscription(String key, String address) {
        // computeIfAbsent creates the concurrent set atomically, so parallel subscribers to a new
        // key share one set.
        SUBSCRIPTIONS.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(address);
    }

    public void removeSubscription(String key, String address) {
        // Returning null deletes the key once its last address leaves.
        SUBSCRIPTIONS.computeIfPresent(key, (k, addresses) -> {
            addresses.remove(address);
            return addresses.isEmpty() ? null : addresses;
        });
    }

    public static boolean checkSubscription(String key) {
        return SUBSCRIPTIONS.containsKey(key);
    }

    public void sendMsgToAll(Object msg) {
        webQueue.put(null, msg);
    }

    public void sendStatusMsgToWeb(Message msg, String deviceId) {
        // Message ID 513 for device "abc" gives "2_513_abc".
        String key = "2_" + msg.getDesc().getMsgID() + "_" + deviceId;
        if (checkSubscription(key)) {
            webQueue.put(key, msg);
        }
    }

    public void sendLocationToWeb(AbstractDevice device, LocationStromInfo info, T808MsgHead head) {
        Message message = msgUtil.getZMQLocationMessage(head, info);
        // A safety flag of 1 switches the send type to active safety, while null or any other
        // value leaves it unchanged.
        if (Objects.equals(info.getSafety(), 1)) {
            message.getDesc().setSendType(MessageSendTypeEnum.TO_ACTIVE_SAFETY.value);
        }
        // This runs before the subscription check, so status parsing happens for every location.
        redisCacheUtil.parseVehicleStatusInfo(message);
        String key = "1_" + device.getDeviceId();
        if (checkSubscription(key)) {
            webQueue.put(key, message);
        }
        kafkaProducerQueue.sendToStorageMsg(message);
    }

    // key为空时发给所有客户端
    public void send(String key, Object msg) {
        // Subscribed addresses whose client has gone map to null and are filtered out, and
        // inactive channels are skipped as well.
        Collection<Channel> channels = Objects.isNull(key) ? CHANNELS.values()
                : SUBSCRIPTIONS.getOrDefault(key, Collections.emptySet()).stream().map(CHANNELS::get)
                        .filter(Objects::nonNull).collect(Collectors.toList());
        channels.stream().filter(Channel::isActive).forEach(channel -> channel.writeAndFlush(msg));
    }
}
