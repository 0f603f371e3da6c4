/*
 * Schedules one Quartz job class on a cron trigger in the default scheduler, starts that scheduler
 * and reports when the job first fires. Scheduling errors and cron parse errors are both rethrown
 * as a business exception.
 */
package org.selvevia.service;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.Tools;

import com.google.inject.Singleton;

/**
 * Runs jobs on Quartz cron triggers (with a seconds field, e.g. "*&#47;2 * * * * ?").
 */
@Singleton
public class TaskScheduler {

    /** Schedules the job and starts the scheduler; returns the first fire time, formatted. */
    public String startJob(String cronExpression, Class<? extends Job> jobClass) {
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            // The job and its trigger are both named after the job class, so scheduling the same
            // class a second time fails and surfaces as a business exception.
            JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobClass.getName()).build();
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobClass.getName())
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
            Date next = scheduler.scheduleJob(job, trigger);
            scheduler.start();
            return Tools.formatTime(next.getTime());
        } catch (SchedulerException | RuntimeException e) {
            throw new Exceptions.BusinessException(e);
        }
    }
}
