package jp.co.melsalor.salonapps.view;

import android.content.Context;

import jp.co.melsalor.salonapps.R;

/**
 * Message dialog with one button. Without setButton it still has an "OK" button that closes it.
 */
public class OkDialog extends BaseDialog<OkDialog> {

    public interface OnClickListener {
        void onClick();
    }

    public OkDialog(Context context) {
        super(context, R.layout.dialog_common);
        setButton(null, null);
    }

    public OkDialog setButton(String label, OnClickListener listener) {
        return showButton(R.id.dialogPositive, label, listener == null ? null : listener::onClick);
    }
}
