/*
 * Takes each key from UnknowDeviceQueue, blocking while it is empty, and records it through
 * RegisterManager.putUnregistered. An interrupt ends the loop, and no other exception is caught
 * here.
 */
package com.zw.worker;

import com.zw.handle.RegisterManager;
import com.zw.queue.UnknowDeviceQueue;

public class UnknowDeviceWorker implements Runnable {
    private final RegisterManager registerManager;

    public UnknowDeviceWorker(RegisterManager registerManager) {
        this.registerManager = registerManager;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                registerManager.putUnregistered(UnknowDeviceQueue.take());
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
