/*
 * Immutable cloud row: its numeric id and its name, which also names the cloud's sync and drive
 * folders.
 */
package com.parablu.pcbd.domain;

public class Cloud {

  private final int cloudId;

  private final String cloudName;

  public Cloud(int cloudId, String cloudName) {
    this.cloudId = cloudId;
    this.cloudName = cloudName;
  }

  public int getCloudId() {
    return cloudId;
  }

  public String getCloudName() {
    return cloudName;
  }
}
