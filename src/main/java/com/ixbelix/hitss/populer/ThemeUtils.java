/*
 * Reads theme attributes and derives colours from them. The resolve methods use the context's
 * current theme. createThemedContext gives a context whose theme those reads then see.
 */
package com.ixbelix.hitss.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme for the music controls' colours.
 */
public class ThemeUtils {
	/**
	 * The resource id a theme attribute points to, e.g. a style for R.attr.toolbar_theme; 0 if
	 * the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true follows references to the final value; a theme value that is not a resource also
		// leaves resourceId 0.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/**
	 * The context with the given theme applied on top of its own.
	 */
	public static Context createThemedContext(Context context, int theme) {
		// A new wrapper on each call; the given context is not changed.
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The theme's primary text colour (android:textColorPrimary).
	 */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour for a control that is off: the given colour at half its alpha.
	 */
	public static int getInactiveColor(Context context, int color) {
		// Only alpha changes: 0xFF202020 becomes 0x7F202020, since 255 / 2 rounds down to 127.
		return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * The colour a theme attribute holds (the default colour of a colour state list); 0 if
	 * unset.
	 */
	public static int resolveColor(Context context, int attr) {
		// Resolved against the context's theme; the finally returns the array to its pool even if
		// getColor throws.
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}
}
