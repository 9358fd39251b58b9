package com.pririrex.materialthings;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
