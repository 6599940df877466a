package com.lanmeno.gcla.crs.plugin;

/**
 * Holds the plugin's version text and jar file name as mutable public static strings.
 */
final class Version {

  public static String VERSION = "CRSPlugin development version from 08/28/20 (zvm-dev-3228)";
  public static String JARFILE_NAME = "CRSPlugin.jar";
}
