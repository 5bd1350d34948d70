/*
 * Logs at debug level how many live threads the JVM has, each time Quartz fires it; there is no
 * enable check.
 */
package com.pg.timer;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/*
 * This job logs the current number of threads.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CheckThreadsCount extends QuartzJobBean implements Job {

  private static Logger logger = LoggerFactory.getLogger(CheckThreadsCount.class);



  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    try {
      logger.debug("CheckThreadsCount started.....");
      // getAllStackTraces takes a snapshot of every live thread's stack, and the size of the
      // returned map is the thread count, so each call costs more as the thread count grows.
      logger.debug("%&%&%&%&%&%&%&%&%&%&%& job thread count:"+Thread.getAllStackTraces().size());
    } catch (Exception e) {
      logger.debug("" + e);
      logger.error("" + e.getCause());
    }
  }
}
