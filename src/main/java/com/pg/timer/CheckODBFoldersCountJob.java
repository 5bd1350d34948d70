/*
 * When enabled, rebuilds a report at a fixed path. It deletes any old file, creates an empty one
 * and asks the upload service to check the ODB folders of cloud 1. It then writes a creation-time
 * header followed by that output, or by a fallback line when the output is empty. Both services
 * are injected through setters and must be set before the job fires.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/*
 * This job Check ODB folders and no of files
 * 
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CheckODBFoldersCountJob extends QuartzJobBean implements Job {

  private static Logger logger = LoggerFactory.getLogger(CheckODBFoldersCountJob.class);

  private UtilService utilService;

  private UploadService uploadService;

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    if (!PCHelperConstant.isJobEnabled("checkODBFoldersCountJobTrigger")) {
      logger.debug("checkODBFoldersCountJobTrigger ........... disabled");
      return;
    }
    try {
      // If the parent directory does not exist, createNewFile throws an IOException; the catch
      // below logs it, and no report is written.
      File reportFile = new File("/opt/app/reports/odbCheck.log");
      if (reportFile.exists()) {
        reportFile.delete();
      }
      // Deleting and recreating the file means the append call below writes into an empty file, so
      // reports do not pile up across runs.
      reportFile.createNewFile();

      Cloud cloud = utilService.getCloud(1);
      StringBuilder result = new StringBuilder();
      result.append("File created on " + new Date() + "\n");
      // An empty builder is handed in for the service to fill, and the builder it returns is used
      // as the report body.
      StringBuilder checkOdbFolders = uploadService.checkOdbFolders(cloud, new StringBuilder());
      logger.debug("Final..." + checkOdbFolders);
      // An empty result means no folder went over the limit, so the fallback line takes its place.
      if (StringUtils.isEmpty(checkOdbFolders.toString()))
        checkOdbFolders = new StringBuilder("No folders found with files over the limit\n");

      result.append(checkOdbFolders.toString());
      appendStrToFile(reportFile.getAbsolutePath(), result.toString());
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception :" + e.getMessage());
    }

  }

  /**
   * Opens the file in append mode; try-with-resources flushes and closes the writer. Failures are
   * logged and not rethrown, so callers cannot tell whether the write succeeded.
   */
  public static void appendStrToFile(String fileName, String str) {
    // Open given file in append mode.
    try (BufferedWriter out = new BufferedWriter(
        new FileWriter(fileName, true))) {
      out.write(str);
    } catch (IOException e) {
      logger.trace("" + e);
      logger.error("Exception :" + e.getMessage());
    }
  }

  public UploadService getUploadService() {
    return uploadService;
  }

  public void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }

  public UtilService getUtilService() {
    return utilService;
  }

}
