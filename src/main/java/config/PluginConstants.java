/*
 * Callers inline these compile-time constants, so any change needs every dependent class
 * recompiled.
 */
package config;

/**
 * Build-time constants of the plugin.
 */
public final class PluginConstants {

    /**
     * With false, code under if (DEBUG) can be dropped at compile time.
     */
    public static final boolean DEBUG = false;
    public static final String PLUGIN_ID = "record.wilson.flutter.com.flutter_plugin_record";
    public static final String BUILD_TYPE = "release";
}
