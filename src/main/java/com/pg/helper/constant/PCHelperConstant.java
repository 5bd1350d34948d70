package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of application.properties, loaded once from the class path.
 */
public final class PCHelperConstant {

  private static final Properties PROPERTIES = new Properties();

  static {
    try (InputStream in = PCHelperConstant.class.getResourceAsStream("/application.properties")) {
      PROPERTIES.load(in);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private PCHelperConstant() {
  }

  /** A job runs only when its trigger's key is set to true; an absent key disables it. */
  public static boolean isJobEnabled(String triggerKey) {
    return Boolean.parseBoolean(PROPERTIES.getProperty(triggerKey));
  }

  public static String getComponentName() {
    return PROPERTIES.getProperty("componentName");
  }

  /** The cloud's local sync folder, ending with the separator. */
  public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
    return PROPERTIES.getProperty("defaultSyncUploadPath") + cloudName
        + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
  }
}
