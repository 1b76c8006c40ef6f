/*
 * Uses its own two-column row layout, setting the label from the first element and the value from
 * the second of each array, so every array needs at least two elements.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.R;

/**
 * Shop information rows {label, value}, e.g. {"住所", "〒...\n..."}.
 */
public class ShopInformationListAdapter extends BaseListAdapter<String[]> {

    public ShopInformationListAdapter(Context context, List<String[]> rows) {
        super(context, rows, R.layout.row_shop_information);
    }

    @Override
    protected void bind(View view, String[] row) {
        setText(view, R.id.label, row[0]);
        setText(view, R.id.value, row[1]);
    }
}
