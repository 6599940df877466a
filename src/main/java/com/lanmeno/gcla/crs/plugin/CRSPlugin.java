package com.lanmeno.gcla.crs.plugin;

import gcla.api.GCLAConfig;
import gcla.plugin.spi.GCLAPlugin;

/**
 * CRSPlugin - GCLA2 Plugin to access CRS, based on JavaFX and therefore
 * requires FX-enabled Java runtime.
 *
 */
public final class CRSPlugin implements GCLAPlugin {

    /**
     * Prints the plugin version and how to install it.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        System.out.println("CRS Plugin for GCLA2 (" + Version.VERSION + ").");
        System.out.println("To install - copy to " + GCLAConfig.getConfigDir() + "/" + Version.JARFILE_NAME);
    }

    /**
     * Nothing to initialize.
     */
    @Override
    public void initialize() throws IllegalStateException {
    }

    /**
     * Probes by name, so a runtime without JavaFX yields false instead of failing with a linkage
     * error when JavaFX classes are first used.
     */
    static boolean isValidRuntime() {
        try {
            Class.forName("javafx.application.Platform");
        } catch (ClassNotFoundException ex) {
            return false;
        }
        return true;
    }

    @Override
    public String getVersion() {
        return Version.VERSION;
    }
}
