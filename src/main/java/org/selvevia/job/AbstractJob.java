/*
 * Base for Quartz jobs: the Quartz entry point logs the start, waits a random delay, then calls
 * the subclass's no-argument execute(). Any exception from the wait or the job is logged rather
 * than rethrown, and the elapsed time is logged after every run.
 */
package org.selvevia.job;

import java.util.concurrent.TimeUnit;

import org.selvevia.utils.Tools;
import org.apache.commons.lang3.RandomUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractJob.class);
	
	@Override
	public void execute(JobExecutionContext context) {
		long start = System.currentTimeMillis();
		String clazz = this.getClass().getSimpleName();
		try {
			LOGGER.info("Scheduled task {} execution time:{}", clazz, Tools.formatTime(System.currentTimeMillis()));
			// RandomUtils.nextInt excludes its upper bound, so the wait is 0 to 255 seconds, which
			// spreads out jobs that fire at the same moment.
			sleepRandomly();
			execute();
		} catch (Exception e) {
			LOGGER.error("Scheduled task {} error detected:", clazz, e);
			return;
		} finally {
			// Runs on both success and failure; the time in milliseconds includes the random wait.
			LOGGER.info("Scheduled task {} execution finished, time cost {}.", clazz, System.currentTimeMillis() - start);
		}
	}
	
	private void sleepRandomly() {
		String clazz = this.getClass().getSimpleName();
		try {
			long start = System.currentTimeMillis();
			Tools.sleep(RandomUtils.nextInt(0, 256), TimeUnit.SECONDS);
			LOGGER.info("Scheduled task {} wait {} before execution", clazz, System.currentTimeMillis() - start);
		} catch (Exception e) {
			// If the first wait throws, a second, shorter wait of 0 to 63 seconds follows.
			LOGGER.warn("Scheduled task {} execution error: ", clazz, e);
			Tools.sleep(RandomUtils.nextInt(0, 64), TimeUnit.SECONDS);
		}
	}
	
	public abstract void execute();
}
