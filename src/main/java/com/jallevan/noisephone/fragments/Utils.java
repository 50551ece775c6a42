package com.jallevan.noisephone.fragments;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class Utils {

	/**
	 * Colours the picker's wheel, which it draws with its own Paint, and its input field.
	 */
	public static void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
		for (int i = 0; i < numberPicker.getChildCount(); i++) {
			View child = numberPicker.getChildAt(i);
			if (child instanceof EditText) {
				((EditText) child).setTextColor(color);
			}
		}
		try {
			((Paint) pickerField("mSelectorWheelPaint").get(numberPicker)).setColor(color);
		} catch (Exception e) {
			e.printStackTrace();
		}
		numberPicker.invalidate();
	}

	/**
	 * Replaces the drawable of the two lines around the selected value.
	 */
	public static void setDividerColor(NumberPicker numberPicker, int color) {
		try {
			pickerField("mSelectionDivider").set(numberPicker, new ColorDrawable(color));
		} catch (Exception e) {
			e.printStackTrace();
		}
		numberPicker.invalidate();
	}

	private static Field pickerField(String name) throws NoSuchFieldException {
		Field field = NumberPicker.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

}
