package com.dalsaria.melt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
