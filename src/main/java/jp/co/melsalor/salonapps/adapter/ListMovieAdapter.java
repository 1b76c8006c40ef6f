/*
 * Binds each movie through bindRow with an empty host, so the trimmed thumbnail is loaded as it
 * stands; a null or empty thumbnail hides the image, and a null date hides the text line.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.Movie;

/**
 * Movies: thumbnail (a full URL), title and publication date.
 */
public class ListMovieAdapter extends BaseListAdapter<Movie> {

    public ListMovieAdapter(Context context, List<Movie> movieList) {
        super(context, movieList);
    }

    @Override
    protected void bind(View view, Movie movie) {
        bindRow(view, "", movie.getThumbnail(), movie.getTitle(), movie.getPublished());
    }
}
