/*
 * When its trigger is enabled, asks the utility service to delete chunks no longer referenced in
 * cloud 1, logging start and end at error level so they appear under default log levels. Nothing
 * is caught, so a failure leaves the job.
 */
package com.pg.timer;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/*
 * This job cleans up chunks which are no longer referenced.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ChunkDeletionJob extends QuartzJobBean implements Job {

  private static Logger logger = LoggerFactory.getLogger(ChunkDeletionJob.class);

  private UtilService utilService;

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    if (!PCHelperConstant.isJobEnabled("chunkDeletionJobTrigger")) {
      logger.debug("ChunkDeletionJob ........... disabled");
      return;
    }
    logger.error("@@@@ChunkDeletionJob started ..... ");
    // The end message is logged only if this call returns normally.
    utilService.deleteUnReferencedChunks(1);
    logger.error("@@@@End of ChunkDeletionJob ..... ");
  }
}
