package com.dsi.ant.antplus.pluginsampler;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
