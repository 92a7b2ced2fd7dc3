/*
 * Keeps the dialog built by this builder, an optional single-line text field, and a caller-set
 * source and tag together. The code reacting to the dialog can use these to tell which alert it
 * came from and to read the field's text.
 */
package com.melmenex.iconeluce;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MTAlert extends AlertDialog.Builder {
	public AlertDialog dialog = null;
	public EditText inputBox = null;
	public MainActivity.BD_ALERT_VIEWS source = MainActivity.BD_ALERT_VIEWS.AVT_NULL;
	public int tag = 0;

	public MTAlert(Context context) {
		super(context);
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();
		return dialog;
	}
	
	/**
	 * Also clears the input view, so a later create() from this builder does not show the old
	 * field.
	 */
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
		if (inputBox != null) {
			setView(null);
			inputBox = null;
		}
	}
	
	public void addInputBox() {
		inputBox = new EditText(getContext());
		LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		inputBox.setLayoutParams(inputLp);
		inputBox.setMaxLines(1);
		setView(inputBox);
	}
	
	public void removeInputBox() {
		if (inputBox != null) {
			setView(null);
			inputBox = null;
		}
	}

	
}
