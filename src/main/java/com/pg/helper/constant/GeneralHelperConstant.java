/*
 * Separator appended after the cloud name to form each cloud's sync folder path.
 */
package com.pg.helper.constant;

public final class GeneralHelperConstant {

  public static final String CLOUD_PATH_SEPARATOR = "/";

  private GeneralHelperConstant() {
  }
}
