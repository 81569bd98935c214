/*
 * Loads the key-injection settings into an RKLConfig through one lazily created shared instance,
 * reading a JSON file line by line and parsing it with Gson. Any failure becomes an RKLException
 * whose code marks either an empty path or a read error.
 */
package com.newland.rkl.config;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.processor.nl.LocationUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 密钥自动代装配置文件解析工具类<br>
 */
public class RKLConfigUtils {
    private static volatile RKLConfigUtils instance;

    private RKLConfigUtils() { }

    public static RKLConfigUtils getInstance() {
        if (instance == null) {
            // Synchronizes on LocationUtils.class, the same monitor LocationUtils uses when it
            // first creates its own instance.
            synchronized (LocationUtils.class) {
                if (instance == null) {
                    instance = new RKLConfigUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 密钥自动代装配置文件读取<br>
     *
     * @param path 配置文件路径
     * @return 配置参数
     * @throws RKLException
     */
    public RKLConfig readConfig(String path) throws RKLException {
        if (TextUtils.isEmpty(path)) {
            throw new RKLException(RKLException.CONFIG_PATH_EMPTY, "Config path shall not be empty.");
        }

        BufferedReader reader = null;
        final StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line;
            // readLine drops line breaks, so lines are joined with nothing between them; JSON
            // still parses because whitespace between tokens is optional.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            String content = builder.toString();
            Log.d("RKLConfigUtils", String.format("RKL config: %s", content));
            // Gson returns null for empty content, so an empty file yields a null config rather
            // than an exception.
            return new Gson().fromJson(content, RKLConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RKLException(RKLException.CONFIG_READ_ERROR, "Failed to read config file.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
