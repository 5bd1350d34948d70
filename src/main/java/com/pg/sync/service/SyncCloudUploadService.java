package com.pg.sync.service;

import com.pg.domain.FileInfo;

import java.io.File;
import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * The gateway's sync table and the uploaded copies of its chunks on the cloud drive, which is the
 * folder odbPath.
 */
public class SyncCloudUploadService {

  private final JdbcTemplate jdbcTemplate;

  private final String odbPath;

  public SyncCloudUploadService(DataSource dataSource, String odbPath) {
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    this.odbPath = odbPath;
  }

  /** The sync table entry of the revision, or null. */
  public FileInfo getFileFromPG(String cloudName, String revisionId, boolean flag) {
    return DataAccessUtils.singleResult(jdbcTemplate.query("select device_uuid, chunk_files,"
        + " uploaded_timestamp, file_name, user_name from file_info where revision_id = ?",
        (rs, i) -> new FileInfo(rs.getString(1),
            Arrays.asList(StringUtils.commaDelimitedListToStringArray(rs.getString(2))),
            rs.getLong(3), rs.getString(4), rs.getString(5)),
        Long.valueOf(revisionId)));
  }

  /** Deletes the file's uploaded chunk copies and its sync table entry. */
  public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName) {
    File deviceFolder = new File(odbPath + cloudName, gatewayName + "/" + fileInfo.getDeviceUUID());
    for (String chunk : fileInfo.getChunkFiles()) {
      new File(deviceFolder, chunk).delete();
    }
    jdbcTemplate.update("delete from file_info where device_uuid = ? and file_name = ?"
        + " and user_name = ? and uploaded_timestamp = ?", fileInfo.getDeviceUUID(),
        fileInfo.getFileName(), fileInfo.getUserName(), fileInfo.getUploadedTimestamp());
  }
}
