/*
 * Stores height, weight and a type code as ints in one private SharedPreferences file. Each setter
 * writes synchronously, and each getter returns a fixed default when its key is absent.
 */
package com.privano.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveInfo {
    /**
     * All values share one preferences file.
     */
    private static final String MYLYSETTING_PREFERENCES = "daily.info";

    public static void setHeight(Context context, int h) {
        SharedPreferences shared = context.getSharedPreferences(MYLYSETTING_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("height", h);
        // commit blocks until the write finishes and returns whether it succeeded; that result is
        // discarded here.
        editor.commit();
    }

    public static int getHeight(Context context) {
        SharedPreferences shared = context.getSharedPreferences(MYLYSETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns 170 until setHeight has stored a value.
        return shared.getInt("height", 170);
    }
    public static int getWeight(Context context) {
        SharedPreferences shared = context.getSharedPreferences(MYLYSETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns 60 until setWeight has stored a value.
        return shared.getInt("weight", 60);
    }


    public static void setWeight(Context context, int w) {
        SharedPreferences shared = context.getSharedPreferences(MYLYSETTING_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("weight", w);
        editor.commit();
    }

    public static int getType(Context context) {
        SharedPreferences shared = context.getSharedPreferences(MYLYSETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns -1 until setType has stored a value, though a stored -1 reads the same.
        return shared.getInt("type", -1);
    }

    public static void setType(Context context, int type) {
        SharedPreferences shared = context.getSharedPreferences(MYLYSETTING_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("type", type);
        editor.commit();
    }
}
