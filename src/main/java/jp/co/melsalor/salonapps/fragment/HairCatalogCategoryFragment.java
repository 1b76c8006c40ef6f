/*
 * Shows a salon hair catalogue split into ladies, mens and favourites tabs, with category tiles
 * and a grid of new styles for the two gender tabs and a grid of saved hairs for favourites. On
 * each resume it restores the selected tab from FunctionActivity, draws whatever catalogue it
 * already has, then posts a request through DataHelper and redraws when the callback's end step
 * sees error code "200". The parsed response is kept in the shared catalog field, which every
 * render method reads. Taps on tiles, grid items or the more button push list or detail fragments
 * onto FunctionActivity.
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

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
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
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assumes its host activity is a FunctionActivity, since every navigation and tab-state call casts
 * mActivity or getActivity() to it.
 */
public class HairCatalogCategoryFragment extends BaseFragment {

    /**
     * Shared by the three tab buttons; maps the tapped button's id to a tab code and redraws
     * without reloading from the network.
     */
    private View.OnClickListener categorySelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starting from the current tab means a click from any other view id leaves the
            // selection unchanged.
            int type = currentType;

            // 1: レディース, 2: メンズ, 3: お気に入り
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

            // The tab is also written to the activity so that onResume can restore it when this
            // fragment is shown again.
            currentType = type;

            Crashlytics.log("HairCatalogCategoryFragment : categorySelect" + currentType);

            ((FunctionActivity) mActivity).setHairCatalogType(currentType);

