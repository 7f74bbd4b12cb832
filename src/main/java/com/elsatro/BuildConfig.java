package com.elsatro;

public final class BuildConfig
{
    public static final boolean DEBUG = true;
}
