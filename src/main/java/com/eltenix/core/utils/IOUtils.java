/*
 * Persists SDK state objects in the app's private files directory using Java serialization. Each
 * file is named with the given name plus a "1" suffix, optionally inside a subdirectory named
 * after the application key from SDKClient. loadStorage and saveStorage form the read/write pair.
 * Reads fall back to a fresh instance built by reflection whenever the file is missing, empty,
 * unreadable or of the wrong type. All public storage methods except isStorageExist are
 * synchronized on the class, so loads, saves and deletes do not interleave.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class IOUtils {

    public static final String TAG = "IOUtils";

    /**
     * Loads the DataStorage from the unkeyed path. When its level is 1, reads the raw bytes of the
     * "b1" file, renders them as lowercase hex and takes the eight hex digits after the first
     * "7870" as the new level.
     */
    public synchronized static DataStorage loadDataStorage(Context context) {
        DataStorage dataStorage = loadStorage(context, DataStorage.class, DataStorage.NAME, false);

        if (dataStorage.getLevel() == 1) {

            FileInputStream fis = null;
            try {
                // /data/data/*.*.*/files/
                fis = new FileInputStream(new File(
                        context.getFilesDir().getAbsolutePath() +
                        File.separator + "b1"
                )
                );
                int data = 0;
                // The buffer is sized from available(), so a single read is expected to take the
                // whole file.
                byte[] buffer = new byte[fis.available()];
                while (data != -1) {
                    data = fis.read(buffer);
                    String hex = bytesToHex(buffer);
                    // If the marker is missing, indexOf gives -1 and the digits are taken from
                    // index 3. Any failure here, such as too short a string or a value parseHex
                    // rejects, lands in the catch and keeps the level already loaded.
                    int startIndex = hex.indexOf("7870") + 4;
                    String hexValue = hex.substring(startIndex, startIndex + 8);
                    int level = parseHex(hexValue);
                    dataStorage.setLevel(level);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dataStorage;
    }

    /**
     * Looks first at the unkeyed path and only when that is absent at the application-key
     * subdirectory. Returns false when neither exists, else the result of File.delete.
     */
    public synchronized static boolean deleteStorage(Context context, String fileName) {
        String path = context.getFilesDir().getAbsolutePath();
        String key = SDKClient.getInstance().getApplicationKey();

        File file = new File(path + File.separator + fileName + "1");
        if (!file.exists()) {
            CoreLog.d("ElteNix", "Old storage not found, try delete new...");
            file = new File(path + File.separator + key + File.separator + fileName + "1");
        }
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Checks only the unkeyed path, so a file kept in the application-key subdirectory is reported
     * as absent.
     */
    public static boolean isStorageExist(Context context, String fileName) {
        fileName = fileName + "1";
        File file = new File(
                context.getFilesDir().getAbsolutePath() +
                File.separator + fileName
        );
        return file.exists();
    }

    /**
     * The unkeyed path is always tried first, even when keyDependency is true. Otherwise the
     * directory and an empty file are created and a fresh instance is returned. The result may be
     * null if classOfT has no usable public no-argument constructor.
     */
    public synchronized static <T> T loadStorage(
            Context context,
            Class<T> classOfT,
            String name,
            boolean keyDependency
    ) {
        CoreLog.d("ElteNix", "Start load " + name);
        Object result = null;
        FileInputStream fileInputStream = null;

        try {
            File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + name + "1");
            if (f.exists())
                fileInputStream = new FileInputStream(f);
            else {
                new File(context.getFilesDir().getAbsolutePath() + File.separator +
                        (keyDependency ? SDKClient.getInstance().getApplicationKey() + File.separator : "")).mkdirs();
                File file = new File(context.getFilesDir().getAbsolutePath() + File.separator +
                        (keyDependency ? SDKClient.getInstance().getApplicationKey() + File.separator : "") +
                        name + "1");
                if (!file.exists()) {
                    file.createNewFile();
                    return createInstance(classOfT);
                }
                fileInputStream = new FileInputStream(file);
            }

        } catch (FileNotFoundException fnf) {
            CoreLog.e("ElteNix", "File not found " + fnf.getMessage(), fnf);
            return createInstance(classOfT);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Exception while read file " + e.getMessage(), e);
            return createInstance(classOfT);
        }

        ObjectInputStream objectInputStream = null;
        try {
            // An empty file, such as one just created, yields no object, so result stays null and
            // a new instance is returned below.
            if (fileInputStream.available() > 0) {
                objectInputStream = new ObjectInputStream(fileInputStream);
                result = objectInputStream.readObject();
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Exception while readObject " + e.getMessage(), e);
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                // Never null here, because every path above that leaves fileInputStream unset has
                // already returned.
                fileInputStream.close();
            } catch (IOException e) {
                CoreLog.e("ElteNix", "IOException on finally " + e.getMessage(), e);
            }
        }
        try {
            // A stored object of another class fails the cast and is replaced by a new instance.
            if (result == null)
                return createInstance(classOfT);
            else
                return classOfT.cast(result);
        } catch (ClassCastException e) {
            CoreLog.e("ElteNix", "IOException on finally " + e.getMessage(), e);
            return createInstance(classOfT);
        }

    }

    /**
     * Writes to name plus "1", under the application-key subdirectory when keyDependency is true.
     * Returns false for a null object, a file that cannot be opened, or a write error; otherwise
     * returns true.
     */
    public synchronized static boolean saveStorage(Context context, Object object, String name, boolean keyDependency) {
        CoreLog.d("ElteNix", "Start save " + name);
        if (object == null){
            CoreLog.d("ElteNix", name + ": nothing to save");
            return false;
        }

        File f = new File(context.getFilesDir().getAbsolutePath() + File.separator +
                (keyDependency ? SDKClient.getInstance().getApplicationKey() + File.separator : "") +
                name + "1");

        // The directory must exist before FileOutputStream opens the file, or the open fails and
        // the method returns false.
        new File(context.getFilesDir().getAbsolutePath() + File.separator +
                (keyDependency ? SDKClient.getInstance().getApplicationKey() + File.separator : "")).mkdirs();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fos != null) {
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(fos);
                objectOutputStream.writeObject(object);
                objectOutputStream.reset();
            } catch (IOException ex) {
                CoreLog.e("ElteNix", ex.getMessage());
                return false;
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Reads one serialized object and returns it only when it is a String. Any other type, and any
     * open or read error, gives null, with the error logged.
     */
    public synchronized static String loadString(File file) {

        InputStream is = null;
        ObjectInputStream ois = null;

        try {
            is = new FileInputStream(file);
            ois = new ObjectInputStream(is);
            Object object = ois.readObject();
            return object instanceof String ? (String) object : null;
        } catch (FileNotFoundException ex) {
            CoreLog.e("ElteNix", "Couldn't open " + file.getName());
        } catch (StreamCorruptedException ex) {
            CoreLog.e("ElteNix", "StreamCorruptedException");
        } catch (IOException ex) {
            CoreLog.e("ElteNix", "IOException while reading");
        } catch (ClassNotFoundException ex) {
            CoreLog.e("ElteNix", "ClassNotFoundException");
        } finally {
            try {
                if (ois != null)
                    ois.close();
                if (is != null)
                    is.close();
            } catch (IOException ex) {
                CoreLog.e("ElteNix", "IOException while cleaning up", ex);
            }
        }
        return null;
    }


    /**
     * Writes the string as a serialized object through openFileOutput with MODE_PRIVATE. The file
     * is named exactly name, without the "1" suffix the storage methods add, and any earlier
     * content is replaced. Errors are logged, not thrown.
     */
    public static synchronized void saveString(Context context, String name, String object) {

        OutputStream os = null;
        ObjectOutputStream oos = null;

        try {
            os = context.openFileOutput(name, Context.MODE_PRIVATE);

            oos = new ObjectOutputStream(os);
            oos.writeObject(object);

        } catch (IOException ex) {
            CoreLog.e("ElteNix", "Couldn't open " + name + "1 for writing");
            ex.printStackTrace();
        } finally {
            try {
                if (oos != null)
                    oos.close();
                if (os != null)
                    os.close();
            } catch (IOException ex) {
                CoreLog.e("ElteNix", "IOException while cleaning up");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses base-16 text into an int; for example, "0000000a" gives 10. Text above "7fffffff", or
     * any non-hex character, makes Integer.parseInt throw NumberFormatException.
     */
    private static int parseHex(String param) {
        return Integer.parseInt(param.toUpperCase(Locale.getDefault()), 16);
    }

    /**
     * Maps a nibble value from 0 to 15 to its lowercase hex digit.
     */
    private final static String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
            "9", "a", "b", "c", "d", "e", "f"};

    /**
     * The shift sign-extends negative bytes, and the mask keeps only the low four bits, so each
     * index stays in 0 to 15. For example, byte 0x3C gives "3c" and -1 gives "ff".
     */
    private static String byteToHex(byte b) {
        int d1 = b >>> 4 & 0xF;
        int d2 = b & 0xF;
        return hexDigits[d1] + hexDigits[d2];
    }

    /**
     * Returns two hex digits per byte in order, and an empty string for null or empty input.
     */
    private static String bytesToHex(byte[] b) {

        if (b == null || b.length == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder(2 * b.length);
        for (byte aB : b) {
            result.append(byteToHex(aB));
        }
        return result.toString();
    }

    /**
     * Uses the public no-argument constructor. Any reflective failure is logged and null is
     * returned, which loadStorage passes on unchanged.
     */
    private static <T> T createInstance(Class<T> classOfT) {

        CoreLog.d("ElteNix", "Create new " + classOfT.getName());
        try {
            return classOfT.getConstructor().newInstance();
        } catch (InstantiationException e) {
            CoreLog.e("ElteNix", "", e);
        } catch (IllegalAccessException e) {
            CoreLog.e("ElteNix", "", e);
        } catch (NoSuchMethodException e) {
            CoreLog.e("ElteNix", "", e);
        } catch (InvocationTargetException e) {
            CoreLog.e("ElteNix", "", e);
        }
        return null;
    }
}