            updateUI();
        }
    };

    /**
     * Captured once in onCreate and used by click listeners and the load callback instead of
     * calling getActivity() each time.
     */
    private Activity mActivity;
    /**
     * Tab code: 1 ladies, 2 mens, 3 favourites; 0 from the activity means nothing chosen yet.
     */
    private int currentType;
    /**
     * Replaced by each successful load; null until the first response has been parsed, and every
     * render method returns early while it is null.
     */
    private HairCatalog catalog;
    /**
     * New styles of the first category of the current gender, set by setNewStyle and read by the
     * more button and grid item clicks.
     */
    private List<HairCatalog.Hair> newStyles;
    private ImageView ladiesButton;
    private ImageView mensButton;
    private ImageView favoriteButton;
    private View catalogBase;
    private View noData;
    private View ladiesCategory;
    private View mensCategory;
    private View favoriteheader;
    private View newStyleBase;
    private View categoryBase;
    private View favoriteBase;
    /**
     * Two columns per gender; setCategory fills them alternately by index parity.
     */
    private LinearLayout ladiesCategoryBase1;
    private LinearLayout ladiesCategoryBase2;
    private LinearLayout mensCategoryBase1;
    private LinearLayout mensCategoryBase2;
    /**
     * Three columns of the new-style grid, filled round-robin by index.
     */
    private LinearLayout contentsBase1;
    private LinearLayout contentsBase2;
    private LinearLayout contentsBase3;
    /**
     * Three columns of the favourites grid, filled the same round-robin way.
     */
    private LinearLayout favoriteContentsBase1;
    private LinearLayout favoriteContentsBase2;
    private LinearLayout favoriteContentsBase3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_hair_catalog_category, container, false);

        catalogBase = view.findViewById(R.id.catalogBase);
        noData = view.findViewById(R.id.noData);
        ladiesButton = view.findViewById(R.id.ladiesButton);
        mensButton = view.findViewById(R.id.mensButton);
        favoriteButton = view.findViewById(R.id.favoriteButton);
        // All three buttons share one listener, which tells them apart by view id.
        ladiesButton.setOnClickListener(categorySelectListener);
        mensButton.setOnClickListener(categorySelectListener);
        favoriteButton.setOnClickListener(categorySelectListener);

        ladiesCategory = view.findViewById(R.id.ladiesCategory);
        mensCategory = view.findViewById(R.id.mensCategory);
        favoriteheader = view.findViewById(R.id.favoriteheader);
        newStyleBase = view.findViewById(R.id.newStyleBase);
        contentsBase1 = view.findViewById(R.id.contentsBase1);
        contentsBase2 = view.findViewById(R.id.contentsBase2);
        contentsBase3 = view.findViewById(R.id.contentsBase3);
        ladiesCategoryBase1 = view.findViewById(R.id.ladiesCategoryBase1);
        ladiesCategoryBase2 = view.findViewById(R.id.ladiesCategoryBase2);
        mensCategoryBase1 = view.findViewById(R.id.mensCategoryBase1);
        mensCategoryBase2 = view.findViewById(R.id.mensCategoryBase2);
        contentsBase1 = view.findViewById(R.id.contentsBase1);
        contentsBase2 = view.findViewById(R.id.contentsBase2);
        contentsBase3 = view.findViewById(R.id.contentsBase3);

        categoryBase = view.findViewById(R.id.categoryBase);
        favoriteBase = view.findViewById(R.id.favoriteBase);
        favoriteContentsBase1 = view.findViewById(R.id.favoriteContentsBase1);
        favoriteContentsBase2 = view.findViewById(R.id.favoriteContentsBase2);
        favoriteContentsBase3 = view.findViewById(R.id.favoriteContentsBase3);

        // Opens the full new-style list; does nothing until setNewStyle has found new styles for
        // the current gender.
        view.findViewById(R.id.newStyleMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newStyles != null) {

                    Crashlytics.log("HairCatalogCategoryFragment : newStyleMore");

                    ((FunctionActivity) mActivity).addFragment(
                            HairCatalogListFragment.newInstance((ArrayList<HairCatalog.Hair>) newStyles)
                    );
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the tab chosen before this fragment was last paused.
        currentType = ((FunctionActivity) mActivity).getHairCatalogType();

        // A first visit defaults to the ladies tab and stores that choice back on the activity.
        if (currentType == 0){
            currentType = 1;
            ((FunctionActivity) mActivity).setHairCatalogType(currentType);
        }

        // Draws immediately from the catalog already held, which is empty on first creation,
        // before the reload below replaces it.
        updateUI();

        ((FunctionActivity) getActivity()).resetBarPosition();

        // Every resume fetches the catalogue again; its callback redraws only when the response
        // carries error code "200".
        performLoadHairCatalog();
    }

    /**
     * Rebuilds the whole screen from currentType and catalog, so it must run after either of them
     * changes.
     */
    private void updateUI() {
        // Every button is first reset to its light, clickable look; only the selected one is then
        // darkened and disabled, so tapping the active tab again does nothing.
        ladiesButton.setImageResource(R.drawable.btn_ladies_light);
        ladiesButton.setEnabled(true);
        mensButton.setImageResource(R.drawable.btn_mens_light);
        mensButton.setEnabled(true);
        favoriteButton.setImageResource(R.drawable.btn_favorit_white);
        favoriteButton.setEnabled(true);
        ladiesCategory.setVisibility(View.GONE);
        mensCategory.setVisibility(View.GONE);

        // Only the selected gender's category block is shown; the favourites tab hides both.
        if (currentType == 1) {
            ladiesButton.setImageResource(R.drawable.btn_ladies_dark);
            ladiesButton.setEnabled(false);
            ladiesCategory.setVisibility(View.VISIBLE);
        }else if (currentType == 2) {
            mensButton.setImageResource(R.drawable.btn_mens_dark);
            mensButton.setEnabled(false);
            mensCategory.setVisibility(View.VISIBLE);
        }else if (currentType == 3) {
            favoriteButton.setImageResource(R.drawable.btn_favorit_dark);
            favoriteButton.setEnabled(false);
        }

        // Any code other than 1 or 2, including 3, takes the favourites branch.
        if (currentType == 1 ||
                currentType == 2) {
            categoryBase.setVisibility(View.VISIBLE);
            favoriteBase.setVisibility(View.GONE);
            favoriteheader.setVisibility(View.GONE);
            setNewStyle();
            setCategory();
        }else{
            categoryBase.setVisibility(View.GONE);
            favoriteBase.setVisibility(View.VISIBLE);
            favoriteheader.setVisibility(View.VISIBLE);
            setFavorite();
        }
    }

    /**
     * Clears all four category columns before drawing, so tiles from a previous draw or the other
     * gender never stay behind.
     */
    private void setCategory(){
        ladiesCategoryBase1.removeAllViews();
        ladiesCategoryBase2.removeAllViews();
        mensCategoryBase1.removeAllViews();
        mensCategoryBase2.removeAllViews();

        // With no catalogue yet, the columns stay empty.
        if (catalog == null) return;

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // 列にアイテムを追加
        if (currentType == 1) {
            // A missing or empty ladies list leaves both ladies columns empty.
            if (catalog.getLadies() == null || catalog.getLadies().size() <= 0) return;

            for (int i = 0; i< catalog.getLadies().size(); i++){
                final HairCatalog.Category category = catalog.getLadies().get(i);

                // アイテムのレイアウト
                View categoryView = inflater.inflate(R.layout.item_hair_category, null, false);
                ImageView categoryButton = categoryView.findViewById(R.id.categoryButton);
                TextView categoryTitle = categoryView.findViewById(R.id.categoryTitle);
                TextView categorySubTitle = categoryView.findViewById(R.id.categorySubTitle);
                categoryView.findViewById(R.id.categoryMasking);

                // アイテムの上にスペースを設ける
                LinearLayout.LayoutParams categoryLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                categoryLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelSize(R.dimen.interval_xs), 0, 0);

                // 画像を角丸
                ImageTransformer imageTransformer = new ImageTransformer(mActivity, 1.0);

                // 画像を読み込み
                Picasso.with(mActivity).load("https://salon.example/" + category.getCategory().getImage())
                        .transform(imageTransformer).into(categoryButton);

                // タイトルを表示
                categoryTitle.setText(category.getCategory().getTitle());

                categorySubTitle.setText(category.getCategory().getTitle_Furigana());

                // The index is captured instead of the category, so the click reads the entry at
                // that index from whatever catalog is held at tap time.
                final int pos = i;
                categoryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Crashlytics.log("HairCatalogCategoryFragment : TYPE_LADIES");

                        HairCatalog.Category cate = catalog.getLadies().get(pos);

                        ((FunctionActivity) mActivity).addFragment(
                                HairCatalogListFragment.newInstance(cate)
                        );
                    }
                });

                // Even indices go to the left column and odd to the right, so five categories
                // place 0, 2, 4 in column 1 and 1, 3 in column 2.
                if (i%2==0) {
                    ladiesCategoryBase1.addView(categoryView, categoryLayoutParams);
                }else
                if (i%2==1) {
                    ladiesCategoryBase2.addView(categoryView, categoryLayoutParams);
                }
            }
        }else

        if (currentType == 2) {
            // Same steps as the ladies branch, using the mens list and mens columns.
            if (catalog.getMens() == null || catalog.getMens().size() <= 0) return;

            for (int i = 0; i < catalog.getMens().size(); i++) {
                final HairCatalog.Category category = catalog.getMens().get(i);

                // アイテムのレイアウト
                View categoryView = inflater.inflate(R.layout.item_hair_category, null, false);
                ImageView categoryButton = categoryView.findViewById(R.id.categoryButton);
                TextView categoryTitle = categoryView.findViewById(R.id.categoryTitle);
                TextView categorySubTitle = categoryView.findViewById(R.id.categorySubTitle);
                categoryView.findViewById(R.id.categoryMasking);

                // アイテムの上にスペースを設ける
                LinearLayout.LayoutParams categoryLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                categoryLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelSize(R.dimen.interval_xs), 0, 0);

                // 画像を角丸
                ImageTransformer imageTransformer = new ImageTransformer(mActivity, 1.0);

                // 画像を読み込み
                Picasso.with(mActivity).load("https://salon.example/" + category.getCategory().getImage())
                        .transform(imageTransformer).into(categoryButton);

                // タイトルを表示
                categoryTitle.setText(category.getCategory().getTitle());

                categorySubTitle.setText(category.getCategory().getTitle_Furigana());

                final int pos = i;
                categoryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Crashlytics.log("HairCatalogCategoryFragment : TYPE_MENS");

                        HairCatalog.Category cate = catalog.getMens().get(pos);

                        ((FunctionActivity) mActivity).addFragment(
                                HairCatalogListFragment.newInstance(cate)
                        );
                    }
                });

                if (i%2==0) {
                    mensCategoryBase1.addView(categoryView, categoryLayoutParams);
                }else
                if (i%2==1) {
                    mensCategoryBase2.addView(categoryView, categoryLayoutParams);
                }

            }
        }
    }

    /**
     * Fills the three-column new-style grid from the first category of the selected gender and
     * keeps that category's full list in newStyles.
     */
    private void setNewStyle(){
        contentsBase1.removeAllViews();
        contentsBase2.removeAllViews();
        contentsBase3.removeAllViews();
        // The section stays hidden unless at least one new style is found below.
        newStyleBase.setVisibility(View.GONE);

        if (catalog == null) return;

        // Cleared only when a catalogue exists, so with catalog still null the previous newStyles
        // value is kept.
        newStyles = null;

        // NewStyle をセットするカテゴリを取得
        if (currentType == 1) {
            if (catalog.getLadies() == null || catalog.getLadies().size() <= 0) return;

            // Only the first category's new styles are shown, whichever category the user later
            // opens.
            HairCatalog.Category category = catalog.getLadies().get(0);
            newStyles = category.getNew_style();

        }else

        if (currentType == 2) {
            if (catalog.getMens() == null || catalog.getMens().size() <= 0) return;

            HairCatalog.Category category = catalog.getMens().get(0);
            newStyles = category.getNew_style();
        }

        if (newStyles == null) return;

        // 常に9個のアイテムを追加するが、アイテム数が9個未満の場合は、アイテムを持つセルのみ追加
        int size = (9 < newStyles.size())? 9 : newStyles.size();

        // The section is shown when the list has any entries, even if every entry is later skipped
        // for lacking an image.
        if (size > 0) {
            newStyleBase.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (int i=0 ; i< size; i++){

            final HairCatalog.Hair hair = newStyles.get(i);

            // Entries whose image is null, empty or the literal text "null" are skipped, but their
            // index still counts toward the column choice and the nine-item cap.
            if (hair.getImage() == null) continue;

            if (hair.getImage().isEmpty()) continue;

            if (hair.getImage().equals("null")) continue;

            // 画像のURL
            String imageUrl = "https://salon.example/" + hair.getImage();

            View item_hair_style = inflater.inflate(R.layout.item_hair_style, null, false);
            ImageView squareContent = item_hair_style.findViewById(R.id.squareContent);
            squareContent.setVisibility(View.VISIBLE);

            // アイテムの上にスペースを設ける
            LinearLayout.LayoutParams categoryLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            categoryLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelSize(R.dimen.interval_xs), 0, 0);

            // 画像を角丸
            ImageTransformer imageTransformer = new ImageTransformer(mActivity, 1.0);

            // 画像を読み込み
            Picasso.with(mActivity).load(imageUrl)
                    .transform(imageTransformer).into(squareContent);

            // The position indexes the full newStyles list, so skipped entries do not shift which
            // hair the detail screen opens on.
            final int position = i;
            item_hair_style.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Crashlytics.log("HairCatalogCategoryFragment : setNewStyle (position " + position + ")");

                    Log.d("HairCatalogCategoryFragment", "HairCatalogListFragment : item_hair_style (position " + position + ")");

                    // The detail screen receives the ids of every new style, including any beyond
                    // the nine drawn, so it can page through all of them.
                    ArrayList<Integer> detailIDs = new ArrayList<>();

                    for ( HairCatalog.Hair hair : newStyles ){
                        detailIDs.add(hair.getId());
                    }

                    HairCatalogDetailFragment hairCatalogDetailFragment = HairCatalogDetailFragment.newInstance(
                            detailIDs, position, false, true);

                    ((FunctionActivity) mActivity).addFragment(hairCatalogDetailFragment);
                }
            });

            // Index modulo 3 picks the column: with seven items, column 1 gets 0, 3, 6, column 2
            // gets 1, 4 and column 3 gets 2, 5.
            if (i%3==0) {
                contentsBase1.addView(item_hair_style, categoryLayoutParams);
            }else
                if (i%3==1) {
                    contentsBase2.addView(item_hair_style, categoryLayoutParams);
                }else
                    if (i%3==2) {
                        contentsBase3.addView(item_hair_style, categoryLayoutParams);
                    }
        }
    }

    /**
     * Draws every favourite hair with an image into three columns, with no nine-item cap, using
     * the non-square image view of the item layout.
     */
    private void setFavorite(){
        favoriteContentsBase1.removeAllViews();
        favoriteContentsBase2.removeAllViews();
        favoriteContentsBase3.removeAllViews();

        if (catalog == null) return;
        // The favourites tab stays empty when the response had no parsable favourite object.
        if (catalog.getFavorite() == null) return;

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // Assumes the favourite category carries a hair list; only the category itself is checked
        // for null.
        for (int i = 0 ; i < catalog.getFavorite().getHairs().size(); i++) {

            final HairCatalog.Hair hair = catalog.getFavorite().getHairs().get(i);

            if (hair.getImage() == null) continue;

            if (hair.getImage().isEmpty()) continue;

            if (hair.getImage().equals("null")) continue;

            // 画像のURL
            String imageUrl = "https://salon.example/" + hair.getImage();

            // Items use the non-square image variant, while new styles use the square one.
            View item_hair_style = inflater.inflate(R.layout.item_hair_style, null, false);
            ImageView nonSquareContent = item_hair_style.findViewById(R.id.nonSquareContent);
            nonSquareContent.setVisibility(View.VISIBLE);

            // アイテムの上にスペースを設ける
            LinearLayout.LayoutParams categoryLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            categoryLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelSize(R.dimen.interval_xs), 0, 0);

            // 画像を角丸
            ImageTransformer imageTransformer = new ImageTransformer(mActivity, 1.0);

            // 画像を読み込み
            Picasso.with(mActivity).load(imageUrl)
                    .transform(imageTransformer).into(nonSquareContent);

            final int position = i;
            item_hair_style.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ids are collected from the catalog at tap time, in list order, so the
                    // position matches the index of the tapped hair.
                    ArrayList<Integer> detailIDs = new ArrayList<>();

                    for ( HairCatalog.Hair hair : catalog.getFavorite().getHairs()){
                        detailIDs.add(hair.getId());
                    }

                    Crashlytics.log("HairCatalogCategoryFragment : setFavorite (position " + position + ")");

                    HairCatalogDetailFragment hairCatalogDetailFragment = HairCatalogDetailFragment.newInstance(
                            detailIDs, position, false, true);

                    ((FunctionActivity) mActivity).addFragment(hairCatalogDetailFragment);
                }
            });

            // Same index modulo 3 column layout as the new-style grid.
            if (i%3==0) {
                favoriteContentsBase1.addView(item_hair_style, categoryLayoutParams);
            }else
            if (i%3==1) {
                favoriteContentsBase2.addView(item_hair_style, categoryLayoutParams);
            }else
            if (i%3==2) {
                favoriteContentsBase3.addView(item_hair_style, categoryLayoutParams);
            }
        }
    }

    /**
     * Starts the load; DataHelper drives the callback below through start, doWork and end.
     */
    private void performLoadHairCatalog() {
        new DataHelper(mActivity, loadHairCatalogCallBack).execute();
    }

    /**
     * Carries the result from doWork to end only through the errorCode field and the shared
     * catalog.
     */
    private CallBack loadHairCatalogCallBack = new CallBack() {

        // Null after doWork means no usable response (no body or a JSON error before the code was
        // read); any other value is the server's code.
        String errorCode;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Reset on every run so a code from an earlier load cannot make end report success.
            errorCode = null;
            final String android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Form fields sent: method, format, the app id from resources and this device's
            // ANDROID_ID.
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", mActivity.getResources().getString(R.string.app_id) + "");
            builder.add("device_id", android_id);

            Log.d("request", "GET_HAIR_LIST : " + builder.toString());

            String response = HttpHelper.getData("https://salon.example/index.php/services/hair/getListNew", builder);

            Log.d("response", "GET_HAIR_LIST : " + response);

            // With no response body, errorCode stays null and end shows the no-data view and the
            // network timeout dialog.
            if (response == null) return;

            try {
                JSONObject objectResult = new JSONObject(response);

                // Read before the message is logged, so a response without "message" still keeps
                // its error code even though parsing stops there.
                errorCode = objectResult.getString("error_code");

                Log.d("message", objectResult.getString("message"));

                if (errorCode == null) return;

                // Only code "200" builds a new catalog; any other code keeps the previous one and
                // end shows the no-data view without a dialog.
                if (errorCode.equals("200")) {

                    Gson gson = new Gson();
                    JSONObject jsonData = objectResult.getJSONObject("data");

                    // Catalog
                    catalog = new HairCatalog();
                    // A mens or ladies array that is present but empty leaves that list as the new
                    // HairCatalog's default, which setCategory and setNewStyle treat by returning
                    // early.
                    JSONArray mens = jsonData.getJSONArray("Mens");
                    if (mens.length() != 0) {
                        ArrayList<HairCatalog.Category> results = gson.fromJson(mens.toString(), new TypeToken<ArrayList<HairCatalog.Category>>() {
                        }.getType());
                        catalog.setMens(results);
                    }
                    JSONArray ladies = jsonData.getJSONArray("Ladies");
                    if (ladies.length() != 0) {
                        ArrayList<HairCatalog.Category> results = gson.fromJson(ladies.toString(), new TypeToken<ArrayList<HairCatalog.Category>>() {
                        }.getType());
                        catalog.setLadies(results);
                    }

                    // Only a Gson syntax error is caught here; a missing "favorite" key throws
                    // JSONException into the outer catch, after Mens and Ladies have already been
                    // set on the new catalog.
                    try {
                        JSONObject favorite = jsonData.getJSONObject("favorite");

                        HairCatalog.Category result = gson.fromJson(favorite.toString(), HairCatalog.Category.class);

                        catalog.setFavorite(result);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // The catalog field is assigned before the arrays are read, so a JSON error after
                // that point leaves a partly filled catalog while errorCode is already "200".
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // On success the catalog view is shown and the screen is redrawn from the newly parsed
            // catalog.
            if ("200".equals(errorCode)) {
                catalogBase.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                updateUI();
            } else {
                catalogBase.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }
            // The timeout dialog appears only when no error code was obtained; server-reported
            // failures show only the no-data view.
            if (errorCode == null) {
                OkDialog dialog = new OkDialog(mActivity);
                dialog.setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null)
                        .show();
            }
            // Closes the progress dialog opened in start on both the success and failure paths.
            dismissProgressDialog();
        }
    };

}
