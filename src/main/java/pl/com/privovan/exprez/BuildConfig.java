package pl.com.privovan.exprez;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.com.privovan.exprez";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "1.10.10";
}
