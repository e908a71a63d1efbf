package com.daltarex.newspapertracking;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
