package com.safedk.infra;

/**
 * Build config meta file.
 */
public final class BuildConfig {
        public static final String WRAPPER_VERSION = "2.11.3";
        public static final String PLUGIN_VERSION = "4.9.3";
        public static final String APP_DEX_VERSION = "5.9.13";
}
