/*
 * Restores files for users who are still in the local black-list records of cloud 1 but are no
 * longer on the main black list. It loads the cloud and the main list, collects the unique local
 * user names, and removes every name still on the main list. It then restores each remaining
 * user's files in parallel through the utility service. Nothing is caught, so any exception leaves
 * the job.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/* This job restores the files of users that are black listed locally
 * but no longer present in the main black list.
 */
@DisallowConcurrentExecution
public class BlackListUserCleanerJob extends QuartzJobBean {

  private static Logger logger = LoggerFactory.getLogger(BlackListUserCleanerJob.class);
  private UtilService utilService;

  public UtilService getUtilService() {
    return utilService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    if (!PCHelperConstant.isJobEnabled("blackListUserCleanerJobTrigger")) {
      logger.debug("BlackListUserCleanerJob ............... disabled");
      return;
    }
    int cloudId = 1;
    // The cloud is dereferenced for its name below and is passed to every restore call, so this
    // lookup must find cloud 1.
    Cloud cloud = utilService.getCloud(cloudId);
    List<BlackListUser> blackListUsers = utilService.getAllBlackListUsers(cloudId);
    logger
        .debug("************* Black List User Cleaner Job started ***********" + CollectionUtils.isEmpty(blackListUsers));
    List<String> localBlackListUsers =
        utilService.getAllUniqueBlackListUsersFromLocal(cloudId, cloud.getCloudName());
    logger.debug("@@@@BlackListUserFilesRetryJob started .... ");
    // skip users that are still in the main black list
    List<String> blackListUsersFromMain = new ArrayList<>();
    // The loop iterates this list directly, so getAllBlackListUsers must return a list, possibly
    // empty; the isEmpty log above accepts null but this loop does not.
    for (BlackListUser blackListUser : blackListUsers) {
      logger.debug("..check user... " + blackListUser.getUserName());
      blackListUsersFromMain.add(blackListUser.getUserName());
    }
    // The list returned by the service is mutated in place, and every occurrence of each main-list
    // name is removed; for example, local [a, b, c] with main [b] leaves [a, c].
    localBlackListUsers.removeAll(blackListUsersFromMain);
    logger.debug("..localBlackListUsers..." + localBlackListUsers.size());

    logger.debug("************* Black List User Cleaner Job started ***********");
    if (!CollectionUtils.isEmpty(localBlackListUsers)) {
      // Restores run concurrently on the common fork-join pool, so
      // restoreMultiFileForBlackListUser is called for different users at the same time; an
      // exception in one call ends the stream and leaves this method.
      localBlackListUsers.parallelStream().forEach(userName -> {
        logger.debug("... unique users list ..." + userName);
        utilService.restoreMultiFileForBlackListUser(userName, cloud);
        logger.debug("... user file moved... ");
      });
    }

  }

}
