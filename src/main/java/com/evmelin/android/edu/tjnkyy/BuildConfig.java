package com.evmelin.android.edu.tjnkyy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
