/*
 * Immutable user row of one cloud with its sync policy name, which may be null or match no policy
 * row.
 */
package com.parablu.pcbd.domain;

public class User {

  private final String userName;

  private final String syncPolicyName;

  public User(String userName, String syncPolicyName) {
    this.userName = userName;
    this.syncPolicyName = syncPolicyName;
  }

  public String getUserName() {
    return userName;
  }

  public String getSyncPolicyName() {
    return syncPolicyName;
  }
}
