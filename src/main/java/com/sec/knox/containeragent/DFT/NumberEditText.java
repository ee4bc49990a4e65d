/*
 * Number-only text field that starts at "0", puts "0" back when it is left empty and loses focus,
 * and resets to "0" when disabled or hidden. getInt and setInt convert between the text and an
 * int. The focus listener reuses getInt to normalise what was typed.
 */
package com.sec.knox.containeragent.DFT;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class NumberEditText extends EditText {

	public NumberEditText(Context context) {
		super(context, null);
		initialize();
	}

	public NumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
		initialize();
	}

	public NumberEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	@Override
	public void setEnabled(boolean enable) {
		// Disabling wipes the value to 0 and greys the text; enabling restores the blue colour but
		// not the earlier value.
		if (!enable) {
			super.setText("0");
			super.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
		} else {
			super.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
		}

		super.setFocusable(enable);
		super.setEnabled(enable);
	}

	@Override
	public void setVisibility(int visibility) {

		// Hiding also wipes the value, so a field that is shown again reads 0.
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			super.setText("0");
		}

		super.setVisibility(visibility);
	}

	public void setInt(int intValue) {
		super.setText(String.valueOf(intValue));
	}

	public int getInt() {
		String sString = getText().toString();
		// Empty text, and text beyond int range, reads as 0.
		try {
			return sString.length() != 0 ? Integer.parseInt(sString) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void initialize() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
		if (super.getText().length() == 0) {
			super.setText("0");
			// Moves the cursor after the 0 so that typing appends to it.
			super.setSelection(getText().length());
		}

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (getText().length() == 0) {
						NumberEditText.this.setText("0");
						NumberEditText.this.setSelection(getText().length());
					}
					// Reparsing strips leading zeros, e.g. "007" becomes "7"; a number beyond int
					// range becomes "0".
					NumberEditText.this.setText(String.valueOf(getInt()));
				} else {
					NumberEditText.this.setSelection(getText().length());
				}
			}
		});
	}
}
