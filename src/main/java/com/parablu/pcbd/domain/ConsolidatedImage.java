/*
 * Immutable consolidated image row: its id plus the device path and file name of the file, which
 * file revisions refer to by id.
 */
package com.parablu.pcbd.domain;

public class ConsolidatedImage {

  private final Long id;

  private final String devicePath;

  private final String fileName;

  public ConsolidatedImage(Long id, String devicePath, String fileName) {
    this.id = id;
    this.devicePath = devicePath;
    this.fileName = fileName;
  }

  public Long getId() {
    return id;
  }

  public String getDevicePath() {
    return devicePath;
  }

  public String getFileName() {
    return fileName;
  }
}
