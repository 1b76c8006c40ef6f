/*
 * Turns dialog_common into a pick list. The caller supplies rows with setListView and a callback
 * with setOnClickListener; the item click handler set in the constructor closes the dialog, then
 * reports the tag and the tapped position.
 */
package jp.co.melsalor.salonapps.view;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.melsalor.salonapps.R;

/**
 * Choice dialog: a list of rows. Tapping a row closes the dialog and reports the tag and the
 * row's position.
 */
public class SpinnerDialog extends BaseDialog<SpinnerDialog> {

    public interface OnClickListener {
        void onClick(Object tag, int position);
    }

    private final ListView mListView;
    /**
     * Read at tap time, so it can be set or replaced at any point before the user taps; while
     * null, a tap only closes the dialog.
     */
    private OnClickListener mListener;

    public SpinnerDialog(Context context) {
        super(context, R.layout.dialog_common);
        mListView = findViewById(R.id.dialogList);
        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed before the callback runs, so a listener that opens another
            // dialog does so after this one has closed.
            dismiss();
            if (mListener != null) {
                mListener.onClick(mTag, position);
            }
        });
    }

    public SpinnerDialog setListView(ListAdapter adapter) {
        mListView.setAdapter(adapter);
        return this;
    }

    public SpinnerDialog setOnClickListener(OnClickListener listener) {
        mListener = listener;
        return this;
    }
}
