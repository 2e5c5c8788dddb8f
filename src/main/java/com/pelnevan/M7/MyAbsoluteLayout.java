/*
 * Lets layout XML refer to the platform's absolute layout by this class's name.
 */
package com.pelnevan.M7;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * The platform's AbsoluteLayout under the app's name, so that layouts and VideoPlayer place views
 * by x and y.
 */
@SuppressWarnings("deprecation")
public class MyAbsoluteLayout extends AbsoluteLayout
{
	/**
	 * Inflating from a layout calls this two-argument constructor.
	 */
	public MyAbsoluteLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
