package com.jalrador.calories;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
