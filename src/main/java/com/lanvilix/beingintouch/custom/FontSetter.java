/*
 * setDefaultFont loads the asset font and writes it by reflection into the named static Typeface
 * field. It must run before views read that field, so it belongs at app start. A wrong field name
 * only prints a stack trace and leaves the default unchanged.
 */
package com.lanvilix.beingintouch.custom;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (e.g. "SERIF") with a font from the assets, so
 * views that ask for that face show the app's font.
 */
public class FontSetter {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The target object is null because the field is static.
            field.set(null, regular);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
