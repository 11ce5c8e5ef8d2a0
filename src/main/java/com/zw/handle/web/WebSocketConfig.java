/*
 * Registers the STOMP endpoint and an in-memory broker for "/topic" destinations. It also relays
 * subscribe, unsubscribe and disconnect events to WebSocketManager, so the manager's map of
 * watched device keys follows the live subscriptions. Subscribe and unsubscribe events identify a
 * subscription by the same "sessionId/subscriptionId" key, built by subscription(). A disconnect
 * clears every entry of its session at once, which covers clients that drop without unsubscribing.
 */
package com.zw.handle.web;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.messaging.AbstractSubProtocolEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

// STOMP端点/websocket；订阅WebSocketManager.TOPIC+设备关键字的设备才推送调试报文
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Clients connect to "/websocket", and the origin pattern "*" accepts handshakes from any
        // page origin.
        registry.addEndpoint("/websocket").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker only delivers to destinations under "/topic", the prefix that
        // WebSocketManager.TOPIC starts with.
        registry.enableSimpleBroker("/topic");
    }

    @EventListener
    public void onSubscribe(SessionSubscribeEvent event) {
        // The raw destination is passed on, and watch ignores anything outside TOPIC, so only
        // device topics get recorded.
        WebSocketManager.watch(subscription(event), SimpMessageHeaderAccessor.wrap(event.getMessage()).getDestination());
    }

    @EventListener
    public void onUnsubscribe(SessionUnsubscribeEvent event) {
        WebSocketManager.unwatch(subscription(event));
    }

    @EventListener
    public void onDisconnect(SessionDisconnectEvent event) {
        // unwatchSession matches on the "sessionId/" prefix, the same format that subscription()
        // builds.
        WebSocketManager.unwatchSession(event.getSessionId());
    }

    /**
     * Builds the same key for subscribe and unsubscribe events, so an unsubscribe removes exactly
     * the entry its subscribe added. For example, session "a1" with subscription "sub-0" gives
     * "a1/sub-0".
     */
    private String subscription(AbstractSubProtocolEvent event) {
        SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.wrap(event.getMessage());
        return accessor.getSessionId() + "/" + accessor.getSubscriptionId();
    }
}
