/*
 * Immutable sync table entry of one uploaded file: its device, the chunk names read from a comma
 * separated column, and the owner, file name and upload time that together select the row to
 * delete.
 */
package com.pg.domain;

import java.util.List;

public class FileInfo {

  private final String deviceUUID;

  /**
   * Chunk file names in stored order, as found in the device's folder.
   */
  private final List<String> chunkFiles;

  private final long uploadedTimestamp;

  private final String fileName;

  private final String userName;

  public FileInfo(String deviceUUID, List<String> chunkFiles, long uploadedTimestamp,
      String fileName, String userName) {
    this.deviceUUID = deviceUUID;
    this.chunkFiles = chunkFiles;
    this.uploadedTimestamp = uploadedTimestamp;
    this.fileName = fileName;
    this.userName = userName;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public List<String> getChunkFiles() {
    return chunkFiles;
  }

  public long getUploadedTimestamp() {
    return uploadedTimestamp;
  }

  public String getFileName() {
    return fileName;
  }

  public String getUserName() {
    return userName;
  }
}
