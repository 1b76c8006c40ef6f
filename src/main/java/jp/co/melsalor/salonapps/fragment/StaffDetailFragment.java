/*
 * Shows one staff member's profile: photo, name, post, description, link buttons and a grid of
 * style thumbnails. The fragment is created either from a whole staff object or from a bare id.
 * Each onResume hands loadDataCallBack to a DataHelper, which fetches the staff detail from the
 * server by id. doWork replaces mStaff only on a "200" response, and end redraws every view from
 * whatever mStaff then holds, which may still be the object passed in. Tapping a style thumbnail
 * pushes a catalog detail fragment built from all of this staff's style ids and the tapped
 * position.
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
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.ImageTransformer;
import jp.co.melsalor.salonapps.model.ShopStaff;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffDetailFragment extends BaseFragment {
    private Activity mActivity;
    /**
     * Starts as the "staff" argument, if one was given, and is overwritten by the parsed server
     * response. Every click listener reads it when the click happens, not when the listener is
     * set.
     */
    private ShopStaff.Staff mStaff;
    /**
     * Sent as staff_id in the request; it stays 0 when neither factory argument is present.
     */
    private int staffId;
    private ImageView imageView;
    private TextView nameEn, nameJa, staffPost, staffContent;
    private View reservationButton, instagramButton, facebookButton, twitterButton, blogButton;
    private LinearLayout stylesLinear;

    /**
     * Only this staff's id is used for the request, but the object itself lets end draw the views
     * even if no successful response arrives.
     */
    public static StaffDetailFragment newInstance(ShopStaff.Staff staff) {
        StaffDetailFragment fragment = new StaffDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("staff", staff);
        fragment.setArguments(args);
        return fragment;
    }

    public static StaffDetailFragment newInstance(int staffId) {
        StaffDetailFragment fragment = new StaffDetailFragment();
        Bundle args = new Bundle();
        args.putInt("staff_id", staffId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_staff_detail, container, false);
        mStaff = getArguments().getParcelable("staff");
        // When both arguments exist, the id taken from the staff object overrides staff_id.
        staffId = getArguments().getInt("staff_id", 0);
        if (mStaff != null) staffId = mStaff.getId();

        imageView = view.findViewById(R.id.staffImage);
        nameEn = view.findViewById(R.id.staffNameEn);
        nameJa = view.findViewById(R.id.staffNameJa);
        staffPost = view.findViewById(R.id.staffPost);
        staffContent = view.findViewById(R.id.staffContent);

        reservationButton = view.findViewById(R.id.reservation);
        instagramButton = view.findViewById(R.id.instagram);
        facebookButton = view.findViewById(R.id.facebook);
        twitterButton = view.findViewById(R.id.twitter);
        blogButton = view.findViewById(R.id.blog);
        stylesLinear = view.findViewById(R.id.staffStyles);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FunctionActivity) mActivity).resetBarPosition();
        ((FunctionActivity) mActivity).setToolBarTitle(R.string.fragment_staff_title);

        // Runs on every resume, so coming back from a pushed fragment refetches the data and
        // redraws the views.
        performLoadData();
    }

    private CallBack loadDataCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // The device's ANDROID_ID is sent as device_id along with the app id from resources.
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", androidId);
            builder.add("staff_id", "" + staffId);

            Log.d("request", "GET_STAFF_DETAIL : " + builder.toString());

            String data = HttpHelper.getData("https://salon.example/index.php/services/staff/getDetail", builder);
            Log.d("response", "GET_STAFF_DETAIL : " + data);
            // With no response body, mStaff keeps its previous value.
            if (data == null) return;

            try {
                JSONObject response = new JSONObject(data);
                // error_code is compared as a string, so a numeric 200 in the JSON would fail
                // getString's comparison only if it were not convertible; any other code leaves
                // mStaff unchanged. A missing key throws JSONException, which is caught below.
                if ("200".equals(response.getString("error_code"))) {
                    JSONObject object = response.getJSONObject("data");
                    Gson gson = new Gson();
                    // Gson maps the "data" object's fields onto a new Staff, replacing the
                    // reference the old one had.
                    mStaff = gson.fromJson(object.toString(), ShopStaff.Staff.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // The null check covers the case where no staff was passed in and the request did not
            // succeed; the progress dialog is dismissed either way.
            if (mStaff != null) updateViews();
            dismissProgressDialog();
        }
    };

    private void performLoadData() {
        new DataHelper(mActivity, loadDataCallBack).execute();
    }

    private void updateViews() {
        if (mStaff.getImage() != null &&
                !mStaff.getImage().isEmpty()) {
            ImageTransformer transformer = new ImageTransformer(mActivity, 0.6);
            // The stored image path is trimmed and appended to the site root to form the full URL.
            Picasso.with(mActivity).load("https://salon.example/" + mStaff.getImage().trim())
                    .transform(transformer)
                    .into(imageView);
        }

        // Names made only of basic Latin characters go to the English name view
        String name = Normalizer.normalize(mStaff.getName1() + mStaff.getName2(), Normalizer.Form.NFKC);
        // NFKC folds full-width Latin letters such as "ＡＢ" into "AB", so names typed in full-width
        // Roman letters still count as Latin. An empty combined name leaves isLatin true. The
        // displayed text uses the original, unnormalized parts joined by a space.
        boolean isLatin = true;
        for (int i = 0; i < name.length(); i++) {
            // Any single character outside Basic Latin, such as an accented "é" or a kana, sends
            // the whole name to the Japanese view.
            if (Character.UnicodeBlock.of(name.charAt(i)) != Character.UnicodeBlock.BASIC_LATIN) {
                isLatin = false;
                break;
            }
        }

        if (isLatin) {
            nameEn.setVisibility(View.VISIBLE);
            nameJa.setVisibility(View.GONE);
            nameEn.setText(mStaff.getName1() + " " + mStaff.getName2());
        } else {
            nameEn.setVisibility(View.GONE);
            nameJa.setVisibility(View.VISIBLE);
            nameJa.setText(mStaff.getName1() + " " + mStaff.getName2());
        }

        staffPost.setText(mStaff.getPost());
        staffContent.setText(mStaff.getContent());

        // Each link button is shown only for a non-null, non-empty URL and hidden otherwise. The
        // same pattern repeats for the four buttons below.
        if (mStaff.getReserve_url() != null &&
                !mStaff.getReserve_url().isEmpty()) {
            reservationButton.setVisibility(View.VISIBLE);
            reservationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Crashlytics.log("StaffDetailFragment : reservationButton");
                    ((FunctionActivity) mActivity).changeWebViewActivity(mStaff.getReserve_url());
                }
            });
        } else reservationButton.setVisibility(View.GONE);

        if (mStaff.getInstagram_url() != null &&
                !mStaff.getInstagram_url().isEmpty()) {
            instagramButton.setVisibility(View.VISIBLE);
            instagramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Crashlytics.log("StaffDetailFragment : instagramButton");
                    ((FunctionActivity) mActivity).changeWebViewActivity(mStaff.getInstagram_url());
                }
            });
        } else instagramButton.setVisibility(View.GONE);

        if (mStaff.getFacebook_url() != null &&
                !mStaff.getFacebook_url().isEmpty()) {
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Crashlytics.log("StaffDetailFragment : facebookButton");
                    ((FunctionActivity) mActivity).changeWebViewActivity(mStaff.getFacebook_url());
                }
            });
        } else facebookButton.setVisibility(View.GONE);

        if (mStaff.getTwitter_url() != null &&
                !mStaff.getTwitter_url().isEmpty()) {
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Crashlytics.log("StaffDetailFragment : twitterButton");
                    ((FunctionActivity) mActivity).changeWebViewActivity(mStaff.getTwitter_url());
                }
            });
        } else twitterButton.setVisibility(View.GONE);

        if (mStaff.getBlog_url() != null &&
                !mStaff.getBlog_url().isEmpty()) {
            blogButton.setVisibility(View.VISIBLE);
            blogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Crashlytics.log("StaffDetailFragment : blogButton");
                    ((FunctionActivity) mActivity).changeWebViewActivity(mStaff.getBlog_url());
                }
            });
        } else blogButton.setVisibility(View.GONE);

        // The styles grid is rebuilt after the text fields, on every redraw.
        setupStyles();
    }

    private void setupStyles() {
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        stylesLinear.removeAllViews();
        LinearLayout mLinearLayout = (LinearLayout) mActivity.getLayoutInflater()
                .inflate(R.layout.row_staff_styles, null, false);
        List<ShopStaff.Style> styles = mStaff.getStyles();
        // Styles are placed four per row. With 6 styles, i = 0 to 3 fill row 1. At i = 4, row 1 is
        // added and row 2 is inflated, and i = 4 and 5 go into image1 and image2. Row 2 is added
        // after the loop, with image3 and image4 left as the layout defines them. An empty list
        // still adds one untouched row.
        for (int i = 0; i < styles.size(); i++) {
            ImageView imageView = null;
            int order = i % 4;
            // A row is attached only once the next style needs a new one. The last row is attached
            // after the loop.
            if (order == 0 && i != 0) {
                stylesLinear.addView(mLinearLayout);
                mLinearLayout = (LinearLayout) mActivity.getLayoutInflater()
                        .inflate(R.layout.row_staff_styles, null, false);
            }
            final ShopStaff.Style style = styles.get(i);
            switch (order) {
                case 0:
                    imageView = mLinearLayout.findViewById(R.id.image1);
                    break;
                case 1:
                    imageView = mLinearLayout.findViewById(R.id.image2);
                    break;
                case 2:
                    imageView = mLinearLayout.findViewById(R.id.image3);
                    break;
                case 3:
                    imageView = mLinearLayout.findViewById(R.id.image4);
                    break;
                default:
                    break;
            }

            if (imageView != null) {
                // The style id is stored as a string tag so the shared listener logic can recover
                // which thumbnail was tapped.
                imageView.setTag("" + style.getId());
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The id list is rebuilt from the current mStaff at click time. If the
                        // tapped id is not found, styleIndex stays 0; if ids repeat, the last
                        // match wins.
                        int styleIndex = 0;
                        int styleId = Integer.parseInt(view.getTag().toString());
                        ArrayList<Integer> styleList = new ArrayList<Integer>();
                        for (int j = 0; j < mStaff.getStyles().size(); j++) {
                            ShopStaff.Style style = mStaff.getStyles().get(j);
                            styleList.add(style.getId());
                            if (style.getId() == styleId) styleIndex = j;
                        }

                        HairCatalogDetailFragment nextFragment = HairCatalogDetailFragment.newInstance(styleList, styleIndex, true, false);
                        Crashlytics.log("StaffDetailFragment : style (ImageNumber " + styleIndex + " )");
                        ((FunctionActivity) mActivity).addFragment(nextFragment);
                    }
                });

                ImageTransformer transformer = new ImageTransformer(mActivity, 0.25);
                // A style without a thumbnail still gets its tag and click listener, but no image
                // is loaded into it.
                if (style.getThumbnail() != null && !style.getThumbnail().isEmpty()) {
                    Picasso.with(mActivity).load("https://salon.example/" + style.getThumbnail())
                            .transform(transformer)
                            .into(imageView);
                }
            }
        }
        // Attaches the final, possibly partly filled row.
        stylesLinear.addView(mLinearLayout);
    }
}
