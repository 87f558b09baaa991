package com.privarix.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
