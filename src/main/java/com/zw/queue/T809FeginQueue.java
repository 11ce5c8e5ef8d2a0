/*
 * Unbounded blocking queue of messages waiting to be forwarded over 809, created only by the
 * Spring container through the private constructor. Producers call sendMsg; a consumer blocks in
 * getMsg until a message arrives. cacheUselessClear does nothing when called.
 */
package com.zw.queue;

import com.zw.common.component.AbstractManager;
import com.zw.common.devops.DevOpsUtil;
import com.zw.common.devops.DevopsConstant;
import com.zw.common.devops.models.DevopsAlarmInfo;
import com.zw.common.domain.message.Message;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809FeginQueue extends AbstractManager{
	
	private Logger log = LoggerFactory.getLogger(T809FeginQueue.class);
	
	@Autowired
	private DevOpsUtil devOpsUtil;
	
	/**
	 *f3-fegin 驱动队列 积压告警条数
	 */
	private Integer alarmCount = 1000;
	
	private LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
	
	private T809FeginQueue() {}
	
	public Message getMsg() throws InterruptedException {
		return queue.take();
	}
	
	public void sendMsg(Message msg){
		try {
			// Once 16384 or more messages are waiting, the whole backlog is dropped before the new
			// one is added, so the queue holds at most 16384 entries after a put.
			if(queue.size()>16383) {
				queue.clear();
			}
			
			// Size is read before the put, so the alarm counts the backlog without this message;
			// with alarmCount 1000 it fires from the 1002nd queued message on, once per call.
			int queueSize = queue.size();
			queue.put(msg);
			if(queueSize > alarmCount) {				
				String content = "已堆积待("+queueSize+")转发809数据，疑是(f3-eureka-server)项目异常，建议重启后观察";		
				DevopsAlarmInfo alarmInfo = new DevopsAlarmInfo(content, DevopsConstant.WAIT_DATA_ALARM);
				devOpsUtil.pushAlarmInfo(alarmInfo, "T809_fegin_queue");
			}
		} catch (Exception e) {
			log.error("809转发数据入队异常:{}", e.getMessage(), e);
		}
	}
	@Override
	public void cacheUselessClear() {
	}

}
