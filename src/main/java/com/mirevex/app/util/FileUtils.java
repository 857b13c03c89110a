/*
 * Settles where the app keeps its files and reads, writes, deletes and sizes them. getStorageDir
 * picks the base folder from a stored setting, and getSubdirectory joins a folder under it.
 * readFile, writeFile and appendToFile move UTF-8 text, and deleteDirectory removes a folder tree.
 * Every failure is caught inside: path results come back as "error", and writes only print the
 * stack trace.
 */
package com.mirevex.app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

/**
 * File helpers. Failures are reported with the literal "error" rather than null, as callers
 * compare against that string. Paths carry no trailing slash; callers join them with "/".
 */
public class FileUtils {

    /**
     * The one storage folder for favourites, Records and downloads: the app's external files
     * folder when the UseExternalStorage setting is on, otherwise its internal files folder.
     */
    public static String getStorageDir(Context context) {
        // The flag is read from the "DB" preferences on every call, so turning the setting on or
        // off moves all later paths at once. Files already written under the old folder stay where
        // they are.
        File dir = context.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("UseExternalStorage", false)
                ? context.getExternalFilesDir(null) : context.getFilesDir();
        // getExternalFilesDir can return null when shared storage is not mounted. An existing
        // folder passes, and a missing one passes only if mkdirs manages to create it.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns parent/name, creating the folder when it is missing.
     */
    public static String getSubdirectory(String parent, String name) {
        // The parent must already be a path without a trailing slash. For example, ("/data/files",
        // "Records") gives "/data/files/Records".
        File dir = new File(parent, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns the file's text with "\n" line ends, or "error" when it cannot be read.
     */
    public static String readFile(String path) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            // readLine strips "\n", "\r\n" or "\r", and each line gets "\n" back. So "a\r\nb"
            // reads as "a\nb\n", a last line without an end still gains one, and an empty file
            // gives "".
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }
            reader.close();
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    public static void writeFile(String path, String text) {
        // FileOutputStream with append false truncates an existing file before writing.
        write(path, text, false);
    }

    public static void appendToFile(String path, String text) {
        // Creates the file when it is missing and adds the text at its end.
        write(path, text, true);
    }

    private static void write(String path, String text, boolean append) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
            writer.write(text);
            writer.close();
        } catch (Exception e) {
            // The caller gets no signal of a failed write: nothing is returned or rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(String path) {
        File dir = new File(path);
        // listFiles returns null when the path is not a folder or cannot be listed. The delete
        // below then still runs, so a plain file path removes that file.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursing first empties each subfolder, because File.delete only removes a
                    // folder that is already empty.
                    deleteDirectory(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * For example 1572864 gives "1.5 MB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example,
        // 1023 stays "1023 B", 1536 becomes "1.5 KB", and negative sizes stay in B.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // "#0.#" keeps at most one decimal and drops a trailing zero, so 2048 gives "2 KB".
        // DecimalFormat rounds half-even, so 1.25 prints as "1.2".
        return new DecimalFormat("#0.#").format(value) + " " + units[unit];
    }
}
