/*
 * Fills the shared row for each menu category through bindRow: the thumbnail path goes after a
 * fixed host, a null or empty path hides the image, and a null subtitle hides the text line.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.Category;

/**
 * Menu categories of one shop: thumbnail, title and subtitle.
 */
public class MenuTopListAdapter extends BaseListAdapter<Category> {

    public MenuTopListAdapter(Context context, List<Category> categoryList) {
        super(context, categoryList);
    }

    @Override
    protected void bind(View view, Category category) {
        bindRow(view, "https://api.example/", category.getThumbnailUrl(), category.getTitle(), category.getSubTitle());
    }
}
