/*
 * Quartz job that, when its trigger is enabled, asks the utility service to purge backup files
 * already marked as deleted for cloud 1. Any Exception is logged and swallowed, so the scheduler
 * sees every run as completed.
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

/**
 * Quartz never runs two executions of the same job definition at once, so a slow purge delays the
 * next firing rather than overlapping it.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupFilesDeletionJob extends QuartzJobBean implements Job {

  private static Logger logger = LoggerFactory.getLogger(BackupFilesDeletionJob.class);

  private UtilService utilService;

  public UtilService getUtilService() {
    return utilService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    // The flag is read on every firing, so turning off this trigger name in configuration stops
    // the work without unscheduling the job.
    if (!PCHelperConstant.isJobEnabled("backupFilesDeletionTrigger")) {
      logger.debug("BackupFilesDeletionJob ............. disabled");
      return;
    }
    try {
      logger.debug("@@@BackupFilesDeletionJob job started");
      utilService.deleteAllDeletedBackupFiles(1);
      logger.debug("@@@BackupFilesDeletionJob job end");
    } catch (Exception e) {
      logger.trace("Eception" + e);
      logger.error("Exception" + e.getMessage());
    }

  }
}
