// Stand-in for MMKV (com.tencent:mmkv), whose native library can't load on the JVM: the same key-value calls,
// kept in a properties file under the app's files directory so values last across restarts.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class MMKV {
    private static File root;
    private static MMKV defaultInstance;
    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        try (FileReader reader = new FileReader(file)) {
            values.load(reader);
        } catch (IOException ignored) {
        }
    }

    public static String initialize(Context context) {
        root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        defaultInstance = null;
        return root.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (root == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        if (defaultInstance == null) defaultInstance = new MMKV(new File(root, "mmkv.default"));
        return defaultInstance;
    }

    public synchronized boolean encode(String key, boolean value) {
        values.setProperty(key, String.valueOf(value));
        // Each encode rewrites the whole store as Java properties text. Real MMKV keeps a binary,
        // memory-mapped file, so files written by the real library can't be read here.
        try (FileWriter writer = new FileWriter(file)) {
            values.store(writer, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
