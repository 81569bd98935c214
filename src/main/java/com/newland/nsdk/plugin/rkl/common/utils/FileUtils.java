/*
 * Reads a text asset through the context's AssetManager and returns it as one string, turning any
 * read failure into an NSDKDeviceException with code -1.
 */
package com.newland.nsdk.plugin.rkl.common.utils;

import android.content.Context;

import com.newland.nsdk.plugin.rkl.common.NSDKDeviceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's asset files.
 */
public class FileUtils {

    /**
     * The asset's text, each line ending with "\n". A failed read throws code -1.
     */
    public static String readFromAssets(Context context, String path) throws NSDKDeviceException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops each line terminator, so every line, the last one included, ends
                // with a single "\n": "a\r\nb" becomes "a\nb\n", and an empty asset gives "".
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(-1, String.format("Failed to read asset: %s", path), e);
        }
        return builder.toString();
    }
}
