/*
 * Runs the gateway's cleanup steps against one JDBC data source and the cloud's local sync folder:
 * lookups of clouds, users, policies and expired revisions; deletes and size decrements on the
 * sync tables; and file sweeps that drop orphan chunks and backups or move a black listed user's
 * held files back. Every folder path starts from the sync path that PCHelperConstant gives for the
 * cloud name, whose subfolders are treated as devices with a chunk folder, beside the blackList
 * folder of per-user holds. The static holdFolder and restore are shared with UploadService, so
 * both restore paths use one layout.
 */
package com.pg.service;

import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ConsolidatedImage;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * Reads and cleans the gateway's tables and its local sync folders.
 */
public class UtilService {

  /**
   * Name of the folder inside a cloud's sync folder that holds one subfolder of files per black
   * listed user.
   */
  static final String BLACK_LIST = "blackList";

  private final JdbcTemplate jdbcTemplate;

  public UtilService(DataSource dataSource) {
    this.jdbcTemplate = new JdbcTemplate(dataSource);
  }

  public Cloud getCloud(int cloudId) {
    // queryForObject throws when no cloud row has this id, so callers such as
    // deleteUnReferencedChunks fail instead of getting null.
    return jdbcTemplate.queryForObject("select cloud_id, cloud_name from cloud where cloud_id = ?",
        (rs, i) -> new Cloud(rs.getInt(1), rs.getString(2)), cloudId);
  }

  public List<User> getAllUser(int cloudId) {
    return jdbcTemplate.query("select user_name, sync_policy_name from users where cloud_id = ?",
        (rs, i) -> new User(rs.getString(1), rs.getString(2)), cloudId);
  }

  /** The policy of that name, or null. */
  public SyncPolicy getSyncpolicyByName(int cloudId, String policyName) {
    // singleResult turns an empty list into null and throws if two rows share the name; a null
    // policy name matches no row under SQL equality, so it also yields null.
    return DataAccessUtils.singleResult(jdbcTemplate.query(
        "select no_of_days_to_purge_file from sync_policy where cloud_id = ? and policy_name = ?",
        (rs, i) -> new SyncPolicy(rs.getInt(1)), cloudId, policyName));
  }

  public List<BlackListUser> getAllBlackListUsers(int cloudId) {
    return jdbcTemplate.query("select user_name from black_list_user where cloud_id = ?",
        (rs, i) -> new BlackListUser(rs.getString(1)), cloudId);
  }

