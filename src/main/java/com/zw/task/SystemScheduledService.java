/*
 * Periodic jobs run on the pool set up in ScheduledTaskConfiguration: a daily 809 data reload and
 * a daily cache sweep, a three-hourly purge of unregistered devices, a per-minute forward-map
 * cleanup, heartbeat statistics written into DevOpsUtil.HEART_MESSAGE, and a three-second watchdog
 * that starts the Kafka status consumer thread. Each job delegates to an injected manager or DAO.
 */
package com.zw.task;

import com.zw.common.component.AbstractManager;
import com.zw.common.component.ManagerList;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.config.kafka.KafkaKeyEnum;
import com.zw.common.config.kafka.KafkaVarible;
import com.zw.common.devops.DevOpsUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.component.F3ExecutorPoolCom;
import com.zw.dao.VehicleDao;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.protocol.t809.T809Manager;
import com.zw.worker.ConsumerThread;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SystemScheduledService {
	private Logger log = LoggerFactory.getLogger(SystemScheduledService.class);

	
	@Autowired
	private DeviceManager deviceManager;
	
	@Autowired
	private KafkaConfig kafkaConfig;

	@Autowired
	private RegisterManager registerManager;
	@Autowired
	private F3ExecutorPoolCom f3ExecutorPoolCom;
	@Autowired
	private T809Manager t809Manager;

	@Autowired
	private VehicleDao vehicleDao;

	/**
	 * 每天凌晨一点整触发
	 */
	@Scheduled(cron="0 0 1 * * ? ")
	public void initT809Data(){
		t809Manager.initT809Data();
	}

	/**
	 * 每天凌晨四点整触发
	 */
	@Scheduled(cron="0 0 4 * * ?")
	public void clearManager(){
		List<AbstractManager> abstractManagers = ManagerList.getInstance().getAbstractManagers();
		// Each manager is cleared inside its own try, so one that throws does not stop the
		// managers after it.
		for(AbstractManager abstractManager:abstractManagers){
			try {
				abstractManager.cacheUselessClear();
			} catch (Exception e) {
				log.error("清理缓存异常：{}", e.getMessage(), e);
			}
		}
	}
	/**
	 * 每三小时触发清理
	 */
	@Scheduled(cron="0 0 0/3 * * ? ")
	public void clearUnregisteredManager(){
		try {
			// The cron fires at minute 0 of hours 0, 3, 6 and so on up to 21, eight times a day.
			registerManager.clearUnregisteredDevice();
		} catch (Exception e) {
			log.error("清理未注册设备异常：{}", e.getMessage(), e);
		}
	}
	/**
	 *	对上通道， 负载数据连接清理
	 */
	@Scheduled(cron="0 0/1 * * * *")
	public void clearupForwardOnLinMap(){
		// Seconds field 0 and minutes 0/1 make this run at the start of every minute.
		deviceManager.clearupForwardOnLinMap();
	}

	/**
	 * 每五十秒顺序执行
	 */
	@Scheduled(fixedDelay = 50000,initialDelay = 10000)
	public void onlineMonitors(){
		// putAll overwrites shared keys, so for a key present in both counts the t809Manager value
		// is the one kept.
		DevOpsUtil.HEART_MESSAGE.putAll(deviceManager.getOnlineCount());
		DevOpsUtil.HEART_MESSAGE.putAll(t809Manager.getOnlineCount());
	}

	@Scheduled(fixedDelay = 180000,initialDelay = 5000)
	public void systemMonitors(){
		// fixedDelay counts from the end of the previous run: the first run is 5 s after startup,
		// then 180 s after each run finishes.
		Map<String, Object> result = vehicleDao.getSystemMonitors();
		if(Objects.isNull(result)||result.isEmpty()){return;}
		// Both keys must be present and hold integer text; a missing key or non-numeric value
		// throws out of this run, and HEART_MESSAGE keeps its earlier values.
		DevOpsUtil.HEART_MESSAGE.put("bindCount", Integer.parseInt(result.get("bindCount").toString()));
		DevOpsUtil.HEART_MESSAGE.put("bind809Count",Integer.parseInt(result.get("count809").toString()));
	}
	
	/**
	 * 每隔三秒检测线程池中是否已与kafka解除阻塞
	 */
	@Scheduled(cron="0/3 * * * * *")
	public void checkGetKafkaWorkerStatus() {
		try {
			KafkaKeyEnum name = KafkaKeyEnum.GET_KAFKA_STATUS;
			
			// A new worker is started only when both KafkaVarible checks return false.
			if (KafkaVarible.isAllowRunKafkaWork(name, 10)) {
				return ;
			}
			
			if (KafkaVarible.isWorkerStatusByEnum(name)) {
				return ;
			}
			
			// The current time in the name makes each started thread's name distinct, and the
			// status is registered through createKafkaStatusWork before the thread is submitted to
			// the pool.
			String threadName = name.toString()+"_"+DateTimeUtil.getNowTimeTommddhhmmss();
			ConsumerThread consumerThread = new ConsumerThread(threadName, kafkaConfig, deviceManager);
			KafkaVarible.createKafkaStatusWork(name);
			f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(threadName, consumerThread);
		} catch (Exception e) {
			log.error("刷新发送kafka线程是否异常：{}", e.getMessage(), e);
		}
		
	}

}
