package com.alteno.gammapix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.AlteNo.GammaPixSim";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sim";
  public static final String BY ="builder";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "3.6.3";
  public static final String DATE = "2019-09-11T16:08:01.736-0400";
  public static final boolean DEBUG = false;
  public static final Class<?> SERVICE_CLASS = com.alteno.gammapix.GammaPixSimService.class;
}
