/*
 * Loads news messages from the server ten at a time and shows them in an expandable list inside
 * the hosting activity's NestedScrollView, appending each new page below the earlier ones.
 * onResume resets the paging state and requests page 1 through a DataHelper run of
 * loadNewsCallBack. The callback's end appends the parsed page, rebinds the adapter, clears
 * isLoading and installs a scroll listener once per resume. That listener raises page and calls
 * performLoadNews again when the list's bottom comes within one screen height, and it blocks
 * touches until end re-enables them. onPause unbinds the adapter and replaces the scroll listener
 * with an empty one.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.widget.NestedScrollView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.ListNewsAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.News;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListNewsFragment extends BaseFragment {

    private Activity mActivity;

    private NestedScrollView mNestedScrollView;
    private ExpandableHeightListView mListView;

    /**
     * Holds every page loaded since the last onResume, which replaces it with a new empty list;
     * item positions in the list view index into it.
     */
    private List<News> allNewsList;

    /**
     * Page number sent with each request; onResume sets it to 1 and the scroll listener increments
     * it before each further load.
     */
    private int page;
    /**
     * True from onResume or a scroll trigger until end runs, so scroll events during a request
     * cannot start a second one.
     */
    private boolean isLoading;
    /**
     * Highest scroll offset seen since resume; offsets below it are ignored, so only new downward
     * progress can trigger a load.
     */
    private int maxScrollY;
    private int displayHeight;

    /**
     * Makes sure the scroll listener is installed only by the first end after each onResume.
     */
    private boolean isSetListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_list_news, container, false);

        mListView = rootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Crashlytics.log("ListNewsFragment : listView " + position);
                // When no news has loaded, a tap shows a server-timeout dialog instead of opening
                // a detail view.
                if (allNewsList.size() > 0) {
                    Log.d("loglog", "" + allNewsList.size());
                    NewsDetailFragment newsDetailFragment = NewsDetailFragment.newInstance(allNewsList.get(position));
                    ((FunctionActivity) mActivity).addFragment(newsDetailFragment);
                } else {
                    OkDialog okDialog = new OkDialog(mActivity);
                    okDialog.setTitle("Error")
                            .setContent(mActivity.getResources().getString(R.string.network_server_timeout))
                            .setButton("OK", null)
                            .show();
                }
            }
        });

        // Screen height in pixels, measured once per view creation, is the distance from the
        // list's bottom at which the next page is requested.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything is reset on each resume, so coming back from a detail fragment reloads from
        // page 1 into a fresh list.
        isSetListener = false;
        maxScrollY = 0;
        // The scroll view belongs to the hosting activity, so this fragment has to attach and
        // detach its listener itself.
        mNestedScrollView = ((FunctionActivity) mActivity).getNestedScrollView();
        allNewsList = new ArrayList<>();
        isLoading = true;
        page = 1;

        performLoadNews();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mListView != null) {
            mListView.setAdapter(null);
        }

        if (mNestedScrollView != null) {
            // The empty listener stops the activity's shared scroll view from triggering loads for
            // this fragment once it is paused.
            mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                }
            });
            mNestedScrollView = null;
        }
    }

    /********************************************************************** CODE FOR LOADING NEWS **************/

    private CallBack loadNewsCallBack = new CallBack() {

        // Holds only the page parsed by the latest doWork; it is reset to null there, so a failed
        // or non-200 response reaches end as null.
        private List<News> newsList;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            newsList = null;
            String deviceID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", deviceID);
            // Ten items per page; together with page this sets which slice the server returns.
            builder.add("limit", "10");
            builder.add("page", "" + page);

            Log.d("request", "GET_LIST_MESSAGE : " + builder.toString());

            String result = HttpHelper.getData("https://salonapi.example/index.php/services/message/getListMessage", builder);
            Log.d("response", "GET_LIST_MESSAGE : " + result);

            // A null response leaves newsList null, and end() reports null as a timeout.
            if (result == null) return;

            try {
                JSONObject jsonObject = new JSONObject(result);

                //エラーコード取得処理
                String errorCode = jsonObject.getString("error_code");
                if (errorCode == null) return;

                //エラーコード別処理
                if (errorCode.equals("200")) { //成功
                    Gson gson = new Gson();
                    JSONArray dataJSON = jsonObject.getJSONArray("data");
                    newsList = gson.fromJson(dataJSON.toString(), new TypeToken<ArrayList<News>>(){}.getType());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            if (newsList == null) {
                OkDialog okDialog = new OkDialog(mActivity);
                okDialog.setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null)
                        .show();
            }

            if (newsList != null) {
                // A failed page adds nothing, so pages already shown stay in place.
                allNewsList.addAll(newsList);
            }

            if (allNewsList != null) {
                ListNewsAdapter listNewsAdapter = new ListNewsAdapter(mActivity, allNewsList);
                // A new adapter is built over the whole accumulated list after every page, not
                // only over the new items.
                mListView.setAdapter(listNewsAdapter);
            }

            isLoading = false;

            if (!isSetListener) {
                isSetListener = true;
                if (mNestedScrollView != null) {
                    mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            // For example, with maxScrollY at 800, an event at scrollY 500 returns
                            // at once and leaves maxScrollY unchanged.
                            if (scrollY < maxScrollY) return;
                            maxScrollY = scrollY;

                            // Height of the list still below the current offset: a list 3000
                            // pixels high at scrollY 1300 leaves 1700, and with displayHeight 1920
                            // that starts the next page.
                            int bottomCoord = mListView.getHeight() - scrollY;

                            if (!isLoading && bottomCoord < displayHeight) {
                                page++;
                                isLoading = true;

                                // Nested scrolling is disabled and every touch is consumed,
                                // freezing the view while the next page loads; end restores both
                                // below.
                                mNestedScrollView.setNestedScrollingEnabled(false);
                                mNestedScrollView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });

                                performLoadNews();
                            }
                        }
                    });
                }
            }

            if (mNestedScrollView != null) {
                // Runs after every load, including the first, so scrolling is re-enabled even if
                // the request failed.
                mNestedScrollView.setNestedScrollingEnabled(true);
                mNestedScrollView.setOnTouchListener(null);
            }

            dismissProgressDialog();
        }
    };

    private void performLoadNews() {
        (new DataHelper(mActivity, loadNewsCallBack)).execute();
    }
}
