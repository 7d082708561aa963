/*
 * Static helpers shared by the screens, grouped by concern. Style sets a font asset on text views,
 * and AccessMemory parses /proc/meminfo. SPreferences names the preferences file and key of the
 * exception list and seeds its defaults once. Dialog builds the three-button confirmation whose
 * buttons map to caller listeners. No state is kept between calls: each call rereads the file or
 * preferences it needs.
 */
package com.welletor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Shared helpers of the screens: fonts, memory figures, the stored exception list and dialogs.
 */
public class Manager {

    public static class Style {

        /**
         * Sets the Roboto-Light typeface from the app's assets on each view.
         */
        public static void roboto(Context context, TextView... views) {
            // The asset is loaded anew on every call; TypefaceSpan keeps a cache instead.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            for (TextView view : views) {
                view.setTypeface(typeface);
            }
        }
    }

    /**
     * Memory figures of the device, in kB, as /proc/meminfo gives them.
     */
    public static class AccessMemory {

        /**
         * Both getters reread the whole file on each call, so two calls can see different moments.
         */
        public static long getMemoryTotal() throws IOException {
            return readMemInfo("MemTotal:");
        }

        public static long getMemoryFree() throws IOException {
            return readMemInfo("MemFree:");
        }

        /**
         * Scans line by line and returns on the first line that begins with the key; the colon in
         * the key keeps a name from matching a longer one that merely starts the same way.
         */
        private static long readMemInfo(String key) throws IOException {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line reads like "MemTotal:        8048576 kB".
                    if (line.startsWith(key)) {
                        // For "MemTotal:        8048576 kB", cutting off the key leaves "
                        // 8048576 kB", dropping "kB" and trimming gives "8048576", parsed to
                        // 8048576 kB; a line of another shape throws NumberFormatException.
                        return Long.parseLong(line.substring(key.length()).replace("kB", "").trim());
                    }
                }
            } finally {
                // Runs on return, on a parse failure and on a read failure alike, so the reader is
                // always closed.
                reader.close();
            }
            // Reached only when no line starts with the key, so callers get an IOException rather
            // than a zero.
            throw new IOException(key + " not found in /proc/meminfo");
        }
    }

    /**
     * The exception list: a JSON array of process and package names that a scan skips.
     */
    public static class SPreferences {

        /**
         * RamActivityTest and ExceptionAppActivity read the list through these same file and key
         * names.
         */
        public static final String SP_NAME_EXCEPTION = "exception";
        public static final String SP_LIST_EXCEPTION = "list_exception";

        /**
         * Writes the default exception list, only when none is stored yet.
         */
        public static void defaultSharedP(Context context) {
            SharedPreferences preferences = context.getSharedPreferences(SP_NAME_EXCEPTION, Context.MODE_PRIVATE);
            // Any stored value, even an empty array or text that is not JSON, counts as present
            // and is left as it is.
            if (!preferences.contains(SP_LIST_EXCEPTION)) {
                JSONArray defaults = new JSONArray();
                defaults.put("system");
                defaults.put("com.android.systemui");
                defaults.put("com.android.phone");
                // commit writes synchronously, so a read right after this call already sees the
                // defaults.
                preferences.edit().putString(SP_LIST_EXCEPTION, defaults.toString()).commit();
            }
        }
    }

    public static class Dialog {

        /**
         * Shows a dialog with the title, the message and three buttons; a click on one runs its
         * listener, with the button as the view, and closes the dialog.
         */
        public static void showDialogConfirmation(Context context, String title, String message,
                                                  final View.OnClickListener accept,
                                                  final View.OnClickListener cancel,
                                                  final View.OnClickListener add) {
            // One listener serves all three buttons and dispatches on which button was pressed.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    View button = ((AlertDialog) dialog).getButton(which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        accept.onClick(button);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        cancel.onClick(button);
                    } else {
                        // Covers BUTTON_NEUTRAL, the "Add to ignore list" button.
                        add.onClick(button);
                    }
                }
            };
            // "Free" calls accept, "Cancel" calls cancel and "Add to ignore list" calls add; each
            // is called without a null check, so callers pass all three.
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Free", listener)
                    .setNegativeButton("Cancel", listener)
                    .setNeutralButton("Add to ignore list", listener)
                    .show();
        }
    }
}