  /** The user's revisions last modified before date, each with its consolidated image. */
  public List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int cloudId, long date,
      String userName) {
    // The inner join drops revisions with no image row, and the cutoff is strict: a revision
    // modified exactly at date is kept.
    return jdbcTemplate.query("select r.id, r.user_name, r.size, r.last_modified_time, c.id,"
        + " c.device_path, c.file_name from file_revision r"
        + " join consolidated_image c on c.id = r.consolidated_image_id"
        + " where r.cloud_id = ? and r.user_name = ? and r.last_modified_time < ?",
        (rs, i) -> new FileRevision(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getLong(4),
            new ConsolidatedImage(rs.getLong(5), rs.getString(6), rs.getString(7))),
        cloudId, userName, date);
  }

  /** Deletes the revision, and its consolidated image once no revision refers to it. */
  public void deleteRevision(int cloudId, String revisionId, String imageId) {
    // The revision row goes first so that the not exists check below no longer sees it.
    jdbcTemplate.update("delete from file_revision where cloud_id = ? and id = ?", cloudId,
        Long.valueOf(revisionId));
    // Example: revisions 100 and 101 both use image 10; deleting 100 keeps image 10 because 101
    // still refers to it.
    jdbcTemplate.update("delete from consolidated_image c where c.id = ? and not exists"
        + " (select 1 from file_revision r where r.consolidated_image_id = c.id)",
        Long.valueOf(imageId));
  }

  public void updateUserSyncOverview(String userName, long size) {
    // Subtracts rather than sets, so the caller passes the freed size; a user with no row is left
    // alone without error.
    jdbcTemplate.update("update user_sync_overview set size = size - ? where user_name = ?", size,
        userName);
  }

  public void updateSyncOverview(long size) {
    // No where clause, so every row of sync_overview is reduced.
    jdbcTemplate.update("update sync_overview set size = size - ?", size);
  }

  public void updateDailySyncOverView(int cloudId, long day, double size) {
    // DAY is quoted so it is read as a column identifier; only the row whose day equals the given
    // value exactly is reduced.
    jdbcTemplate.update(
        "update daily_sync_overview set size = size - ? where cloud_id = ? and \"DAY\" = ?", size,
        cloudId, day);
  }

  public void removeBackupFromTempDb(Cloud cloud, Long revisionId, boolean flag) {
    jdbcTemplate.update("delete from temp_backup where cloud_id = ? and revision_id = ?",
        cloud.getCloudId(), revisionId);
  }

  public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
    jdbcTemplate.update(
        "delete from shared_file where device_path = ? and file_name = ? and user_name = ?",
        devicePath, fileName, userName);
  }

  /** Removes the user's sync table entry of the revision. */
  public void dereferanceSyncTable(int cloudId, String cloudName, String userName,
      String revisionId) {
    jdbcTemplate.update("delete from file_info where revision_id = ? and user_name = ?",
        Long.valueOf(revisionId), userName);
  }

  /** Deletes the file of each backup marked deleted, then its row. */
  public void deleteAllDeletedBackupFiles(int cloudId) {
    // queryForList yields one column map per row, keyed by column label; the boolean deleted
    // column alone is the filter.
    for (Map<String, Object> backup : jdbcTemplate.queryForList(
        "select id, file_path from backup_file where cloud_id = ? and deleted", cloudId)) {
      // A file already gone is no obstacle: delete just returns false and the row below is still
      // removed.
      new File((String) backup.get("file_path")).delete();
      jdbcTemplate.update("delete from backup_file where id = ?", backup.get("id"));
    }
  }

  /**
   * Deletes each chunk file of a device folder that no sync table entry of that device lists; a
   * deduplicated copy name_N counts as name.
   */
  public void deleteUnReferencedChunks(int cloudId) {
    // Resolving the cloud name through getCloud throws when no cloud has this id.
    String syncPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(
        getCloud(cloudId).getCloudName());
    // listFiles returns null when the sync folder is absent, which is treated as no devices.
    File[] devices = new File(syncPath).listFiles(File::isDirectory);
    for (File device : devices == null ? new File[0] : devices) {
      // Each subfolder is taken as a device named by its UUID; one without a chunk folder, such as
      // blackList, is skipped.
      File[] chunks = new File(device, "chunk").listFiles(File::isFile);
      if (chunks == null) {
        continue;
      }
      Set<String> listed = new HashSet<>();
      // Every sync entry of the device adds its comma separated chunk names; entries with no
      // chunks add nothing.
      for (String names : jdbcTemplate.queryForList(
          "select chunk_files from file_info where device_uuid = ?", String.class,
          device.getName())) {
        listed.addAll(Arrays.asList(StringUtils.commaDelimitedListToStringArray(names)));
      }
      for (File chunk : chunks) {
        // Only one trailing _digits group is stripped: c1_2 is kept when c1 is listed, a_1_2 maps
        // to a_1, and c_1 is deleted when c is not listed.
        if (!listed.contains(chunk.getName())
            && !listed.contains(chunk.getName().replaceFirst("_\\d+$", ""))) {
          chunk.delete();
        }
      }
    }
  }

  /** The users whose files are held under the black list folder; modifiable, empty when none. */
  public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String cloudName) {
    // Users come from folder names rather than the database, so the held folder of a user still
    // black listed is listed too.
    File[] holds = new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName),
        BLACK_LIST).listFiles(File::isDirectory);
    List<String> userNames = new ArrayList<>();
    for (File hold : holds == null ? new File[0] : holds) {
      userNames.add(hold.getName());
    }
    return userNames;
  }

  /** Moves every held file of the user back to the user's folder and removes the emptied hold. */
  public void restoreMultiFileForBlackListUser(String userName, Cloud cloud) {
    // Files move in listFiles order; a failed move throws out of the loop and leaves the remaining
    // files held.
    File hold = holdFolder(userName, cloud);
    File[] files = hold.listFiles();
    for (File file : files == null ? new File[0] : files) {
      restore(file, userName, cloud);
    }
    // delete removes only an empty directory, so the hold stays if any file was not moved.
    hold.delete();
  }

  static File holdFolder(String userName, Cloud cloud) {
    // Gives the sync path, then blackList, then a folder named after the user: one of the folders
    // that getAllUniqueBlackListUsersFromLocal lists.
    return new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(
        cloud.getCloudName()) + BLACK_LIST, userName);
  }

  static void restore(File heldFile, String userName, Cloud cloud) {
    // The user's folder is created if missing, and REPLACE_EXISTING overwrites a file of the same
    // name already there.
    Path userFolder = new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(
        cloud.getCloudName()), userName).toPath();
    try {
      Files.createDirectories(userFolder);
      Files.move(heldFile.toPath(), userFolder.resolve(heldFile.getName()),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
