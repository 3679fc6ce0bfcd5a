/*
 * Adapts Quartz's execute to a schedule method that may throw any exception.
 */
package com.x.base.core.project.schedule;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job whose run is the subclass's {@link #schedule(JobExecutionContext)}.
 */
public abstract class AbstractJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            this.schedule(jobExecutionContext);
        } catch (Exception e) {
            // Wraps each exception so that it leaves execute as the job's failure to Quartz.
            throw new JobExecutionException(e);
        }
    }

    public abstract void schedule(JobExecutionContext jobExecutionContext) throws Exception;
}
