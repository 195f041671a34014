package expo.modules;

/** Stands for the BuildConfig that Gradle generates for Expo's modules. */
public final class BuildConfig {
    public static final boolean DEBUG = ir.velrolia.rn.srvdriver.BuildConfig.DEBUG;
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
