/*
 * Holds the user name of one row read from the black_list_user table.
 */
package com.parablu.pcbd.domain;

public class BlackListUser {

  private final String userName;

  public BlackListUser(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }
}
