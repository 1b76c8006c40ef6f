package jp.co.melsalor.salonapps.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.melsalor.salonapps.model.Stamp;

/**
 * Builds the stamp card inside a vertical LinearLayout: stampNum slots, COLUMNS a row.
 * The first n slots are stamped, n being the entries of stamps with a date set. Stamped slots show
 * "済" on a filled circle; empty slots show their number on a grey circle and can be tapped.
 */
public class StampViewController {

    private static final int COLUMNS = 5;

    public interface OnItemClickListener {
        /**
         * @param correctedNum number (1-based) of the tapped slot on the whole card
         * @param row          row (0-based) of the tapped slot
         * @param selectedNum  stamps to add so that the card is filled up to the tapped slot
         */
        void onItemClick(int correctedNum, int row, int selectedNum);
    }

    private final Context mContext;
    private final LinearLayout mContainer;
    private OnItemClickListener mListener;

    public StampViewController(Context context, LinearLayout container) {
        mContext = context;
        mContainer = container;
        mContainer.setOrientation(LinearLayout.VERTICAL);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void updateView(List<Stamp> stamps, int stampNum) {
        mContainer.removeAllViews();
        int stampedCount = 0;
        for (Stamp stamp : stamps) {
            String date = stamp.getDate_set();
            if (date != null && !date.isEmpty() && !date.equals("null")) {
                stampedCount++;
            }
        }

        int size = dp(52);
        LinearLayout row = null;
        for (int i = 0; i < stampNum; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(mContext);
                row.setGravity(Gravity.CENTER);
                mContainer.addView(row);
            }
            boolean stamped = i < stampedCount;
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(stamped ? Color.parseColor("#C2185B") : Color.parseColor("#E0E0E0"));

            TextView slot = new TextView(mContext);
            slot.setGravity(Gravity.CENTER);
            slot.setBackground(circle);
            slot.setTextColor(stamped ? Color.WHITE : Color.parseColor("#616161"));
            slot.setText(stamped ? "済" : String.valueOf(i + 1));
            if (!stamped) {
                final int number = i + 1;
                final int selected = number - stampedCount;
                slot.setOnClickListener(v -> mListener.onItemClick(number, (number - 1) / COLUMNS, selected));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(slot, params);
        }
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
