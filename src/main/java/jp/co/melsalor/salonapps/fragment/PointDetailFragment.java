/*
 * Shows the member's point balance and an expiry label, and links to a point explanation screen,
 * the point history, account settings and an online shop. On each resume with a stored card
 * number, a PointSearchCallBack posts the app id and device id to the point detail endpoint to
 * read two display flags, then loads the card's point balance and latest history. Its end step
 * sets which labels are visible and then either animates the balance or opens the history. The
 * shopping button appears only when the drawer list resource holds the token "11". Its separate
 * callback queries the same endpoint and chooses between an in-app category screen and an external
 * URL. Both callbacks use the progress dialog and the host FunctionActivity's menu, toolbar and
 * fragment stack.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.crashlytics.android.Crashlytics;
import com.daasuu.cat.CountAnimationTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.PointHistorySearch;
import jp.co.melsalor.salonapps.model.PointSearch;
import jp.co.melsalor.salonapps.service.PointHistorySearchService;
import jp.co.melsalor.salonapps.service.PointSearchService;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PointDetailFragment extends BaseFragment {

    private static final int REQUEST_CODE = 1;
    private TextView pointUse;
    private SharedPreferences preferences;
    private Activity mActivity;
    private String currentContentType;

    /**
     * Needs no arguments, so the attached bundle is empty.
     */
    public static PointDetailFragment newInstance() {
        PointDetailFragment fragment = new PointDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity and preferences are cached here for use by the callbacks; every later cast
        // assumes the host is a FunctionActivity.
        mActivity = getActivity();
        preferences = getSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_point_detail, container, false);
        pointUse = rootView.findViewById(R.id.pointUseText);

        rootView.findViewById(R.id.what).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PointAboutFragment pointAboutFragment = PointAboutFragment.newInstance();
                ((FunctionActivity)mActivity).addFragment(pointAboutFragment);
            }
        });
        rootView.findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The history screen opens only after a fresh search confirms there is at least
                // one history record; otherwise a dialog is shown instead.
                performPointSearch(OperationFor.MOVE_TO_POINT_HISTORY);
            }
        });
        ImageView pageBtn = rootView.findViewById(R.id.btn_shoppingpage);
        if(isOnlineShopActive()){
            pageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveToShoppingPage();
                }
            });
        }else{
            pageBtn.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no stored card number (the -1 default), the fragment removes itself and returns
        // before touching the toolbar, menu or network.
        long cardNo = preferences.getLong("cardNb", -1);
        if (cardNo < 0) {
            ((FunctionActivity)mActivity).popBackStack();
            return;
        }
        ((FunctionActivity)mActivity).setToolBarTitle(R.string.fragment_point_title);
        Menu menu = ((FunctionActivity)mActivity).menu;
        if(menu != null){
            // Menu item 0 is reused here with the my page icon; the listener below opens the login
            // info screen whatever item id is clicked.
            menu.getItem(0).setVisible(true);
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.btn_point_mypage));
        }
        // The balance is fetched again on every resume, so it reflects changes made on screens
        // opened from here.
        performPointSearch(OperationFor.DESCRIPTION_POINT_INFO);
        ((FunctionActivity)mActivity).mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Crashlytics.log("PointDetailFragment : mToolbar "+item.getItemId());
                MypageLoginInfoChangeFragment fragment = MypageLoginInfoChangeFragment.newInstance();
                ((FunctionActivity)mActivity).addFragment(fragment);
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves the activity's shared scroll view with nested scrolling enabled and no touch
        // listener once this fragment is no longer in the foreground.
        NestedScrollView nestedScrollView = ((FunctionActivity)getActivity()).getNestedScrollView();
        nestedScrollView.setNestedScrollingEnabled(true);
        nestedScrollView.setOnTouchListener(null);
    }

    private void performPointSearch(final OperationFor operationFor) {
        // A new callback is created per request, so its result fields never carry over between
        // searches.
        PointSearchCallBack callBack = new PointSearchCallBack(operationFor);
        DataHelper task = new DataHelper(mActivity, callBack);
        task.execute();
    }
    private void moveToShoppingPage(){
        DataHelper task = new DataHelper(mActivity, loadShoppingPageCallBack);
        task.execute();
    }
    /**
     * A single instance is kept in a field, so online_shop_type and online_shop_url keep their
     * values between taps; if a later request fails, the previous values (or 0 and "" at first)
     * decide the target.
     */
    private CallBack loadShoppingPageCallBack = new CallBack() {
        private String online_shop_url = "";
        private int online_shop_type;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder builder = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id",mActivity.getResources().getString(R.string.app_id)+"")
                    .add( "device_id",androidId);
            String response = HttpHelper.getData("https://api.example/index.php/services/point/getDetail", builder);

            if(response == null) return;
            try {
                JSONObject responseJson = new JSONObject(response);
                String error = responseJson.getString("error_code");
                // Only an error_code of exactly "200" lets the shop fields be read; anything else
                // leaves them unchanged.
                if(error == null ) return;
                else if(!error.equals("200")) return;
                responseJson = responseJson.getJSONObject("data");
                Log.d("response", responseJson.toString());

                online_shop_type = responseJson.getInt("online_shop_type");
                online_shop_url = responseJson.getString("online_shop_url");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void end() {
            dismissProgressDialog();
                //link any-internetbrousel or Online_category
                if(online_shop_type==0){
                    ((FunctionActivity)mActivity).menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.icon_favorite_gray));
                    OnlineShopCategoryFragment onlineCategoryFragment = OnlineShopCategoryFragment.newInstance();
                    ((FunctionActivity)mActivity).addFragment(onlineCategoryFragment);
                }else{
                    Uri uri = Uri.parse(online_shop_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

        }
    };

    /**
     * Returns the largest text size, in the same units setTextSize(float) takes, at which the
     * string fits the view's current width. The view is set to 180 to learn the pixels per unit;
     * for example, at a 3.0 scale getTextSize gives 540 and the ratio is 3. The pixel size then
     * drops by one until the measured width is below the view width or the size reaches 1;
     * stopping at 300 pixels returns 100. The view is left at size 180, so the caller must apply
     * the result.
     */
    private float textSizeForString(TextView pText, String stringToMeasure) {
        float DEFAULT_TEXT_SIZE = 180;
        pText.setTextSize(DEFAULT_TEXT_SIZE);
        float textSize = pText.getTextSize();
        double ratio = textSize / DEFAULT_TEXT_SIZE;
        // Now measure width
        float realViewWidth = pText.getWidth();
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The increment offsets the decrement at the top of the do-while, so the first size
        // measured is the full starting size.
        textSize++;
        do {
            textSize--;
            mPaint.setTextSize(textSize);
        } while (mPaint.measureText(stringToMeasure) >= realViewWidth && textSize > 1);
        float newTextSize = (float) (textSize / ratio);
        return newTextSize;
    }

    /**
     * MOVE_TO_SHOPPING has no branch in PointSearchCallBack.end, so a search for it only updates
     * label visibility.
     */
    private enum OperationFor {
        DESCRIPTION_POINT_INFO,
        MOVE_TO_POINT_HISTORY,
        MOVE_TO_SHOPPING
    }

    private class PointSearchCallBack implements CallBack {

        private final OperationFor operationFor;
        private PointSearch pointSearch = null;
        private PointHistorySearch pointHistorySearch = null;
        /**
         * Defaults apply when the endpoint read fails: the expiry label stays visible (1) and the
         * point use text is hidden (0).
         */
        private int expiration_date_display = 1;
        private int price_sentence_display;

        private PointSearchCallBack(OperationFor operationFor) {
            this.operationFor = operationFor;
        }

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder builder = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id",mActivity.getResources().getString(R.string.app_id)+"")
                    .add( "device_id",androidId);
            String response = HttpHelper.getData("https://api.example/index.php/services/point/getDetail", builder);

            // Without the display settings their defaults stay, and the points are read all the same.
            if(response == null) response = "";
            try {
                JSONObject responseJson = new JSONObject(response);
                String error = responseJson.getString("error_code");
                if(error == null ) throw new JSONException("no error_code");
                else if(!error.equals("200")) throw new JSONException("error_code " + error);
                responseJson = responseJson.getJSONObject("data");
                Log.d("response", responseJson.toString());
                price_sentence_display = responseJson.getInt("price_sentence_display");
                expiration_date_display = responseJson.getInt("expiration_date_display");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            long cardNo = preferences.getLong("cardNb", -1);
            long companyCd = preferences.getLong("companyCd", -1);
            // The point history is fetched only after a point search that returned without error;
            // otherwise pointHistorySearch stays null and end() takes its empty paths.
            if(cardNo < 0) return;
            pointSearch = new PointSearchService().getPointSearch(mActivity, cardNo);
            if(pointSearch == null || pointSearch.hasError()) return;
            pointHistorySearch = new PointHistorySearchService().getLatestPointHistorySearch(mActivity, cardNo,companyCd);
        }

        @Override
        public void end() {
            // The visibility of both labels is set for every operation, including the history
            // navigation, before the branch below.
            if(price_sentence_display == 0) {
                pointUse.setVisibility(View.GONE);
            }else{
                pointUse.setVisibility(View.VISIBLE);
            }
            TextView pointPeriod = mActivity.findViewById(R.id.pointPeriod);
            if(expiration_date_display == 0) {

                pointPeriod.setVisibility(View.INVISIBLE);
            }else{
                pointPeriod.setVisibility(View.VISIBLE);
            }

            dismissProgressDialog();
            switch (operationFor) {
                case MOVE_TO_POINT_HISTORY:
                    moveToPointHistory();
                    break;
                case DESCRIPTION_POINT_INFO:
                    describePointInfo();
                    break;
            }
        }

        private void moveToPointHistory() {
            // A missing, failed or empty history shows an OK dialog and keeps the user on this
            // screen.
            if (pointHistorySearch == null || pointHistorySearch.hasError() || pointHistorySearch.getRecords().size() <= 0) {
                OkDialog dialog = new OkDialog(mActivity);
                dialog.setTitle(getString(R.string.point_detail_0_history_message_title));
                dialog.setContent(getString(R.string.point_detail_0_history_message));
                dialog.setButton("OK", null);
                dialog.show();
                return;
            }

            PointHistoryFragment pointHistoryFragment = PointHistoryFragment.newInstance();
            ((FunctionActivity)mActivity).addFragment(pointHistoryFragment);
        }
        private void describePointInfo() {
            String period = "";
            if (pointSearch != null && !pointSearch.hasError()) {
                final int pointQt = pointSearch.getPointQt();
                TextView pointTextView = mActivity.findViewById(R.id.nowPoint);
                // The bare number is set first so the size can be measured from it; the trailing
                // space is added only after measuring.
                pointTextView.setText(pointQt+"");
                float textSize = textSizeForString(pointTextView, pointQt+"");
                pointTextView.setText(pointQt+" ");
                pointTextView.setTextSize(textSize);
                // The same nowPoint view is looked up again as a CountAnimationTextView to run a
                // count from 0 up to the balance over 500 ms.
                CountAnimationTextView cat = getView().findViewById(R.id.nowPoint);
                cat.setAnimationDuration(500).countAnimation(0, pointQt);
                cat.setCountAnimationListener(new CountAnimationTextView.CountAnimationListener() {
                    @Override
                    public void onAnimationStart(Object animationValue) {

                    }

                    @Override
                    public void onAnimationEnd(Object animationValue) {
                        String pointContent = getString(R.string.fragment_point_use);
                        // The point use text is filled only when the animation ends, so it stays
                        // unchanged until the count reaches pointQt.
                        pointUse.setText(pointQt + " " + pointContent);
                    }
                });

            }
            // The expiry label is left untouched when no usable history exists.
            if (pointHistorySearch == null || pointHistorySearch.hasError()) return;
            PointHistorySearch.Record record = pointHistorySearch.getLatestRecord();
            if (record == null) return;
            try {
                // The expiry is the record's getKaiageDt value read as yyyyMMdd plus 365 days,
                // shown as yyyy/MM/dd; if parsing fails, period stays empty and the label shows
                // only its prefix and a space.
                String strDate = "" + record.getKaiageDt();
                final Date ret;
                DateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                Calendar cal = Calendar.getInstance();
                ret = sdf1.parse(strDate);
                cal.setTime(ret);
                cal.add(Calendar.DATE, 365);
                sdf1 = new SimpleDateFormat("yyyy/MM/dd");
                period = sdf1.format(cal.getTime());
            } catch (Exception ex) {

            }
            TextView pointPeriod = mActivity.findViewById(R.id.pointPeriod);
            pointPeriod.setText(getString(R.string.fragment_point_period) + " " + period);
        }
    }
    /**
     * True only if some comma-separated token of drawer_list equals "11" exactly; "1,11,3"
     * matches, while "1,110" or " 11" with a space do not, since tokens are not trimmed.
     */
    private boolean isOnlineShopActive(){
        List<String> shops = new ArrayList<>();
        String list = mActivity.getResources().getString(R.string.drawer_list);
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            shops.add(token);
        }
        if(shops.contains("11")){
            return true;
        }else{
            return false;
        }
    }
}
