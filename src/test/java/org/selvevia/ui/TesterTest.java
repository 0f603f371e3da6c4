/*
 * Calls Tester.main and then reads the default Quartz scheduler. Within about 5 seconds a TestJob
 * must be executing, and the trigger of its job must fire 2000 ms apart. The scheduler is shut
 * down in finally.
 */
package org.selvevia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.selvevia.job.TestJob;

class TesterTest {

    /** Tester schedules TestJob every two seconds and the scheduler starts running it. */
    @Test
    void schedulesTestJobEveryTwoSeconds() throws Exception {
        Tester.main(new String[0]);
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        try {
            boolean running = false;
            // Up to 50 polls 100 ms apart, stopping as soon as an executing TestJob is seen.
            for (int i = 0; i < 50 && !running; i++) {
                running = scheduler.getCurrentlyExecutingJobs().stream()
                        .anyMatch(job -> job.getJobInstance() instanceof TestJob);
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assertTrue(running);
            // The job key is the TestJob class name in the default group, and the first trigger of
            // that job is read.
            Trigger trigger = scheduler.getTriggersOfJob(new JobKey(TestJob.class.getName())).get(0);
            Date next = trigger.getFireTimeAfter(new Date());
            // Two fire times in a row after now: next at t and the following one at t + 2000 give
            // 2000.
            assertEquals(2000, trigger.getFireTimeAfter(next).getTime() - next.getTime());
        } finally {
            // false means the shutdown does not wait for running jobs, so a TestJob still running
            // cannot hold up the test.
            scheduler.shutdown(false);
        }
    }
}
