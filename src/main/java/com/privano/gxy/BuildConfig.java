package com.privano.gxy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
