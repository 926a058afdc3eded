/*
 * Static helpers that turn a resource name into a drawable or a string, or read a raw resource as
 * UTF-8 text. Each works from the Context it is passed and keeps no state of its own.
 */
package com.ixvozo.flickuma;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's Application. It holds the look-ups by name that the activities share.
 */
public class FKMApplication extends Application {

    /**
     * The drawable resource of that name, or null where there is none.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        // getIdentifier returns 0 when this package has no resource of that name and type, and
        // that 0 is what gives null.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return (id != 0) ? ContextCompat.getDrawable(context, id) : null;
    }

    /**
     * The UTF-8 text of a res/raw file, or null when it cannot be read.
     */
    public static String getJsonString(Context context, int resId) {
        try (InputStream is = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at the end of the stream, and with a non-empty buffer it never
            // returns 0, so the loop stops only there.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            // Decoding once, after all bytes are in, keeps a multi-byte character intact even when
            // it is split across two 4096-byte reads.
            return os.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The string resource of that name. An unknown name throws Resources.NotFoundException.
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
