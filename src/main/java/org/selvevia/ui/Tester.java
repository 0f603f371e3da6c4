/*
 * Command-line entry that schedules TestJob through the injected TaskScheduler and logs the next
 * fire time it returns.
 */
package org.selvevia.ui;

import com.google.inject.Inject;

import org.selvevia.job.TestJob;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.TaskScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tester {

	private static final Logger LOGGER = LoggerFactory.getLogger(Tester.class);
	
	public static void main(String[] args) {
		// Obtaining Tester from ApplicationContext rather than with new lets the @Inject field be
		// filled.
		Tester tester = ApplicationContext.getBean(Tester.class);
		tester.startJob();
	}
	
	@Inject
	private TaskScheduler taskScheduler;
	
	private void startJob() {
		// This Quartz cron expression fires every 2 seconds.
		String nextFireTime = taskScheduler.startJob("*/2 * * * * ?", TestJob.class);
		LOGGER.info("Next time: {}", nextFireTime);
	}
	
}
