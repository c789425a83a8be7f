/*
 * Keeps one Gson, handed out by getGson, that writes and reads dates in the yyyy-MM-dd HH:mm:ss
 * form.
 */
package com.prirarix.bridge.agent.app.util.misc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 共享的 Gson 实例
 */
public class GsonUtils {

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public static Gson getGson() {
        return GSON;
    }
}
