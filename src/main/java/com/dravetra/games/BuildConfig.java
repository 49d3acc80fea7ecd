package com.dravetra.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
