/*
 * Holds static, process-wide state for peer-platform connections: ALLOW_HOSTS lists the permitted
 * IPs and PEER_PLATFROM groups open channels by IP. checkPeerPlatform consults only the allow
 * list, so a channel can pass it before addPeerPlatform(Channel) records it.
 * removePeerPlatform(String) revokes a host and closes every channel recorded for it, while
 * removePeerPlatform(Channel) forgets a single channel.
 */
package com.zw.handle.t808;

import com.zw.common.component.AbstractManager;
import com.zw.common.utils.MsgUtil;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;

public class T808ReceiveManager extends AbstractManager {

    /**
     * Values are plain HashSets that are changed only inside the synchronized static methods.
     */
    private static Map<String, Set<Channel>> PEER_PLATFROM = new ConcurrentHashMap<>();

    private static Set<String> ALLOW_HOSTS = ConcurrentHashMap.newKeySet();

    /**
     * Only permits the IP; no channel is recorded until the Channel overload runs.
     */
    public static void addPeerPlatform(String ip) {
        ALLOW_HOSTS.add(ip);
    }

    public synchronized static void addPeerPlatform(Channel channel) {
        String ip = MsgUtil.getIpByChannel(channel);
        Set<Channel> channelSet = new HashSet<>();
        if (PEER_PLATFROM.containsKey(ip)) {
            channelSet = PEER_PLATFROM.get(ip);
        }
        channelSet.add(channel);
        PEER_PLATFROM.put(ip, channelSet);
    }

    /**
     * The entry leaves the map before its channels are closed, and a host with no recorded
     * channels only loses its permission.
     */
    public synchronized static void removePeerPlatform(String ip) {
        ALLOW_HOSTS.remove(ip);
        Set<Channel> channelSet = PEER_PLATFROM.get(ip);
        PEER_PLATFROM.remove(ip);
        if (CollectionUtils.isEmpty(channelSet)) {
            return;
        }
        for (Channel channel : channelSet) {
            channel.close();
        }
    }

    public synchronized static void removePeerPlatform(Channel channel) {
        String ip = MsgUtil.getIpByChannel(channel);
        Set<Channel> channelSet = PEER_PLATFROM.get(ip);
        if (CollectionUtils.isEmpty(channelSet)) {
            return;
        }
        channelSet.remove(channel);
        // An emptied set removes its IP key, so the map holds only hosts with open recorded
        // channels.
        if (CollectionUtils.isEmpty(channelSet)) {
            PEER_PLATFROM.remove(ip);
        } else {
            PEER_PLATFROM.put(ip, channelSet);
        }
    }

    public static boolean checkPeerPlatform(Channel channel) {
        return ALLOW_HOSTS.contains(MsgUtil.getIpByChannel(channel));
    }

    @Override
    public void cacheUselessClear() {
    }

}
