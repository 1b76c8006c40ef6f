/*
 * Shows one hair style, fetched from the server on every resume, and fills in titles, image,
 * stylist, like state and wrapped rows of tag chips. The heart toggles the favorite with a set or
 * delete request and adjusts the shown count locally. Each request is a CallBack handed to a new
 * DataHelper; its start shows a progress dialog, doWork posts a form with app id, device id and
 * hair id and stores the result, and end applies that result and dismisses the dialog. The
 * callbacks are fields, so their result fields are reused across runs and are cleared at the top
 * of each doWork. The arrows delegate to the parent HairCatalogDetailFragment, while the stylist
 * area and tags push other screens on the activity.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.ImageTransformer;
import jp.co.melsalor.salonapps.model.HairCatalog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ヘアスタイル詳細のFragmentItem
 *
 */
public class HairCatalogDetailItemFragment extends BaseFragment {

    /**
     * Captured in onCreate; used as the context for views, resources and Picasso, and cast to
     * FunctionActivity for navigation.
     */
    private Activity mActivity;

    /**
     * Sent as "hair_id" in the detail, set-favorite and delete-favorite requests.
     */
    private int hairId; //switch by hairIdList position
    /**
     * Filled from the detail response in end; until a load succeeds it holds the default 0, and
     * that is what the stylist tap passes on.
     */
    private int staffId;

    private int position;

    private TextView jTitle;
    private TextView eTitle;

    private TextView staffName;
    private TextView staffPost;
    private ImageView staffImage;

    private ImageView imageView;
    private ImageView heartImage;
    private TextView likeCount;

    private View staffBase;

    private LinearLayout tagBase;

    //hairData
    private int fcount;
    /**
     * Chooses what a heart tap does: false sends setFavorite, true sends delFavorite; it is set
     * from the detail's like flag and flipped only when a toggle returns "200".
     */
    private boolean isLiked;

    //前後にスタイルを移動するための右・左マーク
    private View backArrow;
    private View nextArrow;

    /**
     * num is the total number of browsable styles, used only to hide the next arrow on the last
     * one.
     */
    public static HairCatalogDetailItemFragment newInstance(int hairId, int position, int num) {

        HairCatalogDetailItemFragment fragment = new HairCatalogDetailItemFragment();

        Bundle args = new Bundle();
        args.putInt("hair_id", hairId);
        args.putInt("position", position);

        args.putInt("item_num", num);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hair_catalog_detail_item, container, false);

        hairId = getArguments().getInt("hair_id");
        position = getArguments().getInt("position");

        int itemNum = getArguments().getInt("item_num");

        jTitle = view.findViewById(R.id.jTitle);
        eTitle = view.findViewById(R.id.eTitle);

        staffName = view.findViewById(R.id.staffName);
        staffPost = view.findViewById(R.id.staffPost);

        staffImage = view.findViewById(R.id.staffImage);
        imageView = view.findViewById(R.id.image);
        heartImage = view.findViewById(R.id.heartImage);
        likeCount = view.findViewById(R.id.likeCount);

        staffBase = view.findViewById(R.id.staffBase);

        tagBase = view.findViewById(R.id.tagBase);

