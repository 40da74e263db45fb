/*
 * Holds fixed build constants: application id, build type, debug flag, and version code and name.
 */
package app.build;

public final class BuildInfo {
  public static final String APPLICATION_ID = "com.ralvaza.networkmonitor";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1783025518;
  public static final String VERSION_NAME = "7.8.4 (24d9060)";
}
