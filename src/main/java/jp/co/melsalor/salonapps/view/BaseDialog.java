package jp.co.melsalor.salonapps.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.melsalor.salonapps.R;

/**
 * Common part of the app's dialogs: title, content text and the two buttons of
 * dialog_buttons.xml. Setters return the concrete dialog so calls can be chained.
 * A button first closes the dialog, then runs its action.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    protected Object mTag;
    private boolean mTitleVisible = true;
    private boolean mContentVisible = true;

    protected BaseDialog(Context context, int layoutId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setTitle(String title) {
        ((TextView) findViewById(R.id.dialogTitle)).setText(title);
        return self();
    }

    public T setTitleVisibility(boolean visible) {
        mTitleVisible = visible;
        return self();
    }

    public T setContent(String content) {
        ((TextView) findViewById(R.id.dialogContent)).setText(content);
        return self();
    }

    public T setContentVisibility(boolean visible) {
        mContentVisible = visible;
        return self();
    }

    /** The tag is handed back to the listeners of the dialogs that take one. */
    public T setTag(Object tag) {
        mTag = tag;
        return self();
    }

    /** Shows the button; a null label keeps the layout's. action may be null. */
    protected T showButton(int buttonId, String label, Runnable action) {
        Button button = findViewById(buttonId);
        if (label != null) {
            button.setText(label);
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            dismiss();
            if (action != null) {
                action.run();
            }
        });
        return self();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Title and content show only when wanted and not empty (share layouts have no content).
        showIfFilled(R.id.dialogTitle, mTitleVisible);
        showIfFilled(R.id.dialogContent, mContentVisible);
    }

    private void showIfFilled(int id, boolean visible) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible && view.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
