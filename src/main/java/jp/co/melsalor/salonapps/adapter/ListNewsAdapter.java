package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.News;

/**
 * News rows: image, title and the date part of updated_at (as NewsDetailFragment shows it).
 */
public class ListNewsAdapter extends BaseListAdapter<News> {

    public ListNewsAdapter(Context context, List<News> newsList) {
        super(context, newsList);
    }

    @Override
    protected void bind(View view, News news) {
        String updated_at = news.getUpdated_at().replace(".", "/");
        bindRow(view, "https://salon.example/", news.getImage(), news.getTitle(),
                updated_at.substring(0, updated_at.indexOf(" ")));
    }
}
