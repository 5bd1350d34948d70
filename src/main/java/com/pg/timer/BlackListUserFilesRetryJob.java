/*
 * For cloud 1, takes the unique locally black-listed user names and, in parallel, asks the upload
 * service to restore one file for each user, logging whether that move succeeded. It does not
 * check whether its trigger is enabled, so it works on every firing. Exceptions are caught and
 * logged once for the whole run, and users left over are picked up again on the next firing.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/*
 * This job restores one file per locally black listed user.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlackListUserFilesRetryJob extends QuartzJobBean implements Job {

  private static Logger logger = LoggerFactory.getLogger(BlackListUserFilesRetryJob.class);

  public static final String ENCRYPTED = "/encrypted/";
  public static final String CHUNK = "/chunk/";
  private UploadService uploadService;
  private UtilService utilService;

  public void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    logger.debug("@@@@BlackListUserFilesRetryJob started ..... ");
    try {
      // cloud id is always 1
      Cloud cloud = utilService.getCloud(1);
      int cloudId = 1;
      logger.debug("@@@@BlackListUserFilesRetryJob started ..1... ");
      utilService.getAllBlackListUsers(cloudId);
      List<String> uniqueBlackListUserLocal =
          utilService.getAllUniqueBlackListUsersFromLocal(cloudId, cloud.getCloudName());
      if (!CollectionUtils.isEmpty(uniqueBlackListUserLocal)) {
        // If any user's restore throws, the parallel stream stops and the outer catch logs it, so
        // the users not yet reached wait for the next run.
        uniqueBlackListUserLocal.parallelStream().forEach((userName) -> {
          logger.debug("... unique users list ..." + userName);
          // The result is only logged; a false result is not retried within this run.
          boolean isMoved = uploadService.restoreOneFileForBlackListUser(userName, cloud);
          logger.debug("... user file movved... " + isMoved);
        });
      }
      logger.debug("@@@@BlackListUserFilesRetryJob ended ..5... ");

    } catch (Exception e) {
      logger.error(" exception in BlackListUserFilesRetryJob......." + e.getMessage());
      logger.trace("exception in BlackListUserFilesRetryJob ......." + e);
    }


  }
}
