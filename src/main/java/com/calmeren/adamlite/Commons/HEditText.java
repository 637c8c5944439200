package com.calmeren.adamlite.Commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class HEditText extends EditText {
	int StartPosition = 0;
	HEditText instance;
	public HEditText(Context context) {
		super(context);
	}
	public HEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	/**
	 * Keeps the first StartPosition+1 characters as a fixed prefix: focus or a click moves the
	 * cursor past it, and delete is swallowed where it would reach into the prefix.
	 */
	public void Init(int _start)
	{
		StartPosition = _start;
		instance = this;
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				int position = instance.getSelectionStart();
				if(position <= StartPosition)
					instance.setSelection(StartPosition+1);
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = instance.getSelectionStart();
				if(position <= StartPosition)
					instance.setSelection(StartPosition+1);
			}
		});
		setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {

					// Returning true consumes the key. For example, StartPosition 2 blocks delete
					// at length 3 or less, and with the cursor at 3 or before it.
					if(instance.getText().length() <= (StartPosition+1) || instance.getSelectionEnd() <= (StartPosition+1))
						return true;
					else
						return false;
				}
				return false;
			}
		});
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// Consuming the long click stops the default long-press handling from running.
				return true;
			}
		});
	}

	public String getTextValue()
	{
		// Strips the prefix. This throws if the text is shorter than StartPosition+1 characters.
		return getText().toString().substring(StartPosition+1);
	}
}
