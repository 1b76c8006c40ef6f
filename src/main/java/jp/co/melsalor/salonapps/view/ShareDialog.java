package jp.co.melsalor.salonapps.view;

import android.content.Context;
import android.widget.EditText;

import jp.co.melsalor.salonapps.R;

/**
 * SNS share dialog: a title, the text to share (editable) and cancel / post buttons.
 * The caller starts the share itself from the positive listener, reading getShareText().
 * layoutId is share_dialog or share_dialog_online_shop.
 */
public class ShareDialog extends BaseDialog<ShareDialog> {

    public interface OnClickListener {
        void onClick();
    }

    public ShareDialog(Context context, int layoutId) {
        super(context, layoutId);
        showButton(R.id.dialogNegative, null, null);
    }

    public void setShareText(String text) {
        ((EditText) findViewById(R.id.shareText)).setText(text);
    }

    public String getShareText() {
        return ((EditText) findViewById(R.id.shareText)).getText().toString();
    }

    public ShareDialog setPositiveButton(String label, OnClickListener listener) {
        return showButton(R.id.dialogPositive, label, listener == null ? null : listener::onClick);
    }
}
