/*
 * Shows one recommended menu item that arrives as a parcel argument, reloads it from the server on
 * every resume, and lets the user toggle a like and share the item to LINE or Twitter.
 * onCreateView only binds views and reads the argument. The views are filled by updateViews, which
 * runs from loadDataCallBack's end after the detail request finishes. Both requests go through
 * DataHelper with a CallBack whose start shows the progress dialog and whose end dismisses it. The
 * callbacks share two fields: mMenu, which the server copy replaces, and Liked, which the like
 * request writes and its end reads.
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
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.ImageTransformer;
import jp.co.melsalor.salonapps.model.RecommendMenu;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.ShareDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendMenuDetailFragment extends BaseFragment {

	/**
	 * Cached in onCreate and used as the Context for dialogs, Picasso, DataHelper and the package
	 * manager; onResume casts it to FunctionActivity, so the host must be one.
	 */
	private Activity mActivity;

	/**
	 * Starts as the parcel from newInstance and is replaced by the server's copy after each
	 * successful load; its id is the menu_id sent in both requests.
	 */
	private RecommendMenu mMenu;

	private ImageView imageView;
	private TextView title;
	private TextView contents;

	private ImageView likeButton;
	private ImageView facebookButton;
	private ImageView twitterButton;
	private ImageView lineButton;
	/**
	 * Like state from the setLiked reply ("1" or "0"); written in sendLikeCallBack.doWork and read
	 * in its end to pick the icon.
	 */
	private String Liked;

	/**
	 * Holds the share dialog built on the latest tap so the positive-button handler can read the
	 * share text back from it when pressed.
	 */
	private ShareDialog mDialog;

	/**
	 * The menu is stored under "recommend_menu", the key onCreateView reads back.
	 */
	public static RecommendMenuDetailFragment newInstance(RecommendMenu menu) {
		RecommendMenuDetailFragment v = new RecommendMenuDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable("recommend_menu", menu);
		v.setArguments(args);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_recommend_menu_detail, container, false);

		this.likeButton = v.findViewById(R.id.favorite);
		this.facebookButton = v.findViewById(R.id.facebook);
		this.twitterButton = v.findViewById(R.id.twitter);
		this.lineButton = v.findViewById(R.id.line);
		// Read here rather than in onCreate, so each view recreation starts again from the
		// original parcel until the next load replaces it.
		mMenu = getArguments().getParcelable("recommend_menu");

		this.title = v.findViewById(R.id.title);
		this.contents = v.findViewById(R.id.contents);
		this.imageView = v.findViewById(R.id.image);


		return v;
	}

	/**
	 * Redraws everything from mMenu and re-registers every click listener; it runs after each
	 * load.
	 */
	private void updateViews() {
		this.title.setText(this.mMenu.getTitle());
		this.contents.setText(this.mMenu.getContent());

		// Picasso is called only for a non-empty image path; otherwise the image view keeps
		// whatever it already showed.
		if (this.mMenu.getImage() != null && !this.mMenu.getImage().isEmpty()) {
			ImageTransformer transformer = new ImageTransformer(mActivity, 1.0);

			Picasso.with(mActivity)
					.load("https://app-server.example/" + this.mMenu.getImage())
					.transform(transformer)
					.into(this.imageView);
		}

		// An is_like value of 0 shows the like button and any other value hides it; getLike() == 1
		// selects the filled icon.
		if (this.mMenu.getIsLike() == 0) {
			this.likeButton.setVisibility(View.VISIBLE);
			if (this.mMenu.getLike() == 1){
				this.likeButton.setImageResource(R.drawable.icon_favorite_on);
				// Both branches send the same request and differ only in icon and log tag; the
				// server's reply decides the icon shown afterwards.
				this.likeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Crashlytics.log("RecommendMenuDetailFragment : likeButton_on");
						performSendLike();
					}
				});
			}else{
				this.likeButton.setImageResource(R.drawable.icon_favorite);
				this.likeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Crashlytics.log("RecommendMenuDetailFragment : likeButton_off");
						performSendLike();
					}
				});
			}

		} else {
			this.likeButton.setVisibility(View.GONE);
		}

		// An is_sns value of 0 shows the share buttons; any other value hides all three.
		if (this.mMenu.getIsSns() == 0) {
			this.lineButton.setVisibility(View.VISIBLE);
			this.facebookButton.setVisibility(View.VISIBLE);
			this.twitterButton.setVisibility(View.VISIBLE);

			this.lineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Crashlytics.log("RecommendMenuDetailFragment : lineButton");

					mDialog = new ShareDialog(mActivity, R.layout.share_dialog_online_shop);
					mDialog.setTitle(getString(R.string.coupon_sns_dialog_title, "LINE"));
					// false keeps the full content text; only Twitter truncates.
					mDialog.setShareText(getSnsText(mMenu, false));
					mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
						@Override
						public void onClick() {
							String shareText = mDialog.getShareText();

							try {
								// Throws NameNotFoundException when LINE is not installed
								mActivity.getPackageManager().
										getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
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

					mDialog.setCancelable(false);
					mDialog.show();
				}
			});

			// Facebook
			this.facebookButton.setVisibility(View.GONE);
			this.facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Crashlytics.log("RecommendMenuDetailFragment : facebookButton");
				}
			});

			// Twitter
			this.twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Crashlytics.log("RecommendMenuDetailFragment : twitterButton");

					mDialog = new ShareDialog(mActivity, R.layout.share_dialog_online_shop);
					mDialog.setTitle(getString(R.string.coupon_sns_dialog_title, "Twitter"));
					// true cuts the content to 50 characters for Twitter.
					mDialog.setShareText(getSnsText(mMenu, true));
					mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
						@Override
						public void onClick() {
							String shareText = mDialog.getShareText();

							try {
								// Throws NameNotFoundException when Twitter is not installed
								mActivity.getPackageManager().
										getApplicationInfo("com.twitter.android", PackageManager.GET_META_DATA);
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
			this.lineButton.setVisibility(View.GONE);
			this.facebookButton.setVisibility(View.GONE);
			this.twitterButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		// Runs the load on every resume, so the like state and text always come from the server
		// rather than from the stale parcel.
		super.onResume();
		((FunctionActivity) mActivity).resetBarPosition();

		this.performLoadData();
	}

	/**
	 * Builds the share text: a leading newline, then title, content and image URL between two "--"
	 * lines, then two fixed lines naming the app from R.string.app_name. With no image, the URL
	 * line is blank. For Twitter, a 120-character content becomes its first 50 characters; content
	 * of exactly 50 characters is kept whole.
	 */
	private String getSnsText(RecommendMenu menu, boolean isTwitter) {
		String imageUrl = "";
		if (menu.getImage() != null && !menu.getImage().isEmpty()) {
			imageUrl = "https://app-server.example/" + menu.getImage();
		}

		String content = menu.getContent();
		if (isTwitter && 50 < content.length()) content = content.substring(0, 50);

		return "\n" +
				"--" + "\n" +
				menu.getTitle() + "\n" +
				content + "\n" +
				imageUrl + "\n" +
				"--" + "\n" +
				"詳しくはアプリをダウンロード。" + "\n" +
				"ストアにて「" + getString(R.string.app_name) + "」で検索してください。";
	}

	private void performLoadData() {
		new DataHelper(mActivity, this.loadDataCallBack).execute();
	}

	private void performSendLike() {
		new DataHelper(mActivity, this.sendLikeCallBack).execute();
	}

	/**
	 * Fetches the menu detail for mMenu's id and, on success, replaces mMenu with the parsed
	 * reply.
	 */
	private CallBack loadDataCallBack = new CallBack() {

		@Override
		public void start() {
			RecommendMenuDetailFragment.this.showProgressDialog();
		}

		@Override
		public void doWork() {
			// ANDROID_ID is sent as device_id, identifying this device to the server in both
			// requests.
			String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("method", "post");
			formBodyBuilder.add("format", "json");
			formBodyBuilder.add("app_id", mActivity.getResources().getString(R.string.app_id) + "");
			formBodyBuilder.add("device_id", android_id);
			formBodyBuilder.add("menu_id", mMenu.getId() + "");

			Log.d("request", "GET_RECOMMEND_MENU_DETAIL : " + formBodyBuilder.toString());

			String response = HttpHelper.getData("https://app-server.example/index.php/services/recommendMenu/getDetail", formBodyBuilder);

			Log.d("response", "GET_RECOMMEND_MENU_DETAIL : " + response);

			// With no response, mMenu stays as it was, and end still redraws from it.
			if (response == null) { return; }
			try {
				JSONObject json = new JSONObject(response);
				String error_code = json.getString("error_code");

				// Only "200" replaces mMenu; any other code or malformed JSON keeps the previous
				// menu and shows no dialog.
				if ("200".equals(error_code)) {
					JSONObject data = json.getJSONObject("data");
					Gson gson = new Gson();
					mMenu = gson.fromJson(data.toString(), RecommendMenu.class);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {
			if(mMenu != null) {
				RecommendMenuDetailFragment.this.updateViews();
			}
			RecommendMenuDetailFragment.this.dismissProgressDialog();
		}

	};

	/**
	 * Posts a like toggle for mMenu's id, then sets the icon from the "liked" value in the reply.
	 */
	private CallBack sendLikeCallBack = new CallBack() {

		private String errorCode;

		@Override
		public void start() {
			RecommendMenuDetailFragment.this.showProgressDialog();
		}

		@Override
		public void doWork() {
			// Reset on each run so that a missing response leaves errorCode null, and end reports
			// a timeout instead of reusing the previous run's code.
			errorCode = null;
			String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("method", "post");
			formBodyBuilder.add("format", "json");
			formBodyBuilder.add("app_id", mActivity.getResources().getString(R.string.app_id) + "");
			formBodyBuilder.add("device_id", android_id);
			formBodyBuilder.add("menu_id", mMenu.getId() + "");

			Log.d("request", "SET_RECOMMEND_LIKED : " + formBodyBuilder.toString());

			String response = HttpHelper.getData("https://app-server.example/index.php/services/recommendMenu/setLiked", formBodyBuilder);

			Log.d("response", "SET_RECOMMEND_LIKED : " + response);

			if (response == null) { return; }
			try {
				JSONObject json = new JSONObject(response);
				errorCode = json.getString("error_code");

				if ("200".equals(errorCode)) {
					JSONObject data = json.getJSONObject("data");
					Liked = data.getString("liked");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {
			// A null errorCode means no response, or JSON that failed before error_code was read.
			// A non-200 code falls through with no dialog and no icon change.
			if(this.errorCode == null) {
				new OkDialog(mActivity)
						.setTitle("Error")
						.setContent(mActivity.getResources().getString(R.string.network_timeout))
						.setButton("OK", null)
						.show();
			} else if("200".equals(this.errorCode) && "1".equals(Liked)) {
				likeButton.setImageResource(R.drawable.icon_favorite_on);
			} else if("200".equals(this.errorCode) && "0".equals(Liked)) {
				likeButton.setImageResource(R.drawable.icon_favorite);
			}
			RecommendMenuDetailFragment.this.dismissProgressDialog();
		}
	};
}