        // The heart decides between adding and removing from the current isLiked, which stays
        // false until the detail load sets it.
        heartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log("HairCatalogDetailItemFragment : FavoriteImage");
                if (!isLiked) {
                    performSendFavorite();
                } else {
                    performRemoveFavorite();
                }
            }
        });

        backArrow = view.findViewById(R.id.back_arrow);
        nextArrow = view.findViewById(R.id.next_arrow);

        // The parent cast assumes this fragment sits inside HairCatalogDetailFragment; the parent
        // replaces this instance with a new item instead of updating it.
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HairCatalogDetailFragment) getParentFragment()).moveToLeft();
            }
        });

        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HairCatalogDetailFragment) getParentFragment()).moveToRight();
            }
        });

        //positionが0の時は、backArrowがいらないので非表示にする
        if (position == 0) {
            // INVISIBLE keeps the arrow's space in the layout; with one item, position 0 equals
            // itemNum - 1 and both arrows are hidden.
            backArrow.setVisibility(View.INVISIBLE);
        }

        if (position == itemNum - 1) {
            nextArrow.setVisibility(View.INVISIBLE);
        }

        // Opens staff detail for the stylist of the loaded style.
        staffBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("HairCatalogDetailItemFragment : staffBase " + staffId);
                StaffDetailFragment fragment = StaffDetailFragment.newInstance(staffId);
                ((FunctionActivity) mActivity).addFragment(fragment);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FunctionActivity) getActivity()).resetBarPosition();
        // Reloading on every resume refreshes the like state and count after returning from staff
        // detail or a tag list.
        performLoadHairDetail();
    }

    /**
     * タグのセットアップ
     */
    private void setUpTags(List<HairCatalog.Tag> tags) {
        // Clearing first keeps a reload from stacking a second set of tag rows under the old ones.
        tagBase.removeAllViews();

        LinearLayout base = new LinearLayout(mActivity);

        // Half of interval_s on each side of every chip, so neighbouring chips end up a full
        // interval_s apart.
        int marginSmallHalf = getResources().getDimensionPixelSize(R.dimen.interval_s) / 2;
        int paddingSmall = getResources().getDimensionPixelSize(R.dimen.interval_s);
        int paddingExtraSmall = getResources().getDimensionPixelSize(R.dimen.interval_xs);

        float width = 0;

        for (HairCatalog.Tag tag : tags) {

            TextView textView = new TextView(mActivity);
            textView.setText(tag.getTitle());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginSmallHalf, 0, marginSmallHalf, 0);

            textView.setPadding(paddingSmall, paddingExtraSmall, paddingSmall, paddingExtraSmall);
            textView.setTextColor(getResources().getColor(R.color.fragment_hair_catalog_tag_text));
            textView.setBackgroundResource(R.drawable.hair_catalog_tag_background);
            textView.setTag(tag);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HairCatalogListFragment fragment = HairCatalogListFragment.newInstance((HairCatalog.Tag) v.getTag());
                    ((FunctionActivity) mActivity).addFragment(fragment);
                }
            });

            // Estimated chip width is the text width plus both side margins and both paddings; for
            // example, 100 px of text with interval_s 16 gives 100 + 8*2 + 16*2 = 148.
            float dest = Layout.getDesiredWidth(textView.getText(), textView.getPaint()) + marginSmallHalf * 2 + paddingSmall * 2;

            //テキストが中に収まらない場合
            if (width + dest > tagBase.getWidth()) {
                //とりあえず、リニアレイアウトを追加
                LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                baseParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.interval_s), 0, 0);

                // When a chip would overflow, the current row is added and a new one started; a
                // first chip wider than tagBase adds the still-empty row first, and an unmeasured
                // tagBase has width 0, giving every chip its own row.
                tagBase.addView(base, baseParams);

                base = new LinearLayout(mActivity);

                width = 0;
            }

            //現在の行にタグを追加
            base.addView(textView, params);

            // Running width of the current row, reset to 0 when a new row starts.
            width += dest;
        }

        LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        baseParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.interval_s), 0, 0);

        // The last row is always added, so an empty tag list still adds one empty row with its top
        // margin.
        tagBase.addView(base, baseParams);
    }

    /**
     * ヘアスタイルの詳細情報取得
     */
    private CallBack loadHairDetailCallBack = new CallBack() {
        // Parse result; null means failure or error, and it is cleared at the start of doWork so
        // an earlier success is not shown after a later failure.
        private HairCatalog.Hair hair;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            hair = null;
            // The device's ANDROID_ID is sent as "device_id" in all three requests.
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id", mActivity.getResources().getString(R.string.app_id))
                    .add("device_id", android_id)
                    .add("hair_id", "" + hairId);

            Log.d("request", "GET_HAIR_DETAIL : " + formBody.toString());

            String res = HttpHelper.getData("https://salonapp.example/index.php/services/hair/getDetail", formBody);

            Log.d("response", "GET_HAIR_DETAIL : " + res);

            // With no response, hair stays null and end only dismisses the dialog.
            if (res == null) return;

            try {
                JSONObject jObject = new JSONObject(res);

                // getString throws if "error_code" is absent, which lands in the catch; only "200"
                // parses "data", any other code leaves hair null.
                String errorCode = jObject.getString("error_code");

                if (errorCode == null) return;

                switch (errorCode) {

                    case "200":
                        // Gson maps the "data" object onto HairCatalog.Hair.
                        hair = new Gson().fromJson(jObject.getJSONObject("data").toString(), HairCatalog.Hair.class);
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            //エラー、通信失敗の場合
            if (hair == null) {
                // On failure the views keep whatever they showed before.
                dismissProgressDialog();
                return;
            }

            // One transformer is shared by both image loads, and relative image paths are appended
            // to the site root.
            ImageTransformer transformer = new ImageTransformer(mActivity, 1.0);

            if (hair.getImage() != null && !hair.getImage().isEmpty()) {
                Picasso.with(mActivity)
                        .load("https://salonapp.example/" + hair.getImage())
                        .transform(transformer)
                        .into(imageView);
            }

            // Each text field is applied only when non-empty, so a missing value leaves the view's
            // existing text.
            if (hair.getTitle() != null && !hair.getTitle().isEmpty()) {
                jTitle.setText(hair.getTitle());
            }

            if (hair.getE_title() != null && !hair.getE_title().isEmpty()) {
                eTitle.setText(hair.getE_title());
            }

            if (hair.getStylist() != null && !hair.getStylist().isEmpty()) {
                staffName.setText(hair.getStylist());
            }

            if (hair.getPost() != null && !hair.getPost().isEmpty()) {
                staffPost.setText(hair.getPost());
            }

            if (hair.getStylist_image() != null && !hair.getStylist_image().isEmpty()) {
                Picasso.with(mActivity)
                        .load("https://salonapp.example/" + hair.getStylist_image())
                        .transform(transformer)
                        .into(staffImage);
            }

            staffId = hair.getStylist_id();

            // Only the value 1 counts as liked; any other value is treated as not liked.
            if (hair.getLike() == 1) {
                //お気に入り登録済みの場合
                isLiked = true;

                heartImage.setImageResource(R.drawable.icon_heart_black_on);

            } else {
                //お気に入り未登録の場合
                isLiked = false;

                heartImage.setImageResource(R.drawable.icon_heart_black);
            }

            likeCount.setText("" + hair.getLike_count());

            // Seeds the local count that the favorite callbacks adjust by one without fetching
            // again.
            fcount = hair.getLike_count();

            setUpTags(hair.getTag());

            dismissProgressDialog();
        }
    };

    /**
     * ヘアスタイルのお気に入り追加
     */
    private CallBack sendFavoriteCallBack = new CallBack() {
        // Cleared in doWork; it stays null when there is no response or parsing fails, so end
        // changes nothing.
        private String errorCode;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            errorCode = null;
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id", mActivity.getResources().getString(R.string.app_id))
                    .add("device_id", android_id)
                    .add("hair_id", "" + hairId);

            Log.d("request", "SET_HAIR_FAVORITE : " + formBody.toString());

            String res = HttpHelper.getData("https://salonapp.example/index.php/services/hair/setFavorite", formBody);

            Log.d("response", "SET_HAIR_FAVORITE : " + res);

            if (res == null) return;

            try {
                JSONObject jObject = new JSONObject(res);

                errorCode = jObject.getString("error_code");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {

            // Only "200" updates the heart and count: a count of 12 becomes 13.
            if ("200".equals(errorCode)) {
                heartImage.setImageResource(R.drawable.icon_heart_black_on);
                isLiked = true;

                //clickカウントアップ
                fcount += 1;
                likeCount.setText("" + fcount);
            }

            dismissProgressDialog();

        }
    };

    /**
     * ヘアスタイルのお気に入り削除
     */
    private CallBack removeFavoriteCallBack = new CallBack() {
        private String errorCode;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            errorCode = null;
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id", mActivity.getResources().getString(R.string.app_id))
                    .add("device_id", android_id)
                    .add("hair_id", "" + hairId);

            Log.d("request", "UNSET_HAIR_FAVORITE : " + formBody.toString());

            String res = HttpHelper.getData("https://salonapp.example/index.php/services/hair/delFavorite", formBody);

            Log.d("response", "UNSET_HAIR_FAVORITE : " + res);

            if (res == null) return;

            try {
                JSONObject jObject = new JSONObject(res);

                errorCode = jObject.getString("error_code");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // On "200" a count of 13 becomes 12; the server value is fetched again only on the
            // next resume.
            if ("200".equals(errorCode)) {
                heartImage.setImageResource(R.drawable.icon_heart_black);
                isLiked = false;

                //clickカウントダウン
                fcount -= 1;

                likeCount.setText("" + fcount);
            }

            dismissProgressDialog();
        }
    };

    /**
     * ヘアスタイルの詳細情報を取得する
     */
    private void performLoadHairDetail() {

        // Each call wraps the shared callback field in a fresh DataHelper.
        DataHelper task = new DataHelper(mActivity, loadHairDetailCallBack);
        task.execute();
    }

    /**
     * ヘアスタイルをお気に入り登録するアシンクを呼び出す
     */
    private void performSendFavorite() {

        // Called only when isLiked is false.
        DataHelper task = new DataHelper(mActivity, sendFavoriteCallBack);
        task.execute();
    }

    /**
     * ヘアスタイルをお気に入り削除するアシンクを呼び出す
     */
    private void performRemoveFavorite() {

        // Called only when isLiked is true.
        DataHelper task = new DataHelper(mActivity, removeFavoriteCallBack);
        task.execute();
    }
}
