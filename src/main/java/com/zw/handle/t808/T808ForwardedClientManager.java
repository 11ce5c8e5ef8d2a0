/*
 * Keeps the routing tables for forwarding device data to third-party platforms and enqueues the
 * forwarded copies. addThridPlatMap records a platform by id, indexes the id under the platform's
 * IP, and subscribes the platform to every SIM number VehicleDao returns for it;
 * removeThridPlatMap undoes all three. sendMsg looks up a device's subscribers, fills one MsgDesc
 * from the monitor RegisterManager has registered, and hands one Message per platform to the Kafka
 * queue. checkChanel answers whether a connection's remote host belongs to a registered platform.
 * The mutating methods are synchronized on the instance, while sendMsg and checkChanel read the
 * concurrent maps without taking the lock.
 */
package com.zw.handle.t808;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.component.AbstractManager;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.MsgUtil;
import com.zw.dao.VehicleDao;
import com.zw.handle.RegisterManager;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T808ForwardedClientManager extends AbstractManager {

    private Logger log = LoggerFactory.getLogger(T808ForwardedClientManager.class);

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private KafkaProducerQueue queue;

    @Autowired
    private VehicleDao vehicleDao;

    /**
     * Maps a device identification to the ids of the platforms subscribed to it. cancelSubscribe
     * drops a key once its set becomes empty.
     */
    private Map<String, Set<String>> subscribeThridMap;

    /**
     * Platform id to platform record; sendMsg resolves each subscribed id through this map and
     * skips ids that are no longer present.
     */
    private Map<String, ThirdPlatForm> thridPlatMap = new ConcurrentHashMap<>();

    /**
     * Platform IP to the ids of the platforms at that IP, so several platforms can share one host;
     * removeThridPlatMap drops a key once its list becomes empty.
     */
    private Map<String, List<String>> addressMap = new ConcurrentHashMap<>();

    public boolean isSubscribeEmpty() {
        return subscribeThridMap.isEmpty();
    }

    private T808ForwardedClientManager() {
        this.subscribeThridMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns true only while some subscription exists and the channel's host is a key of
     * addressMap. The host is cut from the remote address text: for example "/host:port" is split
     * on "/" to take "host:port", then on ":" to take "host".
     */
    public boolean checkChanel(Channel channel) {
        if (isSubscribeEmpty()) {
            return false;
        }
        String address = channel.remoteAddress().toString().split("/")[1].split(":")[0];
        if (addressMap.containsKey(address)) {
            return true;
        }
        return false;
    }

    public synchronized void addThridPlatMap(ThirdPlatForm platForm) {
        thridPlatMap.put(platForm.getId(), platForm);
        List<String> stringList = new ArrayList<>();
        // An existing list is changed in place; the fresh list is stored only when the IP is new.
        if (addressMap.containsKey(platForm.getPlatformIp())) {
            stringList = addressMap.get(platForm.getPlatformIp());
        }
        if (!stringList.contains(platForm.getId())) {
            stringList.add(platForm.getId());
            addressMap.put(platForm.getPlatformIp(), stringList);
        }
        // Subscriptions are keyed by the SIM numbers returned here, so sendMsg finds this platform
        // only when its identification equals one of them.
        List<String> simNumbers = vehicleDao.findSimNumberByFormId(platForm.getId());
        subscribe(platForm.getId(), simNumbers);
        stringList = null;
    }

    /**
     * Does nothing for an unknown id. Otherwise it removes the id from its IP's list, drops the IP
     * once no id remains, forgets the platform, and scans all subscriptions to remove the id.
     */
    public synchronized void removeThridPlatMap(String plateId) {
        if (thridPlatMap.isEmpty()) {
            return;
        }
        ThirdPlatForm platForm = thridPlatMap.get(plateId);
        if (platForm == null) {
            return;
        }
        List<String> stringList = new ArrayList<>();
        if (addressMap.containsKey(platForm.getPlatformIp())) {
            stringList = addressMap.get(platForm.getPlatformIp());
        }
        stringList.remove(platForm.getId());
        if (stringList == null || stringList.isEmpty()) {
            addressMap.remove(platForm.getPlatformIp());
        } else {
            addressMap.put(platForm.getPlatformIp(), stringList);
        }
        thridPlatMap.remove(plateId);
        cancelSubscribe(plateId);
        stringList = null;
    }

    /**
     * The per-device values are concurrent sets, so sendMsg can read them while these
     * synchronized methods change them.
     */
    public synchronized void subscribe(String id, List<String> deviceNumbers) {
        Set<String> thrid = null;
        // A new concurrent set is created only for a device that has none. Adding an id that is
        // already present changes nothing, and an empty list subscribes nothing.
        for (String identification : deviceNumbers) {
            thrid = ConcurrentHashMap.newKeySet();
            if (subscribeThridMap.containsKey(identification)) {
                thrid = subscribeThridMap.get(identification);
            }
            thrid.add(id);
            subscribeThridMap.put(identification, thrid);
        }
        thrid = null;
    }

    /**
     * Removes the id from the listed devices only and skips devices that are not subscribed. A
     * device whose set empties is dropped, so isSubscribeEmpty turns true once nothing is left.
     */
    public synchronized void cancelSubscribe(String id, List<String> deviceNumbers) {
        Set<String> thrid = null;
        for (String identification : deviceNumbers) {
            if (!subscribeThridMap.containsKey(identification)) {
                continue;
            }
            thrid = subscribeThridMap.get(identification);
            thrid.remove(id);
            if (thrid.isEmpty()) {
                subscribeThridMap.remove(identification);
            } else {
                subscribeThridMap.put(identification, thrid);
            }
        }
    }

    /**
     * Removes the id from every device. Entries can be removed during the loop because
     * ConcurrentHashMap iterators do not throw ConcurrentModificationException.
     */
    public synchronized void cancelSubscribe(String id) {
        String identification = "";
        Set<String> thrid = null;
        for (Map.Entry<String, Set<String>> entry : subscribeThridMap.entrySet()) {
            identification = entry.getKey();
            thrid = entry.getValue();
            thrid.remove(id);
            if (thrid.isEmpty()) {
                subscribeThridMap.remove(identification);
            } else {
                subscribeThridMap.put(identification, thrid);
            }
        }
    }

    /**
     * Returns without sending when the device has no subscribers or RegisterManager has no
     * registered monitor for it. One MsgDesc carries the monitor fields for all platforms, and
     * only its uuid changes from one platform to the next.
     */
    public void sendMsg(String identification, String deviceType, byte[] original, Channel channel) {
        if (!subscribeThridMap.containsKey(identification)) {
            return;
        }
        Set<String> thirds = subscribeThridMap.get(identification);
        MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(identification, deviceType);
        if (thirds.isEmpty() || monitorInfo == null) {
            return;
        }
        String address = MsgUtil.getIpByChannel(channel);
        MsgDesc msgDesc = new MsgDesc();
        msgDesc.setMessageType(1);
        msgDesc.setMonitorId(monitorInfo.getMonitorId());
        msgDesc.setMonitorName(monitorInfo.getMonitorName());
        msgDesc.setDeviceId(monitorInfo.getDeviceId());
        msgDesc.setMonitorType(monitorInfo.getMonitorType());
        msgDesc.setDeviceNumber(monitorInfo.getDeviceNumber());
        msgDesc.setMobile(monitorInfo.getSimcardNumber());
        Message message = null;
        for (String thirdId : thirds) {
            log.debug("唯一标识转发:{}|{}", identification, thirdId);
            ThirdPlatForm platForm = thridPlatMap.get(thirdId);
            if (platForm == null) {
                continue;
            }
            // A platform whose IP equals the sender's host gets nothing, so data that arrived from
            // a platform is not forwarded back to it.
            if (Objects.equals(address, platForm.getPlatformIp())) {
                continue;
            }
            msgDesc.setUuid(thirdId);
            message = new Message();
            message.setDesc(msgDesc);
            message.setData(getThirdMessage(platForm, original));
            queue.sendToT808Msg(message);
        }
        msgDesc = null;
        message = null;
        monitorInfo = null;
    }

    /**
     * The payload pairs the full platform record under "third" with the raw received bytes under
     * "original".
     */
    private JSONObject getThirdMessage(ThirdPlatForm thirdPlatForm, byte[] original) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("third", thirdPlatForm);
        jsonObject.put("original", original);
        return jsonObject;
    }

    /**
     * Nothing is cleared periodically; entries leave only through the remove and cancel methods.
     */
    @Override
    public void cacheUselessClear() {
    }
}
