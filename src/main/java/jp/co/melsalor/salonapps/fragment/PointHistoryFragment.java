/*
 * Shows the current point balance and the point history for the card saved by the login screen.
 * Each resume hands loadPointHistoryCallBack to DataHelper. Its doWork reads cardNb and companyCd
 * from the preferences, fetches the balance and, only when that succeeds, the history; its end
 * passes both results to updateInformation. updateInformation fills the header, fits the balance
 * text to the view width and builds the rows for PointHistoryListAdapter, while the activity's
 * shared NestedScrollView fades the header as the content scrolls.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.PointHistoryListAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.model.PointHistorySearch;
import jp.co.melsalor.salonapps.model.PointSearch;
import jp.co.melsalor.salonapps.model.Shop;
import jp.co.melsalor.salonapps.service.PointHistorySearchService;
import jp.co.melsalor.salonapps.service.PointSearchService;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;

public class PointHistoryFragment extends BaseFragment {

    private Activity mActivity;
    private SharedPreferences preferences;
    /**
     * Taken from the activity, not this fragment's layout; its scroll listener is replaced on
     * every resume.
     */
    private NestedScrollView mNestedScrollView;


    private TextView nowPoint;
    private TextView pointText;
    private TextView pt;
    private ExpandableHeightListView historyListView;

    private Shop currentShop;
    private int shopId;

    private CallBack loadPointHistoryCallBack = new CallBack() {
        private PointHistorySearch pointHistorySearch;
        private PointSearch pointSearch;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Both values are written by the login screen. Only a negative card number stops the
            // requests, and companyCd falls back to -1 when it is missing.
            long cardNb = preferences.getLong("cardNb", -1);
            long companyCd = preferences.getLong("companyCd", -1);
            if (cardNb < 0) {
                return ;
            }

            // The history is requested only after a good balance, so on failure pointHistorySearch
            // keeps whatever it held from an earlier run (null on the first run).
            pointSearch = new PointSearchService().getPointSearch(mActivity, cardNb);
            if (pointSearch != null && !pointSearch.hasError()) {
                pointHistorySearch = new PointHistorySearchService().getPointHistorySearch(mActivity, cardNb, companyCd);
            }
        }

        @Override
        public void end() {
            updateInformation(pointSearch, pointHistorySearch);
            dismissProgressDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        preferences = getSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_history, container, false);

        mNestedScrollView = ((FunctionActivity)mActivity).getNestedScrollView();
        historyListView = view.findViewById(R.id.pointHistoryList);


        nowPoint = view.findViewById(R.id.nowPoint);
        pointText = view.findViewById(R.id.pointText);
        pt = view.findViewById(R.id.pt);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FunctionActivity)mActivity).setToolBarTitle(R.string.fragment_point_title);
        ((FunctionActivity)mActivity).menu.getItem(0).setVisible(false);
        // Fade out and shift the point header as the content scrolls
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldX, int oldY) {
                // The header is fully opaque at the top and fades linearly until the scroll
                // reaches nowPoint's height; for example, a height of 200 and scrollY 50 give
                // 0.75. It also moves down at half the scroll distance in whole pixels, so a
                // scrollY of 51 gives 25.
                float alpha = Math.min(1f, 1 - (float)scrollY / (float)nowPoint.getHeight());
                pointText.setAlpha(alpha);
                pointText.setTranslationY(scrollY / 2);
                nowPoint.setAlpha(alpha);
                nowPoint.setTranslationY(scrollY / 2);
                pt.setAlpha(alpha);
                pt.setTranslationY(scrollY / 2);
            }
        });

        performPointHistorySearch();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static PointHistoryFragment newInstance() {
        return new PointHistoryFragment();
    }

    private void updateInformation(PointSearch pointSearch, PointHistorySearch pointHistorySearch) {
        // Any missing or failed result leaves the screen as it was.
        if (pointSearch == null || pointSearch.hasError() || pointHistorySearch == null || pointHistorySearch.hasError()) {
            return ;
        }

        // The leading space is added only to the view's text; the width fit below measures the
        // digits alone.
        nowPoint.setText(" " + pointSearch.getPointQt());

        // 70 is in sp, the unit used by setTextSize(float), and textSizeForString returns a value
        // in the same unit.
        float size = textSizeForString(nowPoint, String.valueOf(pointSearch.getPointQt()), 70f);
        nowPoint.setTextSize(size);

        List<String[]> pointHistories = new ArrayList<String[]>();
        for (PointHistorySearch.Record record : pointHistorySearch.getRecords()) {
            String rejiName;
            // Register numbers 1 to 4 each map to a fixed label, and any other number shows a
            // single space.
            switch (record.getRejiNb()) {
                case 1:
                    rejiName = "店舗";
                    break;
                case 2:
                    rejiName = "オンラインショップ";
                    break;
                case 3:
                    rejiName = "システム管理者";
                    break;
                case 4:
                    rejiName = "システム";
                    break;
                default:
                    rejiName = " ";
            }

            // A reason longer than 12 characters is cut to 12 plus "...", so 15 characters become
            // 12 + "...". Each row holds the date, the label and reason on two lines, and the
            // added points.
            String reason = (record.getReason().length() > 12 ? record.getReason().substring(0, 12) + "..." : record.getReason());
            pointHistories.add(new String[] {record.getKaiageDtYYMMDD(), rejiName + "\n" + reason, record.getAddpointQt() + ""});
        }

        PointHistoryListAdapter listAdapter = new PointHistoryListAdapter(mActivity, pointHistories);
        historyListView.setAdapter(listAdapter);

        // Scrolls back to the top so the new balance and the first rows are in view.
        mNestedScrollView.smoothScrollTo(0, 0);
    }

    private void performPointHistorySearch() {
        new DataHelper(mActivity, loadPointHistoryCallBack).execute();
    }


    // Largest text size (in the given unit) at which the text fits the view's width
    private float textSizeForString(TextView textView, String text, float textSize) {
        textView.setTextSize(textSize);

        float startingSize = textView.getTextSize();
        // Pixels per caller unit; for example, 70 sp at a scale of 3 gives 210 px and a ratio of
        // 3.
        double startToFontWidth = startingSize / textSize;
        // This is zero until the view has been laid out.
        float textViewWidth = textView.getWidth();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shrinks by 1 px until the text is narrower than the view. A view with no width yet never
        // fits until the stop at 1 px or below (a starting size with a fraction steps past 1 itself).
        // The fitting size is converted back to the caller's unit, e.g. 150 px / 3 = 50.
        do {
            paint.setTextSize(startingSize);
            if (paint.measureText(text) < textViewWidth || startingSize <= 1) {
                return (float) (startingSize / startToFontWidth);
            }
            startingSize--;
        } while (true);
    }

}
