/*
 * Collects a single line of text in a modal dialog, with input capped at 70 characters. The
 * confirm button is enabled only while the field is non-empty. The dialog is dismissed with
 * RESULT_OK through the confirm button, IME Done or Enter, or with RESULT_CANCEL through the
 * cancel button. The caller then reads getInputText.
 */
package com.altarel.editor;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.ui.viewcontroller.ViewController;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleRes;

public final class TextInputDialog extends ViewController
implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener
{

	private String initialText = "";
	private EditText inputField;
	private Button cancelButton;
	private Button confirmButton;

	/**
	 * This only has an effect if called before onCreateContentView, which copies the value into
	 * the field. A null argument becomes an empty string.
	 */
	public void setInitialText(String text) {
		this.initialText = text != null ? text : "";
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// The check uses the raw length, so "  " enables confirm even though getInputText would
		// then return "".
		confirmButton.setEnabled(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public String getInputText()
	{
		// Trims both ends, then removes any inner newlines, so " a\nb " becomes "ab". The content
		// view must already exist.
		return inputField.getText().toString().trim().replace("\n", "");
	}

	@Override
	public int getModalTheme()
	{
		return StyleRes.modalDialogTheme;
	}

	@Override
	public void onClick(View v)
	{
		if (cancelButton == v)
		{
			dismiss(RESULT_CANCEL);
		}
		else if (confirmButton == v)
		{
			dismiss(RESULT_OK);
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(LayoutIds.textInputDialog, container, false);

		cancelButton = contentView.findViewById(ResourceIds.cancelButton);
		cancelButton.setOnClickListener(this);

		confirmButton = contentView.findViewById(ResourceIds.confirmButton);
		confirmButton.setOnClickListener(this);
		// The text listener is added before setText below, so a non-empty initial text re-enables
		// the button through afterTextChanged.
		confirmButton.setEnabled(false);

		inputField = contentView.findViewById(ResourceIds.inputField);
		inputField.addTextChangedListener(this);
		inputField.setOnFocusChangeListener(this);
		inputField.setOnEditorActionListener(this);
		inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70) });
		inputField.setText(initialText);

		return contentView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;
		// Only the key-down of Enter counts, so one key press cannot confirm twice.
		if (!isDone && null != event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				isDone = true;
			}
		}

		boolean runAction = isDone && confirmButton.isEnabled();
		if (runAction)
		{
			// IME Done or an Enter key-down confirms with RESULT_OK only when the confirm button
			// is enabled.
			dismiss(RESULT_OK);
		}
		// True consumes the event; false leaves it to the default editor handling.
		return runAction;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			if (v == inputField)
			{
				showVirtualKeyboard(inputField, 0);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

}
