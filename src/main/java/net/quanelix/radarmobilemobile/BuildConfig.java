package net.quanelix.radarmobilemobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
