/*
 * Builds anti-aliased text paints from a size and a bold flag, caches a line height, and offers a
 * color setter that returns the Font so calls can be chained.
 */
package net.rim.device.api.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Uses Android's TextPaint to implement Blackberry-like functionality.
 */
public class Font extends TextPaint {
    
    public final static int BOLD = 1;

    private int height = -1;

    public Font() {
	super(Paint.ANTI_ALIAS_FLAG);
    }

    public Font(int size) {
	this(size, 0);
    }

    public Font(int size, int flags) {
	this();
	if ((flags & BOLD) != 0) {
	    setTypeface(Typeface.DEFAULT_BOLD);
	}
	setTextSize(size);
    }

    public int getHeight() {
	if (height == -1) {
	    // Passing null returns the font's recommended line spacing in pixels. It is computed once
	    // and not refreshed after later size or typeface changes.
	    height = getFontMetricsInt(null);
	}
	return height;
    }

    public Font setAndroidColor(int color) {
	setColor(color);
	return this;
    }
}
