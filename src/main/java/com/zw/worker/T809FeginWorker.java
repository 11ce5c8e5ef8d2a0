/*
 * Takes messages from T809FeginQueue one at a time and passes each to FeginClient.sendMessageTo809
 * on this thread. An interrupt while waiting ends the loop. Any other failure is logged without a
 * stack trace, and that message is not retried.
 */
package com.zw.worker;

import com.zw.fegin.FeginClient;
import com.zw.queue.T809FeginQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T809FeginWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(T809FeginWorker.class);
    private final T809FeginQueue t809FeginQueue;
    private final FeginClient feginClient;

    public T809FeginWorker(T809FeginQueue t809FeginQueue, FeginClient feginClient) {
        this.t809FeginQueue = t809FeginQueue;
        this.feginClient = feginClient;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                feginClient.sendMessageTo809(t809FeginQueue.getMsg());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("809转发服务推送异常:{}", e.getMessage());
            }
        }
    }
}
