/*
 * Uses its own row layout instead of the shared one and fills three text views from each array in
 * order, so every array needs at least three elements; the points get a suffix, for example "50"
 * shows as "50pt".
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.R;

/**
 * Point history rows {date, "source\nreason", points added}.
 */
public class PointHistoryListAdapter extends BaseListAdapter<String[]> {

    public PointHistoryListAdapter(Context context, List<String[]> rows) {
        super(context, rows, R.layout.row_point_history);
    }

    @Override
    protected void bind(View view, String[] row) {
        setText(view, R.id.date, row[0]);
        setText(view, R.id.reason, row[1]);
        setText(view, R.id.point, row[2] + "pt");
    }
}
