/*
 * Purges synced files that are older than the retention days in each user's sync policy for cloud
 * 1. For each user whose named policy has a positive purge-day count, it computes a cut-off time
 * and fetches the revisions to remove. For each revision, in order, it clears stored chunks or
 * dereferences the sync table, removes shared-file entries, deletes the record and adjusts the
 * overview counters, drops temp-DB backup entries and updates the daily overview. It then sweeps
 * the root chunk directory for files older than the same number of days. Each helper except
 * deleteFileEntryIfFileShared catches and logs its own exceptions.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.time.DateUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlukryptDeleteExpiredSyncFilesJob extends QuartzJobBean {

  private static Logger logger = LoggerFactory.getLogger(BlukryptDeleteExpiredSyncFilesJob.class);

  /**
   * Resolved once when the class loads and passed to every deleteUploadedFiles call.
   */
  private static final String GATEWAY_NAME = PCHelperConstant.getComponentName();

  private UtilService utilService;

  private static final String ERROR_TRYING_TO_DELETE = " error trying to delete ..... ";

  /**
   * 86,400,000 ms; the product is computed in int, where it fits, and then widened to long.
   */
  private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

  private SyncCloudUploadService syncCloudUploadService;

  private static final String ERROR_TRYING_TO_DELETE_FILES_FROM_PG = " error trying to delete files from pg .......";

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
    this.syncCloudUploadService = syncCloudUploadService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    if (!PCHelperConstant.isJobEnabled("blukryptDeleteExpiredSyncFilesTrigger")) {
      logger.debug("BlukryptDeleteExpiredSyncFilesJob ............. disabled");
      return;
    }
    logger.debug("Start of BlukryptDeleteExpiredSyncFilesJob ...................");
    int cloudId = 1;
    // Reassigned from each user's policy, so no value carries from one user to the next.
    int noOfDays = 0;
    Cloud cloud = utilService.getCloud(cloudId);
    String cloudName = cloud.getCloudName();
    List<User> users = utilService.getAllUser(cloudId);
    for (User user : users) {
      if (!StringUtils.isEmpty(user.getSyncPolicyName())) {
        SyncPolicy syncPolicy =
            utilService.getSyncpolicyByName(cloudId, user.getSyncPolicyName());
        if (syncPolicy != null) {
          noOfDays = syncPolicy.getNoOfDaysToPurgeFile();
          if (noOfDays > 0) {
            // The multiplication is done in long because DAY_IN_MS is long; 30 days gives a
            // cut-off 2,592,000,000 ms before now.
            long filesExpiredDate = System.currentTimeMillis() - (noOfDays * DAY_IN_MS);
            // This is the chunk directory directly under the upload root, unlike the per-device
            // chunk directory used in deleteFilesFromPGOrCloud.
            String path = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
            List<FileRevision> files = utilService
                .getAllSyncFilesToBeDeletedByUserName(cloudId, filesExpiredDate, user.getUserName());
            if (!CollectionUtils.isEmpty(files)) {
              for (FileRevision fileRevision : files) {
                if (fileRevision == null)
                  continue;
                deleteFilesFromPGOrCloud(cloud, fileRevision);
                deleteFileEntryIfFileShared(fileRevision);
                deleteFilesFromDb(cloud, fileRevision);
                utilService.removeBackupFromTempDb(cloud, fileRevision.getId(), true);
                // Each deleted revision's size is added to the day of the cut-off time, not to the
                // day the file was uploaded.
                updateDailySyncOverView(cloudId, filesExpiredDate, fileRevision.getSize());
              }
              // The sweep runs only for users who had expired revisions, and the same directory
              // may be swept once for each such user.
              deleteFiles(path, noOfDays);
            }
            logger.error("@@@@End of BlukryptDeleteExpiredSyncFilesJob ..... ");
          }
        }
      }
    }
  }

  /**
   * Truncates the cut-off to midnight before the update, so all deletions for one cut-off day go
   * under one daily key; a parse failure skips only this update.
   */
  private void updateDailySyncOverView(int cloudId, long filesExpiredDate, double size) {
    try {
      filesExpiredDate = convertDateWithTimeStampToDate(filesExpiredDate);
      utilService.updateDailySyncOverView(cloudId, filesExpiredDate, size);
    } catch (Exception e) {
      logger.error("Exception:" + e);
      logger.trace("Exception" + e.getMessage());
    }

  }

  /**
   * The digits in the pattern are literal text, so formatting and then parsing drops the time of
   * day; for example, 15:42 becomes 00:00 of the same day in the JVM's default time zone.
   */
  private long convertDateWithTimeStampToDate(long filesExpiredDate) throws ParseException {
    // Create a DateFormatter object for displaying date in specified format.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.00.00.00");
    Date resultdate = new Date(filesExpiredDate);
    String formattedDate = sdf.format(resultdate);
    Date date = sdf.parse(formattedDate);
    return date.getTime();
  }

  /**
   * The outer try catches failures while building the log message, such as a missing consolidated
   * image. The inner try keeps the two overview updates from running unless deleteRevision
   * succeeds.
   */
  private void deleteFilesFromDb(Cloud cloud, FileRevision revision) {
    try {
      logger.debug(revision.getLastModifiedTime() + " deleteFilesFromDb............. "
          + revision.getConsolidatedImage().getFileName() + " ... user name ...."
          + revision.getUserName());
      try {
        utilService.deleteRevision(cloud.getCloudId(), revision.getId().toString(),
            revision.getConsolidatedImage().getId().toString());
        utilService.updateUserSyncOverview(revision.getUserName(), revision.getSize());
        utilService.updateSyncOverview(revision.getSize());
      } catch (Exception e) {
        logger.debug(ERROR_TRYING_TO_DELETE + e);
        logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
      }
    } catch (Exception e) {
      logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
      logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
    }
  }

  private void deleteFilesFromPGOrCloud(Cloud cloud, FileRevision fileRevision) {
    try {
      String cloudName = cloud.getCloudName();
      FileInfo fileInfo = syncCloudUploadService
          .getFileFromPG(cloudName, fileRevision.getId().toString(), true);
      logger.debug(fileRevision.getId().toString() + "file recieved from pg ......" + fileInfo);

      if (fileInfo != null) {
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
            + fileInfo.getDeviceUUID();
        String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
        for (String fileName : fileInfo.getChunkFiles()) {
          File file;
          try {
            logger.debug("Cloud upload  FILE started ..... " + fileName);
            file = new File(chunkFilePath + "/" + fileName);

            if (file.exists()) {
              logger.debug(" file exists............." + file.getPath() + "......." + file.getName());
              logger.debug(fileInfo.getUploadedTimestamp() + " files to be deleted ............. "
                  + fileInfo.getFileName() + " ... user name ...." + fileInfo.getUserName());
              try {
                // This runs once for every chunk that exists on disk, each time with the whole
                // fileInfo; a failure is logged and the local chunk is still deleted.
                syncCloudUploadService.deleteUploadedFiles(fileInfo, cloudName, GATEWAY_NAME);
              } catch (Exception e) {
                logger.debug(ERROR_TRYING_TO_DELETE + e);
                logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
              }

              file.delete();
              // shift deduplicated copies (file_1, file_2, ...) down one position
              int dedupCount = 1;
              String destPath = file.getPath() + "_" + dedupCount;
              String path = file.getPath();
              while (new File(destPath).exists()) {
                File dedupFile = new File(destPath);
                if (dedupFile.exists()) {
                  if (dedupCount >= 2) {
                    file = new File(path + "_" + (dedupCount - 1));
                  }
                  FileUtils.copyFile(dedupFile, file);
                  dedupFile.delete();
                  dedupCount = dedupCount + 1;
                  destPath = path + "_" + dedupCount;
                }
              }
            } else {
              // A chunk missing on disk only detaches the revision from the sync table, and this
              // happens once for each missing chunk.
              utilService.dereferanceSyncTable(cloud.getCloudId(), cloud.getCloudName(),
                  fileRevision.getUserName(), fileRevision.getId().toString());
            }
          } catch (Exception e) {
            logger.debug(" error trying to delete local file ......." + e);
            logger.error(" error trying to delete local file ......." + e.getMessage());
          }
        }
      } else {
        // When no stored file record exists, the revision is only detached from the sync table.
        utilService.dereferanceSyncTable(cloud.getCloudId(), cloud.getCloudName(),
            fileRevision.getUserName(), fileRevision.getId().toString());
      }
      logger.debug(" after deleting  files from pg ... ");
    } catch (Exception e) {
      logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
      logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
    }
  }

  /**
   * Nothing is caught here, so an exception ends executeInternal and skips the remaining revisions
   * and users.
   */
  private void deleteFileEntryIfFileShared(FileRevision revision) {
    utilService.deleteSharedFileImage(revision.getConsolidatedImage().getDevicePath(),
        revision.getConsolidatedImage().getFileName(), revision.getUserName());
  }

  /**
   * AgeFileFilter accepts files last modified at or before the cut-off. TrueFileFilter makes the
   * walk recurse into every subdirectory. Only files are deleted, never directories, and a missing
   * directory means nothing happens.
   */
  private void deleteFiles(String path, int noOfDays) {
    Date oldestAllowedFileDate = DateUtils.addDays(new Date(), -noOfDays);
    File targetDir = new File(path);
    logger.debug(" Target Directory path to delete old files ........." + path);
    if (targetDir.isDirectory()) {
      Iterator<File> filesToDelete = FileUtils.iterateFiles(targetDir,
          new AgeFileFilter(oldestAllowedFileDate), TrueFileFilter.INSTANCE);
      while (filesToDelete.hasNext()) {
        File fileToDelete = filesToDelete.next();
        FileUtils.deleteQuietly(fileToDelete);
      }
    }
  }
}
