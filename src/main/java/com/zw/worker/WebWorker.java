/*
 * Pulls key and message pairs from WebQueue and passes each to WebClientManager.send. An interrupt
 * while waiting stops the loop, while a failed send is logged and the loop moves on to the next
 * pair.
 */
package com.zw.worker;

import com.zw.handle.web.WebClientManager;
import com.zw.queue.WebQueue;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WebWorker.class);
    private final WebClientManager webClientManager;
    private final WebQueue webQueue;

    public WebWorker(WebClientManager webClientManager, WebQueue webQueue) {
        this.webClientManager = webClientManager;
        this.webQueue = webQueue;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Map.Entry<String, Object> entry = webQueue.take();
                // The key is passed on unchanged, including a null key.
                webClientManager.send(entry.getKey(), entry.getValue());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("WEB数据推送异常:{}", e.getMessage(), e);
            }
        }
    }
}
