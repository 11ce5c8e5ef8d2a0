/*
 * Takes frames from WebSocketManager one at a time and sends each through Spring's messaging
 * template. An interrupt ends the loop; any other failure is logged and the next frame is taken.
 */
package com.zw.worker;

import com.zw.handle.web.WebSocketManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class WebSocketWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WebSocketWorker.class);
    private final SimpMessagingTemplate simpMessagingTemplate;

    public WebSocketWorker(SimpMessagingTemplate simpMessagingTemplate) {
        this.simpMessagingTemplate = simpMessagingTemplate;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                String[] frame = WebSocketManager.take();
                // frame[0] is appended to WebSocketManager.TOPIC to form the destination, and
                // frame[1] is the payload sent there.
                simpMessagingTemplate.convertAndSend(WebSocketManager.TOPIC + frame[0], frame[1]);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("websocket数据推送异常:{}", e.getMessage(), e);
            }
        }
    }
}
