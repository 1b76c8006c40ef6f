/*
 * Fetches the video list from the server each time the screen resumes, shows it in a list and
 * opens a movie detail screen on tap. loadMoviesCallBack builds Movie objects field by field from
 * the "data" array. Its end step then chooses between the list, the no-data label, a server-error
 * dialog and a timeout dialog, based on the parsed list and its hasExeption flag. onPause clears
 * the adapter, and the next onResume reloads from scratch.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.ListMovieAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.Movie;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListMovieFragment extends BaseFragment {

    private Activity mActivity;
    private TextView move_no_data;

    private ExpandableHeightListView mListView;

    /**
     * Null before and during a load and when the request fails; an empty list means the server
     * answered 200 with no videos.
     */
    private List<Movie> movieList;

    private CallBack loadMoviesCallBack = new CallBack() {

        // Set when the server answers with a code other than "200" or the JSON can't be parsed, so
        // end can tell a server error from a missing response.
        private boolean hasExeption;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Both values are reset at the start of each load, so end judges only this request.
            movieList = null;
            hasExeption = false;
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", androidId);

            Log.d("request", "GET_LIST_VIDEO : " + builder.toString());
            String json = HttpHelper.getData("https://catalog.example/index.php/services/video/getListVideo", builder);
            Log.d("response", "GET_LIST_VIDEO : " + json);

            if (json == null)
                return;

            try {
                JSONObject result = new JSONObject(json);

                String error_code = result.getString("error_code");
                if (error_code == null)
                    return;

                // Each entry is copied field by field, and only the url_video object goes through
                // Gson into Movie.Info; a missing or mistyped field throws JSONException.
                if (error_code.equals("200")) {
                    Gson gson = new Gson();
                    movieList = new ArrayList<>();
                    JSONArray mainjson = result.getJSONArray("data");
                    for (int i = 0; i < mainjson.length(); i++) {
                        JSONObject subobj = mainjson.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.setId(subobj.getInt("id"));
                        movie.setTitle(subobj.getString("title"));
                        movie.setDetail(subobj.getString("detail"));
                        movie.setPublished(subobj.getString("published"));
                        JSONObject img = subobj.getJSONObject("thumbnail");
                        movie.setThumbnail(img.getString("url"));
                        movie.setVideo_id(subobj.getString("video_id"));
                        movie.setIsLike(subobj.getInt("isLiked"));
                        movie.setLike(subobj.getInt("like"));
                        movie.setLike_count(subobj.getInt("like_count"));
                        movie.setIsSns(subobj.getInt("isSns"));
                        movie.setTime(subobj.getString("time"));
                        JSONObject urlObj = subobj.getJSONObject("url_video");
                        movie.setInfo(gson.fromJson(urlObj.toString(), Movie.Info.class));
                        movieList.add(movie);
                    }
                } else {
                    hasExeption = true;
                }
            } catch (JSONException e) {
                // A failure partway keeps the movies already added; for example, an error on the
                // third entry leaves two, and end shows those without any dialog.
                e.printStackTrace();
                hasExeption = true;
            }
        }

        @Override
        public void end() {
            // Outcomes: a list with items gets an adapter; an empty 200 list shows only the
            // no-data label; a non-200 code or a parse error with nothing parsed shows the
            // server-error dialog; a null response shows the timeout dialog from resources.
            if (movieList == null || movieList.size() == 0) {

                if (hasExeption) {
                    new OkDialog(mActivity).setTitle("エラー").setContent("サーバでエラーが発生しました。").setButton("OK", null).show();
                }

            } else {

                ListMovieAdapter adapter = new ListMovieAdapter(mActivity, movieList);
                mListView.setAdapter(adapter);
            }

            if (movieList != null && movieList.size() == 0)
                move_no_data.setVisibility(View.VISIBLE);

            if (movieList == null && !hasExeption) {
                new OkDialog(mActivity)
                        .setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null)
                        .show();
            }
            dismissProgressDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_movie, container, false);
        move_no_data = rootView.findViewById(R.id.move_no_data);

        mListView = rootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Crashlytics.log("ListMovieFragment : listView " + position);

                // The row position indexes movieList directly, which holds because the adapter was
                // built from that same list.
                MovieDetailFragment fragment = MovieDetailFragment.newInstance(movieList.get(position));

                ((FunctionActivity) mActivity).addFragment(fragment);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FunctionActivity) mActivity).setToolBarTitle(R.string.fragment_movie_title);
        ((FunctionActivity) mActivity).changeBackground(R.color.fragment_home_base_background);
        ((FunctionActivity) mActivity).resetBarPosition();
        performLoadMovies();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the adapter on pause pairs with the reload in onResume, which sets a new
        // adapter when movies arrive.
        mListView.setAdapter(null);
    }

    private void performLoadMovies() {
        // DataHelper drives loadMoviesCallBack through start, doWork and end.
        new DataHelper(mActivity, loadMoviesCallBack).execute();
    }

}
