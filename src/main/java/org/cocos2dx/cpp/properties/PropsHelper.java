/*
 * Reads java.util.Properties from a plain file or from one entry of a ZIP archive, and writes a
 * Properties set back into an archive by rebuilding it. Both readers try the XML format first and
 * the key=value format second, and keep whichever gives a non-empty result. On a failure they log
 * a warning and return an empty Properties instead of null. The writer copies the archive through
 * a temporary file and moves the original back if the copy fails.
 */
package org.cocos2dx.cpp.properties;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PropsHelper {

    private static final String TAG = PropsHelper.class.getSimpleName();

    /**
     * A null file skips all reading and returns an empty set. The file is opened twice because the
     * XML parse consumes the stream; the two parses are independent, and XML wins when both yield
     * entries.
     */
    public static Properties loadPropertiesFromFile(File file) {

        Properties properties = new Properties();
        Properties propertiesXml = new Properties();
        Properties propertiesPartial = new Properties();

        if(null != file) {
            try {
                FileInputStream is = new FileInputStream(file);
                try {
                    propertiesXml.loadFromXML(is);
                } catch (InvalidPropertiesFormatException ignored) {
                } catch (IOException ignored) {
                } finally {
                    // A failed XML parse leaves the stream open.
                    try { is.close(); } catch (IOException ignored) {}
                }

                is = new FileInputStream(file);
                try {
                    // An IOException here is swallowed, which leaves this set empty.
                    propertiesPartial.load(is);
                    is.close();
                } catch (IOException ignored) {}

                if ((propertiesXml != null) && !propertiesXml.isEmpty()) {
                    properties = propertiesXml;
                }
                else if((propertiesPartial != null) && !propertiesPartial.isEmpty()) {
                    properties = propertiesPartial;
                }
                else {
                    // Thrown only to reach the shared catch below, so an empty or unparsable file
                    // is logged and the method still returns an empty set.
                    throw new InvalidPropertiesFormatException("Invalid properties format or empty");
                }

                Log.d(TAG, "Properties successfully loaded");
            } catch (FileNotFoundException e) {
                Log.w(TAG,
                        "Failed to load properties from file : "
                                + "Properties file not found");
            } catch (InvalidPropertiesFormatException e) {
                Log.w(TAG,
                        "Failed to load properties from file : "
                                + "Invalid properties format or empty");
            }
        }
        return properties;
    }

    /**
     * zipFile is a filesystem path to the archive and configFile is an entry name that getEntry
     * must match exactly. A parsed entry is returned as its Properties. A missing or unparsable
     * entry, or an archive that cannot be opened, gives a logged warning and an empty set.
     */
    public static Properties loadPropertiesFromZip(String zipFile, String configFile) {

        Properties properties = new Properties();
        Properties propertiesXml = new Properties();
        Properties propertiesPartial = new Properties();
        ZipFile zip;

        try {
            ZipEntry ze;
            zip = new ZipFile(new File(zipFile));
            try {

                ze = zip.getEntry(configFile);

                if(ze != null) {
                    try {
                        InputStream is = zip.getInputStream(ze);
                        propertiesXml.loadFromXML(is);
                        is.close();
                    } catch (InvalidPropertiesFormatException e) {
                    } catch (IOException ignored) {}

                    try {
                        // A fresh entry stream is opened for the second format because the first
                        // parse has already read through the first stream.
                        InputStream is = zip.getInputStream(ze);
                        propertiesPartial.load(is);
                        is.close();
                    } catch (IOException ignored) {}


                    if((propertiesXml != null) && !propertiesXml.isEmpty()) {
                        properties = propertiesXml;
                    }
                    else if ((propertiesPartial != null)
                            && !propertiesPartial.isEmpty()) {
                        properties = propertiesPartial;
                    }
                    else {
                        zip.close();
                        throw new InvalidPropertiesFormatException("Invalid properties format or empty");
                    }

                    Log.d(TAG, "Properties successfully loaded");
                }
                else {
                    zip.close();
                    // A missing entry is sent to the same "not found" warning that is used for a
                    // missing file.
                    throw new FileNotFoundException();
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG,
                        "Failed to load properties from file : "
                                + "Properties file not found");
            } catch (InvalidPropertiesFormatException e) {
                Log.w(TAG,
                        "Failed to load properties from file : "
                                + "Invalid properties format or empty");
            }
            zip.close();
        } catch (ZipException e) {
            Log.w(TAG, "Failed access zipFile : ZipException occured");
            e.printStackTrace();
        } catch (IOException e) {
            Log.w(TAG, "Failed access zipFile : IOException occured");
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Rewrites zipFile, copying every entry except configFile, which is replaced by props or
     * appended if absent. The name match ignores case, but the written entry uses configFile's
     * casing. Returns true only when the rewrite finishes; an IOException gives false and leaves
     * the original archive in place.
     */
    public static boolean storePropertiesToZip(File zipFile, String configFile, Properties props) {

        // Stays false unless every entry has been copied and the output stream has been closed.
        boolean result = false;
        try {
            // create temp file
            File temp = File.createTempFile(zipFile.getName(), null);

            // delete it, otherwise we cannot rename existing zip to it.
            temp.delete();

            // move zip to temp file for copying
            if(zipFile.renameTo(temp)) {
                // From here the original bytes exist only in temp, and zipFile is about to be
                // recreated empty; the finally block below is what puts the original back if
                // copying fails.
                ZipInputStream zin;
                ZipOutputStream zipOutputStream;
                byte[] buff = new byte[1024];
                boolean propsFileFound = false;
                zin = new ZipInputStream(new FileInputStream(temp));
                zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
                try {
                    ZipEntry zipEntry;
                    while((zipEntry = zin.getNextEntry()) != null) {
                        // The name comparison ignores case. With configFile
                        // "META-INF/app.properties", an entry named "meta-inf/App.Properties" is
                        // replaced and rewritten under configFile's spelling.
                        if(zipEntry.getName().equalsIgnoreCase(configFile)) {
                            Log.d(TAG, "Props file found, updating");
                            propsFileFound = true;
                            zipOutputStream.putNextEntry(
                                    new ZipEntry(configFile));
                            // Properties.store flushes the shared stream but leaves it open, so
                            // later entries can still follow it.
                            props.store(zipOutputStream, null);
                            zipOutputStream.closeEntry();
                        }
                        else {
                            // Only the name is carried over to the new entry, so other attributes
                            // of the source entry, such as its timestamp or comment, are not
                            // copied. Reading zin returns only the current entry's bytes, then -1
                            // at that entry's end.
                            zipOutputStream.putNextEntry(
                                    new ZipEntry(zipEntry.getName()));
                            int size;
                            while ((size = zin.read(buff)) > 0) {
                                zipOutputStream.write(buff, 0, size);
                            }
                            zipOutputStream.closeEntry();
                        }

                    }
                    // Appends the entry at the end when no name matched, so a successful rewrite
                    // always contains configFile.
                    if(!propsFileFound) {
                        Log.d(TAG, "No props file found, writing new props file");
                        zipOutputStream.putNextEntry(
                                new ZipEntry(configFile));
                        props.store(zipOutputStream, null);
                        zipOutputStream.closeEntry();
                    }
                    zipOutputStream.close();
                    result = true;
                } finally {
                    zin.close();
                    // On success temp holds only the old copy, so it is deleted.
                    if (result) {
                        temp.delete();
                    } else {
                        // The rewrite failed: the partial archive gives way to the original again.
                        try { zipOutputStream.close(); } catch (IOException ignored) {}
                        zipFile.delete();
                        temp.renameTo(zipFile);
                    }
                }
            }
            else {
                // The rename failed, so nothing has been changed and false is returned.
                Log.w(TAG, "Moving to temp file failed");
            }
        } catch (IOException e) {
            Log.w(TAG, "Error while storing poperties");
        }
        return result;
    }

}
