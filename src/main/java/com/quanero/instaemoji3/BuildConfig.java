package com.quanero.instaemoji3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
