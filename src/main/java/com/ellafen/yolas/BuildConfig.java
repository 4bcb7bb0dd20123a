package com.ellafen.yolas;

/*
 * Auto-generated file. Created by 
 * $feature.template$
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
