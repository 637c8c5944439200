package com.calmeren.adamlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
