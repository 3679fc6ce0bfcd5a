package com.x.auditlog.assemble.control;

import com.x.auditlog.assemble.control.schedule.CollectAuditLogJob;
import com.x.auditlog.assemble.control.schedule.CollectTodayAuditLogJob;
import com.x.base.core.container.factory.EntityManagerContainerFactory;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The start, run in the base directory: opens the database, then collects yesterday at 01:00 every
 * day and tails today's files every minute.
 */
public class ThisApplication {

    public static void main(String[] args) throws Exception {
        // Opening the database creates the tables before the first run.
        EntityManagerContainerFactory.instance();
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // Cron fields are second, minute, hour, day, month and weekday, so this fires at 01:00:00
        // every day.
        scheduler.scheduleJob(JobBuilder.newJob(CollectAuditLogJob.class).build(),
                TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule("0 0 1 * * ?")).build());
        // Fires at second 0 of every minute.
        scheduler.scheduleJob(JobBuilder.newJob(CollectTodayAuditLogJob.class).build(),
                TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule("0 * * * * ?")).build());
        // Neither trigger fires before start, so the database is opened first.
        scheduler.start();
    }
}
