package Melleren.APK.JobTone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
