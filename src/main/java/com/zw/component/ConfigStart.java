/*
 * Starts background workers once the Spring Boot application is up. As an ApplicationRunner
 * ordered 50, it builds five workers from the injected queues, clients and config, and submits
 * each one to the shared F3 executor pool under its own name. The workers then run on their own,
 * and the class holds no state beyond its injected beans.
 */
package com.zw.component;

import com.zw.common.config.FtpInfoConfig;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.MsgUtil;
import com.zw.fegin.FeginClient;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.queue.T809FeginQueue;
import com.zw.queue.UnknowDeviceQueue;
import com.zw.queue.WebQueue;
import com.zw.worker.ProgressInformWorker;
import com.zw.worker.T809FeginWorker;
import com.zw.worker.UnknowDeviceWorker;
import com.zw.worker.WebSocketWorker;
import com.zw.worker.WebWorker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Component
@Order(50)
public class ConfigStart implements ApplicationRunner {

    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;

    @Autowired
    private UnknowDeviceQueue deviceQueue;

    @Autowired
    private WebQueue webQueue;

    @Autowired
    private T809FeginQueue t809FeginQueue;

    @Autowired
    private KafkaProducerQueue kafkaMessageQueue;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private FeginClient feginClient;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private FtpInfoConfig ftpInfoConfig;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Each worker is given only the collaborators it needs: for example, the web worker gets
     * WebClientManager and webQueue, and the T809 worker gets t809FeginQueue and FeginClient. The
     * progress worker is submitted first.
     */
    public void start() {

        WebWorker webWorker = new WebWorker(webClientManager, webQueue);
        UnknowDeviceWorker unknowDeviceWorker = new UnknowDeviceWorker(registerManager);
        T809FeginWorker t809FeginWorker = new T809FeginWorker(t809FeginQueue, feginClient);
        WebSocketWorker webSocketWorker = new WebSocketWorker(simpMessagingTemplate);
        ProgressInformWorker progressRunnable = new ProgressInformWorker(msgUtil, ftpInfoConfig, kafkaMessageQueue);
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("down_device_file_progress", progressRunnable);
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("UnknowDevice Worker", unknowDeviceWorker);
        f3ExecutorPoolCom.getF3ExecutorPool()
                .executeRunnable("WEB\u670d\u52a1\u5668\u6570\u636e\u63a8\u9001-worker", webWorker);
        f3ExecutorPoolCom.getF3ExecutorPool()
                .executeRunnable("T809-FEGIN-\u6570\u636e\u63a8\u9001-worker", t809FeginWorker);
        f3ExecutorPoolCom.getF3ExecutorPool()
                .executeRunnable("websocket\u6570\u636e\u63a8\u9001-worker", webSocketWorker);
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // start runs once per application start. An exception thrown while submitting leaves run
        // and is reported by Spring Boot as a startup failure, and any workers after the failing
        // one are not submitted.
        start();
    }

}
