package am.iri.next;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DESKTOP_LINK_PREVIEW = false;
  public static final String APPLICATION_ID = "am.iri.next";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 472;
  public static final String VERSION_NAME = "0.472.0";
}
