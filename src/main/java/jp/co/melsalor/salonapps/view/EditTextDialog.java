/*
 * Turns the shared dialog_common layout into a text prompt. The constructor shows the EditText,
 * setters configure it, and each button setter wraps an OnClickListener in a Runnable for
 * showButton. That Runnable reads the tag and the text only when the button is tapped.
 */
package jp.co.melsalor.salonapps.view;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import jp.co.melsalor.salonapps.R;

/**
 * Input dialog: one text field and two buttons. The listeners get the tag and the typed text.
 */
public class EditTextDialog extends BaseDialog<EditTextDialog> {

    public interface OnClickListener {
        void onClick(Object tag, String value);
    }

    private final EditText mEditText;

    public EditTextDialog(Context context) {
        super(context, R.layout.dialog_common);
        mEditText = findViewById(R.id.dialogEditText);
        // Made visible here; the other dialogs built on dialog_common do not touch this view.
        mEditText.setVisibility(View.VISIBLE);
    }

    public EditTextDialog setDefaultValueForEditText(String value) {
        mEditText.setText(value);
        return this;
    }

    public EditTextDialog setInputType(int inputType) {
        mEditText.setInputType(inputType);
        return this;
    }

    /**
     * setFilters replaces every existing filter, including any length limit set in the layout.
     */
    public EditTextDialog setFilter(InputFilter[] filters) {
        mEditText.setFilters(filters);
        return this;
    }

    public EditTextDialog setHint(String hint) {
        mEditText.setHint(hint);
        return this;
    }

    /**
     * A null label keeps the layout's text, and a null listener still gives a button that closes
     * the dialog.
     */
    public EditTextDialog setPositiveButton(String label, OnClickListener listener) {
        return showButton(R.id.dialogPositive, label, action(listener));
    }

    public EditTextDialog setNegativeButton(String label, OnClickListener listener) {
        return showButton(R.id.dialogNegative, label, action(listener));
    }

    private Runnable action(OnClickListener listener) {
        // mTag and the text are read at tap time, after showButton has dismissed the dialog, so a
        // setTag call made after this setter still applies.
        return listener == null ? null : () -> listener.onClick(mTag, mEditText.getText().toString());
    }
}
