/*
 * Shows one news item (title, date, body, optional image, a like toggle and LINE/Twitter share
 * buttons) and reports it as read to the server. The item comes either from the "news" argument
 * built by newInstance or, when the app was opened from a push notification, from a
 * GetNewsDetailTask whose result arrives in onApiResult. Both paths end in loadNews, which binds
 * the views held by the ViewHolder created in onCreateView and then posts the read mark. Like and
 * read requests run as CallBack objects through DataHelper, and the like callback stores the
 * server's liked flag in the shared Liked field before its end step updates the icon.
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
import com.squareup.picasso.Picasso;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.ImageTransformer;
import jp.co.melsalor.salonapps.model.News;
import jp.co.melsalor.salonapps.task.ApiTask;
import jp.co.melsalor.salonapps.task.GetNewsDetailTask;
import jp.co.melsalor.salonapps.task.WaitTask;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.ShareDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends OnMainFragment {

    /**
     * Item being shown; it is set from the arguments or from the detail task before loadNews, and
     * the share handlers and server callbacks read its id and text later.
     */
    private News mNews;
    private ViewHolder holder;
    /**
     * Liked flag text from the last successful like response, checked as "1" or "0" in the like
     * callback's end step; it is null until such a response arrives.
     */
    private String Liked;
    /**
     * Activity captured in onCreate and used as the Context for Picasso, the dialogs, DataHelper
     * and the device id lookup.
     */
    private Activity mActivity;
    /**
     * Share dialog that is currently open; the confirm handler reads the edited text back from it,
     * and each share click replaces it with a new dialog.
     */
    private ShareDialog mDialog;
    /**
     * Looks up the layout's views once per inflated view; loadNews depends on it, so onCreateView
     * must have run before any data is bound.
     */
    private static class ViewHolder {
        private final TextView title;
        private final TextView date;
        private final TextView contents;
        private final ImageView imageView;
        private final ImageView likeButton;
        private final ImageView facebookButton;
        private final ImageView twitterButton;
        private final ImageView lineButton;

        public ViewHolder(View view) {
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.updated_at);
            contents = view.findViewById(R.id.contents);
            imageView = view.findViewById(R.id.image);
            likeButton = view.findViewById(R.id.favorite);
            facebookButton = view.findViewById(R.id.facebook);
            twitterButton = view.findViewById(R.id.twitter);
            lineButton = view.findViewById(R.id.line);
        }
    }

    /**
     * Stores the item as a Parcelable under "news"; onResume reads it back with the same key when
     * the screen was not opened from a push notification.
     */
    public static NewsDetailFragment newInstance(News news) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("news", news);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        holder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onResume(WaitTask prev) {
        if (getMisepuriApplication().isEnableMassage()) {
            String id = getMisepuriApplication().getRemoteMessage().getData().get("id");
            // The flag and the message are cleared before the task starts, so the next resume
            // takes the arguments path instead of fetching the same id again.
            getMisepuriApplication().setEnableMessage(false);
            getMisepuriApplication().setRemoteMessage(null);
            // プッシュ通知による起動の場合
            new GetNewsDetailTask(getBaseActivity(), id).startTask();
        } else {
            mNews = getArguments().getParcelable("news");
            loadNews();
        }
    }

    @Override
    public void onApiResult(ApiTask task) {
        if (task instanceof GetNewsDetailTask) {
            GetNewsDetailTask getDetail = (GetNewsDetailTask) task;
            // Error code "204" is treated as no item to show: the screen is left by switching
            // MainActivity to its first tab or by popping the FunctionActivity back stack, and
            // nothing is bound.
            if (getDetail.getErrorCode().equals("204")) {
                BaseActivity base = getBaseActivity();
                if (base instanceof MainActivity) {
                    ((MainActivity) base).changeTab(0);
                } else if (base instanceof FunctionActivity) {
                    ((FunctionActivity) base).popBackStack();
                }
                return;

            }
            mNews = getDetail.getNews();
            loadNews();
        }
    }

    private void loadNews() {
        holder.title.setText(mNews.getTitle());
        // Dots become slashes and only the part before the first space is kept, e.g. "yyyy.MM.dd
        // HH:mm" becomes "yyyy/MM/dd"; the value is expected to contain a space.
        String updated_at = mNews.getUpdated_at().replace(".", "/");
        holder.date.setText(updated_at.substring(0, updated_at.indexOf(" ")));
        holder.contents.setText(mNews.getContent());
        // The image path is relative to the server root; with no path the image view is left
        // untouched.
        if (mNews.getImage() != null && !mNews.getImage().isEmpty()) {
            ImageTransformer it = new ImageTransformer(mActivity, 1.0);
            Picasso.with(mActivity)
                .load("https://salon.example/" + mNews.getImage())
                .transform(it)
                .into(holder.imageView);
        }
        // getIsLike 0 means the like button is offered, and getLike 1 picks the filled icon; both
        // states attach the same handler, and after that only the like callback's end step changes
        // the icon.
        if (mNews.getIsLike() == 0) {
            holder.likeButton.setVisibility(View.VISIBLE);
            if (mNews.getLike() == 1) {
                holder.likeButton.setImageResource(R.drawable.icon_favorite_on);
                holder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSendLike();
                    }
                });
            } else {
                holder.likeButton.setImageResource(R.drawable.icon_favorite);
                holder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSendLike();
                    }
                });
            }
        } else {
            holder.likeButton.setVisibility(View.GONE);
        }


        // getIsSns 0 shows the share buttons; any other value hides all three.
        if (mNews.getIsSns() == 0) {
            holder.lineButton.setVisibility(View.VISIBLE);
            holder.facebookButton.setVisibility(View.VISIBLE);
            holder.twitterButton.setVisibility(View.VISIBLE);
            holder.lineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("NewsDetailFragment : lineButton");

                    mDialog = new ShareDialog(mActivity, R.layout.share_dialog_online_shop);
                    mDialog.setTitle(getString(R.string.sns_dialog_title, "LINE"));
                    mDialog.setShareText(getSnsText(mNews, false));
                    mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // The text is read back from the dialog when the user confirms, so any
                            // edits made in the dialog are what gets shared.
                            String shareText = mDialog.getShareText();
                            try {
                                // This call only checks that LINE is installed: a
                                // NameNotFoundException skips the intent and shows a failure
                                // dialog naming LINE.
                                mActivity.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("line://msg/text/" + Uri.encode(shareText)));
                                startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                new OkDialog(mActivity)
                                        .setTitle(getString(R.string.sns_dialog_title_fail))
                                        .setContent(getString(R.string.sns_dialog_fail_message, "LINE"))
                                        .setButton("OK", null).show();
                            }

                        }
                    });
                    mDialog.setCancelable(false);
                    mDialog.show();
                }
            });

            holder.facebookButton.setVisibility(View.GONE);
            holder.facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("NewsDetailFragment : facebookButton");
                }
            });

            holder.twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("NewsDetailFragment : twitterButton");
                    mDialog = new ShareDialog(mActivity, R.layout.share_dialog_online_shop);
                    mDialog.setTitle(getString(R.string.sns_dialog_title, "Twitter"));
                    mDialog.setShareText(getSnsText(mNews, true));
                    mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            String shareText = mDialog.getShareText();
                            try {
                                mActivity.getPackageManager().getApplicationInfo("com.twitter.android", PackageManager.GET_META_DATA);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Same flow as LINE, with the Twitter app's package and post URI;
                                // the text here was built by getSnsText with its content cut to 50
                                // characters.
                                intent.setData(Uri.parse("twitter://post?message=" +
                                    Uri.encode(shareText)));
                                startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                new OkDialog(mActivity)
                                        .setTitle(getString(R.string.sns_dialog_title_fail))
                                        .setContent(getString(R.string.sns_dialog_fail_message, "Twitter"))
                                        .setButton("OK", null).show();
                            }

                        }
                    });
                    mDialog.setCancelable(false);
                    mDialog.show();
                }
            });
        } else {
            holder.lineButton.setVisibility(View.GONE);
            holder.facebookButton.setVisibility(View.GONE);
            holder.twitterButton.setVisibility(View.GONE);
        }

        // When the host is not a MainActivity it is cast to FunctionActivity, matching the two
        // host types that OnMainFragment accepts.
        if (getMainActivity() != null) {
            getMainActivity().resetBarPosition();
        } else {
            ((FunctionActivity)getActivity()).resetBarPosition();
        }
        // Runs on every loadNews, so each resume and each fetched result posts the read mark
        // again.
        performSendRead();
    }

    /**
     * Builds the share text: the title, the content, the image URL (or an empty line), then a
     * fixed prompt to search for the app by its name in the store. For Twitter the content is cut
     * to its first 50 characters, e.g. a 120-character body keeps characters 0 to 49; shorter
     * bodies are kept whole.
     */
    private String getSnsText(News news, boolean isTwitter) {
        String image = "";
        if (news.getImage() != null && !news.getImage().isEmpty()) {
            image = "https://salon.example/" + news.getImage();
        }
        String contents = news.getContent();
        if (isTwitter && 50 < contents.length()) {
            contents = contents.substring(0, 50);
        }

        return "\n--\n" + news.getTitle() + "\n" +
            contents + "\n" +
            image + "\n" +
            "--\n詳しくはアプリをダウンロード。\n" +
            "ストアにて「" + getString(R.string.app_name) + "」で検索してください。";
    }

    /**
     * Posts the read mark for mNews, with the app id and ANDROID_ID as the device id; the response
     * is only logged, and a progress dialog spans the request through start and end.
     */
    private CallBack sendReadCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String ANDROID_ID = Settings.Secure.getString(
                    mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method","post");
            builder.add("format", "json");
            builder.add("app_id", ""+mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", ANDROID_ID);
            builder.add("message_id", "" + mNews.getId());
            Log.d("request", "SET_READ_MESSAGE : "+ builder.toString());
            String str = HttpHelper.getData("https://salon.example/index.php/services/message/read", builder);
            Log.d("response", "SET_READ_MESSAGE : "+str);
        }

        @Override
        public void end() {
            dismissProgressDialog();
        }
    };

    private CallBack sendLikeCallBack = new CallBack() {
        // Error code from the last response; end compares it to "200" before touching the icon.
        private String errorCode;
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String ANDROID_ID = Settings.Secure.getString(
                    mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method","post");
            builder.add("format", "json");
            builder.add("app_id", ""+mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", ANDROID_ID);
            builder.add("message_id", "" + mNews.getId());
            Log.d("request", "SET_NEWS_LIKED : "+ builder.toString());
            String data = HttpHelper.getData("https://salon.example/index.php/services/message/setLiked", builder);
            Log.d("response", "SET_NEWS_LIKED : "+data);

            // With no response, errorCode and Liked keep the values they had before this request.
            if (data == null) {
                return;
            }

            try {
                JSONObject json = new JSONObject(data);
                errorCode = json.getString("error_code");
                // Only a "200" response carries data.liked; any other code returns before Liked is
                // read.
                if (!"200".equals(errorCode)) {
                    return;
                }
                JSONObject dataJson = json.getJSONObject("data");
                Liked = dataJson.getString("liked");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // The icon follows the server's liked value rather than the earlier state: "1" is
            // filled, "0" is empty, and any other value leaves it unchanged. This relies on
            // DataHelper calling end after doWork, since both fields are written there.
            if ("200".equals(errorCode) && "1".equals(Liked) ) {
                holder.likeButton.setImageResource(R.drawable.icon_favorite_on);
            }else if("200".equals(errorCode) && "0".equals(Liked)){
                holder.likeButton.setImageResource(R.drawable.icon_favorite);
            }
            dismissProgressDialog();
        }
    };

    /**
     * 既読へ
     */
    private void performSendRead() {
        new DataHelper(mActivity, sendReadCallBack).execute();
    }

    /**
     * 　いいね！
     */
    private void performSendLike() {
        Crashlytics.log("NewsDetailFragment : LikeButton");
        new DataHelper(mActivity, sendLikeCallBack).execute();
    }
}
