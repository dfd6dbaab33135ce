/*
 * Collects build settings as string key/value pairs and writes them to a properties file so
 * another process can be pointed at them by path. The constructor stores only the optional
 * settings that are non-null and, for a non-empty directory, creates that directory and fixes the
 * file location inside it. saveAndGetPropertiesPath writes whatever entries are set at that moment
 * and returns the absolute path, and deletePropertiesFile removes the file afterwards. The api key
 * argument goes into a field, not into the properties, so storing writes it only if a caller also
 * sets it as a property.
 */
package com.safedk.infra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class BaseWrapperProperties extends Properties {

    private static final long serialVersionUID = 4112578634029874941L;

    /**
     * File name placed inside the constructor's directory, so dir "out" gives out/ followed by
     * this name.
     */
    private static final String PROPS_FILE_NAME = "applovin-quality-service.properties";

    public static final String API_KEY = "api_key";
    public static final String SERVER_URL = "server_url";
    public static final String MAX_SDK_KEY = "max_sdk_key";
    public static final String COMPILE_URL = "compile_url";
    /**
     * Fallback that getCompileUrl returns when no compile url property was set.
     */
    public static final String DEFAULT_API_URL = "https://api.plugin-backend.example";

    public static final String LOGGER_DEBUG_MODE = "logger_debug_mode";

    /**
     * These keys are not set anywhere in this class; callers fill them through the setProperty
     * overloads before saving.
     */
    public static final String INPUT_PATH = "input_classpath";
    public static final String IS_DEBUG_BUILD = "is_debug_build";
    public static final String IS_ILOG = "is_ilog";
    public static final String BOOT_CLASSPATH = "boot_classpath";
    public static final String BUILD_INFO_PATH = "build_info_path";
    public static final String SDKS_VERSIONS_PATH = "sdks_versions_path";
    public static final String SDKS_LIST_PATH = "sdks_list_path";
    public static final String DEX_OUTPUT_DIR = "dex_output_dir";
    public static final String RESOURCES_DIR = "resources_dir";
    public static final String OUTPUT_DIR = "output_dir";
    public static final String MANIFEST_PATH = "manifest_path";
    public static final String PROGUARD_MAPPING_PATH = "proguard_mapping_path";
    public static final String MULTIDEX_KEEP_PATH = "multidex_keep_path";
    public static final String SUPPORT_MULTIDEX = "support_multidex";
    public static final String MINIMAL_MAIN_DEX = "minimal_main_dex";

    String apiKey;

    /**
     * Stays null when the constructor got an empty directory; saving then throws IOException and
     * deleting does nothing.
     */
    File propsFile;

    public BaseWrapperProperties(String apiKey, String compileUrl,
                                String serverUrl, String loggerDebugMode, String isIlog, String isMinimalMainDex,  String dir){
        this.apiKey = apiKey;

        // Properties is a Hashtable and rejects null values, so each optional setting is stored
        // only when given; an absent one makes getProperty return its default or null.
        if (serverUrl != null){
            setProperty(SERVER_URL, serverUrl);
        }

        if (compileUrl != null){
            setProperty(COMPILE_URL, compileUrl);
        }


        if (loggerDebugMode != null) {
            setProperty(LOGGER_DEBUG_MODE, loggerDebugMode);
        }

        if (isIlog != null) {
            setProperty(IS_ILOG, isIlog);
        }

        if (isMinimalMainDex != null) {
            setProperty(MINIMAL_MAIN_DEX, isMinimalMainDex);
        }

        // dir must not be null, since isEmpty is called on it directly.
        if (!dir.isEmpty()) {
            new File(dir).mkdirs();
            propsFile = new File(dir + File.separator + PROPS_FILE_NAME);
        } else {
            propsFile = null;
        }
    }

    /**
     * Saves properties to properties file.
     * @return path to the properties file
     */
    public String saveAndGetPropertiesPath() throws IOException {
        if (propsFile == null){
            throw new IOException("Trying to save WrapperProperties in a null destination");
        }

        // Creates the parent again in case it was removed after construction; mkdirs simply
        // returns false when it already exists.
        propsFile.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(propsFile)) {

            // The try-with-resources closes the stream even when store fails, and store writes a
            // comment line and a timestamp line before the entries.
            this.store(fos, "");
            fos.flush();
            return propsFile.getAbsolutePath();
        }
    }

    /**
     * Deletes properties file
     */
    public void deletePropertiesFile(){
        // The result of delete is ignored, and a file that was never saved is a no-op.
        if (propsFile != null && propsFile.exists()) {
            propsFile.delete();
        }
    }

    /**
     * Stores the value as the text "true" or "false".
     */
    public Object setProperty(String key, boolean value) {
        return setProperty(key, Boolean.toString(value));
    }

    public Object setProperty(String key, File value) {
        // Backslashes become forward slashes, so C:\a\b is stored as C:/a/b and paths read back
        // the same on every platform.
        return setProperty(key, value.getAbsolutePath().replace('\\', '/'));
    }

    public String getCompileUrl() {
        return getProperty(COMPILE_URL, DEFAULT_API_URL);
    }

    public String getApiKey(){
        return apiKey;
    }
}
