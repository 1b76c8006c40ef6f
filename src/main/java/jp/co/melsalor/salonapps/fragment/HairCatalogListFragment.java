/*
 * Shows a three-column grid of hairstyle images under a header, in one of three modes fixed by the
 * factory used: a category (header image and titles come from the category), a plain hair list, or
 * a tag whose hairs are fetched from the server. onCreateView reads the arguments, marks the
 * current catalog type on the ladies, mens and favorite buttons, and builds the header. The grid
 * is drawn by setUpImages at once, or in tag mode from onResume through loadDataByTagCallBack,
 * which replaces mCategory with the server result before redrawing. Tapping an image opens the
 * detail screen with every hair id of the source list, and tapping a type button hands the type to
 * the host activity and leaves this screen.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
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

public class HairCatalogListFragment extends BaseFragment {

    private Activity mActivity;

    private ImageView headerImage;
    private LinearLayout headerMasking;
    private TextView categoryTitle;
    private TextView categorySubTitle;

    private TextView tagTitle;

    private LinearLayout contentsBase1;
    private LinearLayout contentsBase2;
    private LinearLayout contentsBase3;

    private ImageView ladiesButton;
    private ImageView mensButton;
    private ImageView favoriteButton;

    /**
     * Source of the grid in category and tag modes; in tag mode it starts null and is filled only
     * by a successful tag request.
     */
    private HairCatalog.Category mCategory;
    /**
     * Source of the grid in hair-list mode; when non-null it takes precedence over mCategory in
     * setUpImages.
     */
    private List<HairCatalog.Hair> mHairList;
    /**
     * Non-null only in tag mode; its presence sets the tag header and defers loading of the grid
     * to onResume.
     */
    private HairCatalog.Tag mTag;

    /**
     * The view that the scroll listener installed in onResume fades and shifts.
     */
    private View header;

    /**
     * Shared by the three type buttons: the button id maps to type 1 for ladies, 2 for mens and 3
     * for favorite, and any other id leaves 0.
     */
    private View.OnClickListener categorySelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type = 0;
            switch (v.getId()) {
                case R.id.ladiesButton:
                    type = 1;
                    break;
                case R.id.mensButton:
                    type = 2;
                    break;
                case R.id.favoriteButton:
                    type = 3;
                    break;
            }

            // The type is stored on the host before it is asked to pop its back stack and remove
            // this fragment.
            Crashlytics.log("HairCatalogListFragment : categorySelect" + "(type " + type + ")");

            ((FunctionActivity) mActivity).setHairCatalogType(type);
            ((FunctionActivity) mActivity).popBackStack();
            ((FunctionActivity) mActivity).removeFragment(HairCatalogListFragment.this);
        }
    };

    /**
     * Runs in three steps: start shows the progress dialog, doWork posts the tag request and
     * parses the reply, and end redraws the grid and hides the dialog.
     */
    private CallBack loadDataByTagCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // The device id and the app id from resources identify the caller in the form, next to
            // the id of the tag being loaded.
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", androidId);
            builder.add("tag_id", "" + mTag.getId());

            Log.d("request", "GET_HAIR_BY_TAG : " + builder.toString());
            String response = HttpHelper.getData("https://catalog.example/index.php/services/hair/getTagList", builder);
            Log.d("response", "GET_HAIR_BY_TAG : " + response);
            // A null response leaves mCategory as it was, so end redraws the previous grid, or
            // nothing if no request has succeeded yet.
            if (response == null)
                return;

            try {
                JSONObject result = new JSONObject(response);
                String error_code = result.getString("error_code");
                // Only error code "200" replaces mCategory, with the "data" object mapped by Gson
                // onto HairCatalog.Category; any other code or a JSON error keeps the old value.
                if ("200".equals(error_code)) {
                    Gson gson = new Gson();
                    JSONObject jsonObjectCategory = result.getJSONObject("data");
                    mCategory = gson.fromJson(jsonObjectCategory.toString(), HairCatalog.Category.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // The redraw runs before the dialog is dismissed, whether or not the request
            // succeeded.
            setUpImages();
            dismissProgressDialog();
        }
    };

    /**
     * Each factory stores exactly one of the three arguments and null for the other two;
     * onCreateView tells the mode from which one is non-null.
     */
    public static HairCatalogListFragment newInstance(HairCatalog.Category category) {
        HairCatalogListFragment f = new HairCatalogListFragment();

        Bundle args = new Bundle();
        args.putParcelable("category", category);
        args.putParcelableArrayList("hair", null);
        args.putParcelable("tag", null);

        f.setArguments(args);
        return f;
    }

    public static HairCatalogListFragment newInstance(ArrayList<HairCatalog.Hair> hairList) {
        HairCatalogListFragment f = new HairCatalogListFragment();

        Bundle args = new Bundle();
        args.putParcelable("category", null);
        args.putParcelableArrayList("hair", hairList);
        args.putParcelable("tag", null);

        f.setArguments(args);
        return f;
    }

    public static HairCatalogListFragment newInstance(HairCatalog.Tag tag) {
        HairCatalogListFragment f = new HairCatalogListFragment();

        Bundle args = new Bundle();
        args.putParcelable("category", null);
        args.putParcelableArrayList("hair", null);
        args.putParcelable("tag", tag);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for the callbacks and listeners, which cast it to FunctionActivity.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hair_catalog_list, container, false);

        // The type is kept by the host activity rather than in the arguments, so it reflects the
        // last type button tapped.
        int type = ((FunctionActivity) mActivity).getHairCatalogType();
        mCategory = getArguments().getParcelable("category");
        mHairList = getArguments().getParcelableArrayList("hair");
        mTag = getArguments().getParcelable("tag");

        header = rootView.findViewById(R.id.header);
        contentsBase1 = rootView.findViewById(R.id.contentsBase1);
        contentsBase2 = rootView.findViewById(R.id.contentsBase2);
        contentsBase3 = rootView.findViewById(R.id.contentsBase3);

        headerMasking = rootView.findViewById(R.id.headerMasking);

        ladiesButton = rootView.findViewById(R.id.ladiesButton);
        mensButton = rootView.findViewById(R.id.mensButton);
        favoriteButton = rootView.findViewById(R.id.favoriteButton);

        ladiesButton.setOnClickListener(categorySelectListener);
        mensButton.setOnClickListener(categorySelectListener);
        favoriteButton.setOnClickListener(categorySelectListener);

        // All three buttons are first reset to the light, enabled state, then the one for the
        // current type is darkened and disabled so it can't be chosen again; type 0 leaves all
        // three enabled.
        ladiesButton.setImageResource(R.drawable.btn_ladies_light);
        ladiesButton.setEnabled(true);

        mensButton.setImageResource(R.drawable.btn_mens_light);
        mensButton.setEnabled(true);

        favoriteButton.setImageResource(R.drawable.btn_favorit_white);
        favoriteButton.setEnabled(true);

        if (type == 1) {
            ladiesButton.setImageResource(R.drawable.btn_ladies_dark);
            ladiesButton.setEnabled(false);
        } else if (type == 2) {
            mensButton.setImageResource(R.drawable.btn_mens_dark);
            mensButton.setEnabled(false);
        } else if (type == 3) {
            favoriteButton.setImageResource(R.drawable.btn_favorit_dark);
            favoriteButton.setEnabled(false);
        }

        headerImage = rootView.findViewById(R.id.headerImage);

        // Zero means the category header is used; a hair list or a tag picks a fixed drawable
        // instead, and a tag wins when both are set.
        int resourceMasking = 0;

        if (mHairList != null)
            resourceMasking = R.drawable.cate_newstyle_w;

        if (mTag != null) {
            resourceMasking = R.drawable.hair_catalog_tag_header;
            tagTitle = rootView.findViewById(R.id.tagTitle);
            tagTitle.setText(mTag.getTitle());
        }

        // In category mode the header image is loaded from the server path of the category's
        // header image, and the masking layer, title and furigana subtitle are shown.
        if (resourceMasking == 0) {
            String imgUrl = "https://catalog.example/" + mCategory.getCategory().getHeader_image();

            if (imgUrl != null) {
                Picasso.with(mActivity).load(imgUrl).into(headerImage);
            }

            headerMasking.setVisibility(View.VISIBLE);

            categoryTitle = rootView.findViewById(R.id.categoryTitle);
            categorySubTitle = rootView.findViewById(R.id.categorySubTitle);

            categoryTitle.setText(mCategory.getCategory().getTitle());
            categorySubTitle.setText(mCategory.getCategory().getTitle_Furigana());
        } else {
            // In hair-list and tag modes the masking layer is hidden and the fixed drawable fills
            // the header.
            headerMasking.setVisibility(View.GONE);
            headerImage.setImageResource(resourceMasking);
        }

        // Tag mode draws nothing here; its grid waits for the request started in onResume.
        if (mTag == null)
            setUpImages();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FunctionActivity) mActivity).getNestedScrollView().setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // fade the header out and move it at half the scroll speed
                float alpha = Math.min(1.0f, 1.0f - ((float) scrollY / header.getHeight()));

                // For example, with a header 400 px high, scrollY 100 gives alpha 0.75 and a shift
                // of 50 px; Math.min caps alpha at 1 for negative scroll values, and scrollY / 2
                // is integer division, so 101 also shifts by 50.
                header.setAlpha(alpha);
                header.setTranslationY(scrollY / 2);
            }
        });

        ((FunctionActivity) getActivity()).resetBarPosition();

        // Tag mode reloads on every resume, so returning from a detail screen fetches the tag's
        // hairs again.
        if (mTag != null)
            performLoadDataByTag();
    }

    private void setUpImages() {
        // Clearing the columns first keeps repeated calls, such as each tag reload, from stacking
        // duplicate images.
        contentsBase1.removeAllViews();
        contentsBase2.removeAllViews();
        contentsBase3.removeAllViews();

        // A hair list wins over the category's hairs; with neither, the grid stays empty.
        List<HairCatalog.Hair> hairs = null;

        if (mCategory != null)
            hairs = mCategory.getHairs();

        if (mHairList != null)
            hairs = mHairList;

        if (hairs == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (int i = 0; i < hairs.size(); i++) {
            HairCatalog.Hair hair = hairs.get(i);
            // Hairs without an image, including the literal string "null", are skipped, but their
            // index still counts for the column choice and the position below.
            if (hair.getImage() == null || hair.getImage().isEmpty() || hair.getImage().equals("null"))
                continue;

            String imageUrl = "https://catalog.example/" + hair.getImage();

            View baseItem = inflater.inflate(R.layout.item_hair_style, null, false);
            final ImageView nonSquareContent = baseItem.findViewById(R.id.nonSquareContent);

            nonSquareContent.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams nonSquareContentParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            nonSquareContentParam.setMargins(
                    0,
                    mActivity.getResources().getDimensionPixelSize(R.dimen.interval_s),
                    0,
                    0
            );

            ImageTransformer transformer = new ImageTransformer(mActivity, 1.0);

            Picasso.with(mActivity)
                    .load(imageUrl)
                    .transform(transformer)
                    .into(nonSquareContent);

            // The position is the index in the full hair list, skipped hairs included, which
            // matches the order of the id list built on click.
            final int position = i;

            baseItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ids come from the same list setUpImages drew, with mCategory checked first;
                    // in hair-list mode mCategory is null, so mHairList is used.
                    ArrayList<Integer> heirIds = new ArrayList<>();
                    Log.d("mCategory", "mCategory:" + mCategory);

                    if (mCategory != null) {
                        for (HairCatalog.Hair hair : mCategory.getHairs())
                            heirIds.add(hair.getId());
                    } else if (mHairList != null) {
                        for (HairCatalog.Hair hair : mHairList)
                            heirIds.add(hair.getId());
                    }

                    Crashlytics.log("HairCatalogListFragment : item_hair_style" + "(position" + position + ")");

                    // Every id of the source list is passed with the tapped index, and the detail
                    // fragment is then added through the host.
                    HairCatalogDetailFragment fragment = HairCatalogDetailFragment.newInstance(heirIds, position, false, false);
                    ((FunctionActivity) mActivity).addFragment(fragment);

                }
            });

            // Items are dealt round-robin by index: indexes 0, 3 and 6 go to the first column, 1,
            // 4 and 7 to the second, 2, 5 and 8 to the third; a skipped hair leaves its column one
            // item shorter.
            switch (i % 3) {
                case 0:
                    contentsBase1.addView(baseItem, nonSquareContentParam);
                    break;
                case 1:
                    contentsBase2.addView(baseItem, nonSquareContentParam);
                    break;
                case 2:
                    contentsBase3.addView(baseItem, nonSquareContentParam);
                    break;
            }
        }
    }

    private void performLoadDataByTag() {
        // DataHelper drives loadDataByTagCallBack through start, doWork and end.
        new DataHelper(mActivity, loadDataByTagCallBack).execute();
    }

}
