/*
 * Holds the ad config text. It decodes a server response through DataEncoder, stores a config in
 * private shared preferences while reporting whether it changed, and reads back the stored config.
 * When nothing is stored, it reads the bundled asset instead. The calls share only the preference
 * file and key, so a stored non-empty config always shadows the asset until it is replaced.
 */
package com.app.adconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weltaria.common.utils.DataEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static com.ads.utils.AdLogger.LogDForConfig;

/**
 * The ad config: the one the server sent last, else the app's asset file {@link #CONFIG_ASSET}.
 */
public class ConfigDecryptor {
    public static final String CONFIG_ASSET = "ads_config.json";
    private static final String SP_NAME = "ads_config";
    private static final String KEY_CONFIG = "net_config";

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ConfigDecryptor instance;

    public static ConfigDecryptor getInstance() {
        if (instance == null) {
            synchronized (ConfigDecryptor.class) {
                if (instance == null) {
                    instance = new ConfigDecryptor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null instead of throwing when DataEncoder rejects the response with
     * IllegalArgumentException, so a null result means the response could not be decoded.
     */
    public String getDecryptConfig(String response) {
        try {
            return DataEncoder.decode(response);
        } catch (IllegalArgumentException e) {
            LogDForConfig("getDecryptConfig cannot decode : " + response);
            return null;
        }
    }

    /** Saves the server's config; answers whether it differs from the saved one. */
    public boolean modifyNetConfig(Context ctx, String config) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // TextUtils.equals treats two nulls as equal, so saving null over no stored value reports
        // no change, and an identical config is not rewritten.
        if (TextUtils.equals(sp.getString(KEY_CONFIG, null), config)) {
            return false;
        }
        sp.edit().putString(KEY_CONFIG, config).apply();
        return true;
    }

    public String getConfigContant(Context ctx) {
        String config = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
        if (!TextUtils.isEmpty(config)) {
            return config;
        }
        // Reached when nothing, or an empty string, is stored. The asset is read whole in 4 KB
        // chunks and decoded as UTF-8, and a missing asset gives null.
        try (InputStream in = ctx.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            LogDForConfig("no config asset " + CONFIG_ASSET);
            return null;
        }
    }
}
