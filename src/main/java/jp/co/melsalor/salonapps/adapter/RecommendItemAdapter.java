package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.RecommendItem;

/**
 * Recommended items on the home screen: image, title and price. At most MAX_ITEMS rows; the home
 * screen shows its "more" link when the list is longer.
 */
public class RecommendItemAdapter extends BaseListAdapter<RecommendItem> {

    private static final int MAX_ITEMS = 6;

    public RecommendItemAdapter(Context context, List<RecommendItem> itemList) {
        super(context, itemList);
    }

    @Override
    public int getCount() {
        return Math.min(super.getCount(), MAX_ITEMS);
    }

    @Override
    protected void bind(View view, RecommendItem item) {
        bindRow(view, "https://salon.example/", item.getImage(), item.getTitle(), item.getPrice());
    }
}
