/*
 * Single consumer of a static queue of 0x1206 messages paired with their MonitorInfo, filled by
 * putMsg from the 808 handling code. Each entry becomes a Message from MsgUtil. Its data is
 * replaced by the reply serial, the result byte and an FTP URL built from FtpInfoConfig, and the
 * Message is then sent to the Kafka storage queue. An interrupt ends the loop; any other error is
 * logged and the next entry is taken.
 */
package com.zw.worker;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.config.FtpInfoConfig;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.MsgUtil;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 终端文件上传完成通知(0x1206)连同FTP地址发往kafka存储主题
public class ProgressInformWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ProgressInformWorker.class);
    private static final LinkedBlockingQueue<Map.Entry<T808Message, MonitorInfo>> QUEUE = new LinkedBlockingQueue<>();
    private final MsgUtil msgUtil;
    private final FtpInfoConfig ftpInfoConfig;
    private final KafkaProducerQueue kafkaProducerQueue;

    public ProgressInformWorker(MsgUtil msgUtil, FtpInfoConfig ftpInfoConfig, KafkaProducerQueue kafkaProducerQueue) {
        this.msgUtil = msgUtil;
        this.ftpInfoConfig = ftpInfoConfig;
        this.kafkaProducerQueue = kafkaProducerQueue;
    }

    public static void putMsg(T808Message msg, MonitorInfo monitorInfo) {
        QUEUE.offer(new AbstractMap.SimpleEntry<>(msg, monitorInfo));
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Map.Entry<T808Message, MonitorInfo> entry = QUEUE.take();
                Message message = msgUtil.getMsg(entry.getKey(), entry.getValue());
                JSONObject data = new JSONObject();
                // 0x1206消息体: 应答流水号(2字节)|结果(1字节, 0成功)
                byte[] body = (byte[]) entry.getKey().getMsgBody();
                // The two bytes are read big-endian and unsigned; for example 0x01 0x2C gives 256
                // + 44 = 300.
                data.put("msgSNACK", ((body[0] & 0xff) << 8) | (body[1] & 0xff));
                // The result is stored as a signed Java byte, not masked like the serial.
                data.put("result", body[2]);
                data.put("ftpUrl", "ftp://" + ftpInfoConfig.getHost() + ":" + ftpInfoConfig.getPort() + ftpInfoConfig.getPath());
                message.setData(data);
                kafkaProducerQueue.sendToStorageMsg(message);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("文件上传结果推送异常:{}", e.getMessage(), e);
            }
        }
    }
}
