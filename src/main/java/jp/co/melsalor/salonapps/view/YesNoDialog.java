/*
 * Turns dialog_common into a two-button confirmation. The constructor sets up no button; each
 * setter passes its label and listener to showButton, and a null listener gives a button that only
 * closes the dialog.
 */
package jp.co.melsalor.salonapps.view;

import android.content.Context;

import jp.co.melsalor.salonapps.R;

/**
 * Confirmation dialog with a negative and a positive button.
 */
public class YesNoDialog extends BaseDialog<YesNoDialog> {

    public interface OnClickListener {
        void onClick();
    }

    public YesNoDialog(Context context) {
        super(context, R.layout.dialog_common);
    }

    public YesNoDialog setPositiveButton(String label, OnClickListener listener) {
        return showButton(R.id.dialogPositive, label, listener == null ? null : listener::onClick);
    }

    public YesNoDialog setNegativeButton(String label, OnClickListener listener) {
        return showButton(R.id.dialogNegative, label, listener == null ? null : listener::onClick);
    }
}
