package com.torretix.fts;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
