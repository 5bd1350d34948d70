/*
 * Immutable file revision read by the expiry query in UtilService, carrying the consolidated image
 * its row joins to; its id and its image's id select the rows that deleteRevision removes.
 */
package com.parablu.pcbd.domain;

public class FileRevision {

  private final Long id;

  private final String userName;

  private final long size;

  /**
   * Compared with the expiry cutoff; the tests store epoch milliseconds here.
   */
  private final long lastModifiedTime;

  private final ConsolidatedImage consolidatedImage;

  public FileRevision(Long id, String userName, long size, long lastModifiedTime,
      ConsolidatedImage consolidatedImage) {
    this.id = id;
    this.userName = userName;
    this.size = size;
    this.lastModifiedTime = lastModifiedTime;
    this.consolidatedImage = consolidatedImage;
  }

  public Long getId() {
    return id;
  }

  public String getUserName() {
    return userName;
  }

  public long getSize() {
    return size;
  }

  public long getLastModifiedTime() {
    return lastModifiedTime;
  }

  public ConsolidatedImage getConsolidatedImage() {
    return consolidatedImage;
  }
}
