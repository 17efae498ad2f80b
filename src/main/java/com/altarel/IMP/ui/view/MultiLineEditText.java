/*
 * An EditText whose soft keyboard shows a plain Enter key instead of an action button, so text can
 * span several lines.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class MultiLineEditText extends AppCompatEditText {

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The flag is added only after super has filled editorInfo, so the superclass setup cannot
        // overwrite it.
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // keep the keyboard's action button from replacing the Enter key
        editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }

    public MultiLineEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
