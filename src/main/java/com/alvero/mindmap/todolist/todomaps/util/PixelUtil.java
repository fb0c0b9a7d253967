/*
 * Converts density-independent pixels to screen pixels, rounding to nearest.
 */
package com.alvero.mindmap.todolist.todomaps.util;

import android.content.Context;

public class PixelUtil {
	public static int dip2px(Context context, int dp) {
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
