package sg.com.dordabex.locum;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
