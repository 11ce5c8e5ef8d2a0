/*
 * Spring bean holding one cached thread pool for F3 work. Each task runs on a pool thread renamed
 * to its label, and its start and end are logged.
 */
package com.zw.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class F3ExecutorPoolCom {
    private final F3ExecutorPool f3ExecutorPool = new F3ExecutorPool();

    public F3ExecutorPool getF3ExecutorPool() {
        return f3ExecutorPool;
    }

    public static class F3ExecutorPool {
        private static final Logger log = LoggerFactory.getLogger(F3ExecutorPool.class);
        /**
         * Cached pool: idle threads are reused, and new threads are created without a limit.
         */
        private final ExecutorService pool = Executors.newCachedThreadPool();

        public void executeRunnable(String label, Runnable runnable) {
            pool.execute(() -> {
                // A reused thread keeps this name until another task renames it.
                Thread.currentThread().setName(label);
                log.info("线程[{}]启动", label);
                try {
                    runnable.run();
                } finally {
                    log.info("线程[{}]结束", label);
                }
            });
        }
    }
}
