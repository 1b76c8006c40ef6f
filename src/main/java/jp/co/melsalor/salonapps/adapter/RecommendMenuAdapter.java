package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.RecommendMenu;

/**
 * Recommended menus: image and title; the list screen also shows the content, the home screen
 * (isHome) does not.
 */
public class RecommendMenuAdapter extends BaseListAdapter<RecommendMenu> {

    private final boolean isHome;

    public RecommendMenuAdapter(Context context, List<RecommendMenu> menuList, boolean isHome) {
        super(context, menuList);
        this.isHome = isHome;
    }

    @Override
    protected void bind(View view, RecommendMenu menu) {
        bindRow(view, "https://app-server.example/", menu.getImage(), menu.getTitle(),
                isHome ? null : menu.getContent());
    }
}
