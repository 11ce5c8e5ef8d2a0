/*
 * Gives Spring's scheduler a thread pool sized to the number of @Scheduled methods found in the
 * four listed classes, with a minimum of three threads.
 */
package com.zw.task;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@EnableScheduling
@Configuration
public class ScheduledTaskConfiguration implements SchedulingConfigurer {

	private static String[] scheduledClasss = {"com.zw.common.scheduled.KafkaProducerScheduled","com.zw.common.scheduled.RedisScheduledService","com.zw.task.MySqlScheduledService",
			"com.zw.task.SystemScheduledService"};
	
	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		AtomicInteger corePoolSize = new AtomicInteger();
		Arrays.stream(scheduledClasss).forEach(className->{
			Class clazz;
			try {
				// A class that cannot be loaded is skipped silently and adds nothing; getMethods
				// sees only public methods, inherited ones included, so non-public scheduled
				// methods are not counted.
				clazz = Class.forName(className);
				if(Objects.nonNull(clazz)) {
					Method[] methods = clazz.getMethods();
					Arrays.stream(methods).forEach(method->{
						Scheduled annotation = method.getAnnotation(Scheduled.class);
						if(Objects.nonNull(annotation)) {
							corePoolSize.incrementAndGet();
						}
					});
				}
			} catch (ClassNotFoundException e) {
			}
		});
		
		// Example: SystemScheduledService alone has seven public @Scheduled methods, so the pool
		// gets at least seven threads; if no class loads, the count is 0 and three threads are
		// used.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize.get()<3?3:corePoolSize.get());
		taskRegistrar.setScheduler(executor);
	}

}
