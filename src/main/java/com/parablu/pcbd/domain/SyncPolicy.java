/*
 * Holds a sync policy's purge age in days; the tests show that 0 keeps every revision.
 */
package com.parablu.pcbd.domain;

public class SyncPolicy {

  private final int noOfDaysToPurgeFile;

  public SyncPolicy(int noOfDaysToPurgeFile) {
    this.noOfDaysToPurgeFile = noOfDaysToPurgeFile;
  }

  public int getNoOfDaysToPurgeFile() {
    return noOfDaysToPurgeFile;
  }
}
