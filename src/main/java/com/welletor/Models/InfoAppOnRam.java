/*
 * Holds one running app for the RAM list. The activity builds it with the package, label, icon,
 * PSS size and pid, and sets the checkbox listener afterwards. AdapterRam reads the getters and
 * state to fill a row.
 */
package com.welletor.Models;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A running app as RamActivity lists it: its package, label, icon and memory (PSS in kB).
 */
public class InfoAppOnRam {

    private final String packageName;
    private final String appName;
    private final Drawable icon;
    /**
     * In kB; AdapterRam divides by 1024, so 204800 shows as "200 MB".
     */
    private final long size;
    private final int pid;
    /**
     * Not final and not set by the constructor: it stays null until setClick, and a row bound
     * before then gets a checkbox with no listener.
     */
    private View.OnClickListener click;

    /**
     * Whether the app is ticked to be freed; every listed app starts counted.
     */
    public boolean state = true;

    public InfoAppOnRam(String packageName, String appName, Drawable icon, long size, int pid) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.size = size;
        this.pid = pid;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getSize() {
        return size;
    }

    public View.OnClickListener getClick() {
        return click;
    }

    /**
     * The listener of the row's checkbox.
     */
    public void setClick(View.OnClickListener click) {
        this.click = click;
    }
}
