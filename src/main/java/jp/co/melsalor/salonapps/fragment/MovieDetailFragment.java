/*
 * Shows one video passed in through the fragment arguments: its title and detail text, an embedded
 * YouTube player that is cued in onResume, a like button and LINE/Twitter share buttons. The
 * getIsLike and getIsSns flags of the movie decide whether those controls appear. A like tap runs
 * sendLikeCallBack through DataHelper; doWork posts the like, stores the server's state in Liked,
 * and end swaps the heart icon. A share tap opens a ShareDialog prefilled by getSnsText and, on
 * confirm, hands the text to the installed app by URI or shows a failure dialog. onCreateView must
 * run before onResume, since it creates the player fragment and sets mMovie, which onResume uses.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.Movie;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.ShareDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailFragment extends BaseFragment {
    private Activity mActivity;
    /**
     * Holds the share dialog opened most recently; the confirm listener reads the text back from
     * this field, so any edits the user made in the dialog are what gets sent.
     */
    private ShareDialog mDialog;
    private Movie mMovie;
    /**
     * Like state as returned by the server, "1" or "0" as tested in end; it is written by doWork
     * and read by end, and it keeps its old value when a request yields no usable reply.
     */
    private String Liked;
    private ImageView likeButton;
    private ImageView lineButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private YouTubePlayerSupportFragment youTubePlayerSupportFragment;

    /**
     * The movie travels as a Parcelable under the key "movie", which onCreateView reads back;
     * fragment arguments are restored by Android when the fragment is recreated, unlike
     * constructor fields.
     */
    public static MovieDetailFragment newInstance(Movie movie) {
        MovieDetailFragment fragment = new MovieDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("movie", movie);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the click listeners, dialogs and callbacks, which all need a Context or the
        // host activity.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_detail, container, false);
        // DetailのインスタンスをNewInstance時にセットしたものから取得
        mMovie = getArguments().getParcelable("movie");
        // set View - likeButton
        likeButton = view.findViewById(R.id.likeButton);
        lineButton = view.findViewById(R.id.lineButton);
        facebookButton = view.findViewById(R.id.facebookButton);
        twitterButton = view.findViewById(R.id.twitterButton);
        TextView title = view.findViewById(R.id.title);
        title.setText(mMovie.getTitle());
        TextView detail = view.findViewById(R.id.detail);
        detail.setText(mMovie.getDetail());
        // A fresh player fragment is created on every view creation and replaces whatever occupies
        // movieContent; it is only initialized later, in onResume.
        youTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.movieContent, youTubePlayerSupportFragment)
                .commit();
        
        // An IsLike value of 0 shows the button and any other value hides it; getLike only picks
        // the starting icon (1 gives the filled heart), and in both states a tap sends the same
        // request, leaving the server's reply to decide the new icon.
        if (mMovie.getIsLike() == 0) {
            likeButton.setVisibility(View.VISIBLE);
            if (mMovie.getLike() == 1) {
                likeButton.setImageResource(R.drawable.movie_icon_heart_white_on);
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performSendLike();
                    }
                });
            } else {
                likeButton.setImageResource(R.drawable.movie_icon_heart_white);
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performSendLike();
                    }
                });
            }
        } else {
            likeButton.setVisibility(View.GONE);
        }
        // An IsSns value of 0 shows the share buttons; any other value hides all three.
        if (mMovie.getIsSns() == 0) {
            lineButton.setVisibility(View.VISIBLE);
            facebookButton.setVisibility(View.VISIBLE);
            twitterButton.setVisibility(View.VISIBLE);

            // LINEボタンタップ時の処理
            lineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("MovieDetailFragment : lineButton");
                    // Each tap builds a new dialog and overwrites mDialog; the title is formatted
                    // with the service name "LINE".
                    mDialog = new ShareDialog(mActivity, R.layout.share_dialog_online_shop);
                    mDialog.setTitle(getString(R.string.coupon_sns_dialog_title, "LINE"));
                    // Passing false keeps the full detail text, because only the Twitter path
                    // truncates.
                    mDialog.setShareText(getSnsText(mMovie, false));
                    mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // TODO activity的にstartActivityを呼んでいいのか
                            String shareText = mDialog.getShareText();
                            // getApplicationInfo throws NameNotFoundException when the LINE
                            // package is not installed, so control falls to the failure dialog
                            // instead of starting an intent that nothing can handle.
                            try {
                                mActivity.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // Uri.encode percent-encodes the text so that newlines, spaces and
                                // Japanese characters survive inside the LINE message URI.
                                intent.setData(Uri.parse("line://msg/text/" + Uri.encode(shareText)));
                                startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                new OkDialog(mActivity)
                                        .setTitle(getString(R.string.coupon_sns_dialog_title_fail))
                                        .setContent(getString(R.string.coupon_sns_dialog_fail_message, "LINE"))
                                        .setButton("OK", null)
                                        .show();
                            }
                        }
                    });
                    // Not cancelable, so the dialog can only be left through its buttons.
                    mDialog.setCancelable(false);
                    mDialog.show();
                }
            });

            // Facebookボタンタップ時の処理
            facebookButton.setVisibility(View.GONE);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Crashlytics.log("MovieDetailFragment : facebookButton");
                }
            });

            // Twitterボタンタップ時の処理
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("MovieDetailFragment : twitterButton");
                    mDialog = new ShareDialog(mActivity, R.layout.share_dialog_online_shop);
                    mDialog.setTitle(getString(R.string.coupon_sns_dialog_title, "Twitter"));
                    // Passing true trims the detail to 50 characters for Twitter.
                    mDialog.setShareText(getSnsText(mMovie, true));
                    mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // TODO activity的にstartActivityを呼んでいいのか
                            String shareText = mDialog.getShareText();

                            try {
                                // Same installed-app check as for LINE, using the Twitter package;
                                // a missing app leads to the OkDialog below.
                                mActivity.getPackageManager().getApplicationInfo("com.twitter.android", PackageManager.GET_META_DATA);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("twitter://post?message=" + Uri.encode(shareText)));
                                startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                new OkDialog(mActivity)
                                        .setTitle(getString(R.string.coupon_sns_dialog_title_fail))
                                        .setContent(getString(R.string.coupon_sns_dialog_fail_message, "Twitter"))
                                        .setButton("OK", null)
                                        .show();
                            }
                        }
                    });
                    mDialog.setCancelable(false);
                    mDialog.show();
                }
            });
        } else {
            lineButton.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);
            twitterButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FunctionActivity) mActivity).setupMovieDetailBar();
        ((FunctionActivity) mActivity).resetBarPosition();
        ((FunctionActivity) mActivity).changeBackground(R.color.black);

        // The player is initialized on every resume with the API key. When the boolean reports a
        // restored player, nothing is changed and it keeps its state; otherwise the default style
        // is applied and the video is cued without autoplay.
        youTubePlayerSupportFragment.initialize(getString(R.string.google_developer_api_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer youTubePlayer, boolean b) {
                if (!b) {
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    // 自動再生せずに動画を読み込む
                    youTubePlayer.cueVideo(mMovie.getVideo_id());
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult youTubeInitializationResult) {

            }
        });
    }

    /**
     * SNS文字列の作成を行う.
     *
     * @param movie シェア対象の動画
     * @param limit Twitterの場合は文字数制限を掛ける為、trueを指定
     * @return sns用文字列
     */
    private String getSnsText(Movie movie, boolean limit) {
        // Stays empty unless the movie has a non-empty thumbnail, in which case the URL from
        // getInfo is appended.
        String info="";

        if (movie.getThumbnail() != null && !movie.getThumbnail().isEmpty()) {
            info = movie.getInfo().getUrl();
        }

        String detail = movie.getDetail();
        // The test is strict: a 50-character detail stays whole, while an 80-character one becomes
        // its first 50 characters.
        if (limit && 50 < detail.length()) {
            detail = detail.substring(0, 50);
        }

        // Builds "\n--\n", then the title, detail and URL (or an empty line) each ending in '\n',
        // then a closing "--" line followed by the store-search message naming this app.
        return ("\n--\n")
                + (movie.getTitle() + '\n')
                + (detail + '\n')
                + (info + '\n')
                + ("--\n詳しくはアプリをダウンロード。\nストアにて「" + getString(R.string.app_name) + "」で検索してください。");
    }

    /**
     * Each tap starts a new DataHelper but reuses the single sendLikeCallBack object, whose start
     * shows progress, doWork makes the request and end updates the icon.
     */
    private void performSendLike() {
        DataHelper dataHelper = new DataHelper(mActivity, sendLikeCallBack);
        dataHelper.execute();
    }

    private CallBack sendLikeCallBack = new CallBack() {
        // This belongs to the shared callback instance, so when a later request returns null it
        // still holds the code from the last parsed reply.
        private String errorCode;
        @Override
        public void start() {
            showProgressDialog();
        }
        @Override
        public void doWork() {
            // Androidの固有ID取得
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
            String url = "https://salon-api.example/index.php/services/video/setLiked";
            FormBody.Builder formBody = new FormBody.Builder();
            // The form carries method=post, format=json, the app_id resource, the device id and
            // the movie id; the server reply is expected as JSON.
            formBody.add("method","post");
            formBody.add("format","json");
            formBody.add("app_id",""+mActivity.getResources().getString(R.string.app_id));
            formBody.add("device_id",androidId);
            formBody.add("video_id",""+mMovie.getId());
            Log.d("request","SET_MOVIE_LIKED : " + formBody.toString());
            String responseData = HttpHelper.getData(url,formBody);
            Log.d("response","SET_MOVIE_LIKED : " + responseData);
            // With no response, nothing is parsed, and end only changes the icon if errorCode and
            // Liked already hold success values from an earlier tap.
            if (responseData==null)
                return;
            try {
                JSONObject jObject = new JSONObject(responseData);
                // getString throws JSONException when a key is missing; the catch prints it and
                // leaves any values not yet assigned unchanged.
                errorCode = jObject.getString("error_code");
                if ("200".equals(errorCode)){
                    JSONObject data =  jObject.getJSONObject("data");
                    Liked = data.getString("liked");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void end() {
            // いいね状態に応じてアイコンを切り替え
            if ("200".equals(errorCode) && "1".equals(Liked)) {
                likeButton.setImageResource(R.drawable.movie_icon_heart_white_on);
            }else if ("200".equals(errorCode) && "0".equals(Liked)) {
                likeButton.setImageResource(R.drawable.movie_icon_heart_white);
            }
            dismissProgressDialog();
        }
    };
}
