/*
 * Text span that draws and measures with a typeface loaded from the app's assets. Each instance
 * takes its typeface from a static name-keyed cache, filling it on the first use of a name.
 */
package com.welletor.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the spanned text in a typeface from the app's assets. Each asset is loaded once.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Shared by all instances and never cleared, so each named asset is loaded once per process.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        // Locking the map makes the lookup and the put one step, so two threads cannot both load
        // the same asset.
        synchronized (typefaces) {
            Typeface loaded = typefaces.get(typefaceName);
            if (loaded == null) {
                loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
                typefaces.put(typefaceName, loaded);
            }
            typeface = loaded;
        }
    }

    /**
     * Measuring with the same typeface as drawing keeps the laid-out widths equal to the glyphs
     * drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
