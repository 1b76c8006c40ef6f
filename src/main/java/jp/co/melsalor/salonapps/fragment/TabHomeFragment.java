/*
 * Builds the salon app's home tab and fills it with server data each time it resumes. onCreateView
 * lays out the function buttons from a comma-separated resource string and routes their clicks by
 * the tag it stores on each button. onResume (for content type "1") registers a news receiver,
 * attaches the scroll fade and hands loadDataCallBack to a DataHelper. The callback's doWork
 * fetches top info, slide images and notification counts into fields, and its end reads those
 * fields to fill the lists, pick the pager and start the auto-slide timer. onPause undoes the
 * receiver, timer and adapters so the next resume can rebuild them.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.deploygate.sdk.DeployGate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.adapter.ListNewsAdapter;
import jp.co.melsalor.salonapps.adapter.PhotoSlidePagerAdapter;
import jp.co.melsalor.salonapps.adapter.RecommendItemAdapter;
import jp.co.melsalor.salonapps.adapter.RecommendMenuAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.Common;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.JSONParser;
import jp.co.melsalor.salonapps.model.AppInfo;
import jp.co.melsalor.salonapps.model.Image_Top;
import jp.co.melsalor.salonapps.model.News;
import jp.co.melsalor.salonapps.model.OnlineShop;
import jp.co.melsalor.salonapps.model.RecommendItem;
import jp.co.melsalor.salonapps.model.RecommendMenu;
import jp.co.melsalor.salonapps.view.CustomTextView;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.NonSwipeableViewPager;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabHomeFragment extends BaseFragment {

  /**
   * Swipeable pager, used only when more than one top image arrives; the auto-slide timer advances
   * it.
   */
  private ViewPager mViewPager;
  /**
   * Static pager, used when zero or one top image arrives.
   */
  private NonSwipeableViewPager mNonswipe;

  private ImageView mTopimage;
  private PhotoSlidePagerAdapter mAdapter;
  /**
   * Created with the no-argument constructor, so it posts to the Looper of the thread that built
   * the fragment; timer ticks hop onto it before touching the pager.
   */
  private Handler mHandler = new Handler();
  /**
   * Null whenever no auto-slide is running; startAutoSlideTask creates it only when null and
   * onPause cancels and clears it.
   */
  private Timer mTimer;

  /**
   * These three lists are written by getTopInfo and read in end and by the item click listeners,
   * which index them by list position.
   */
  private List<RecommendItem> itemList;
  private List<RecommendMenu> menuList;
  private List<News> newsList;
  private LinearLayout itemBase;
  private ExpandableHeightListView itemListView;
  private CustomTextView itemMoreView;
  private LinearLayout menuBase;
  private ExpandableHeightListView menuListView;
  private LinearLayout newsBase;
  private ExpandableHeightListView newsListView;

  private SharedPreferences mPreferences;
  private BroadcastReceiver mNewsReceiver;
  /**
   * Set from the notification counts in getNotification; a failed request leaves the previous
   * values.
   */
  private boolean isExistNews;
  private boolean isExistCoupon;
  /**
   * Assigned in onCreateView only when key "2" is among the selected functions, so it can stay
   * null.
   */
  private View newsNotification;
  private View couponNotification;
  private NestedScrollView mNestedScrollView;
  /**
   * Scroll offset saved in onPause and restored in end unless the tab was just selected.
   */
  private int oldScrollY;
  private Activity mActivity;

  /**
   * True when more than one top image is shown; tells the scroll listener which pager to fade.
   */
  private boolean isSwipe;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = getActivity();
    // Holds the push registration id and the flag that records a successful token upload.
    mPreferences = getSharedPreferences(mActivity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home, container, false);
    Log.d("LOGLOG", "TabHome create");
    mNestedScrollView = view.findViewById(R.id.homeNestedScrollView);
    mViewPager = view.findViewById(R.id.viewPager);
    mNonswipe = view.findViewById(R.id.TopImage);
    itemBase = view.findViewById(R.id.recommendItemBase);
    menuBase = view.findViewById(R.id.recommendMenuBase);
    newsBase = view.findViewById(R.id.newsBase);
    itemListView = view.findViewById(R.id.recommendItemList);
    menuListView = view.findViewById(R.id.recommendMenuList);
    newsListView = view.findViewById(R.id.newsList);
    itemMoreView = view.findViewById(R.id.recommendItemMore);
    // The adapter is built from menuList in end, so the clicked position maps directly onto the
    // same list.
    menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Crashlytics.log("TabHomeFragment : recommendMenu " + position);
        ((MainActivity) mActivity).resetBarPosition();
        ((MainActivity) mActivity).changeActivity("18", menuList.get(position));
      }
    });
    newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Crashlytics.log("TabHomeFragment : recommendNews " + position);
        ((MainActivity) mActivity).resetBarPosition();
        ((MainActivity) mActivity).changeActivity("19", newsList.get(position));
      }
    });
    view.findViewById(R.id.recommendItemMore)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Crashlytics.log("TabHomeFragment : recommendItemMore");
            ((MainActivity) mActivity).resetBarPosition();
            ((MainActivity) mActivity).changeActivity("31");
          }
        });
    view.findViewById(R.id.recommendMenuMore)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Crashlytics.log("TabHomeFragment : recommendMenuMore");
            ((MainActivity) mActivity).resetBarPosition();
            ((MainActivity) mActivity).changeActivity("17");
          }
        });
    view.findViewById(R.id.newsMore)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Crashlytics.log("TabHomeFragment : newsMore");
            ((MainActivity) mActivity).changeActivity("2");
            ((MainActivity) mActivity).resetBarPosition();
          }
        });
    // Each token fills the next numbered slot, so the layout needs function_N, function_image_N
    // and function_image_N_notification ids for N from one up to the token count.
    Resources resources = mActivity.getResources();
    String targetButtons = resources.getString(R.string.selected_functions);
    StringTokenizer st = new StringTokenizer(targetButtons, ",");
    int count = 0;
    while (st.hasMoreTokens()) {
      String key = st.nextToken();
      count += 1;
      int imageId = resources.getIdentifier("function_image_" + count, "id", mActivity.getPackageName());
      int newsImageId = resources.getIdentifier("function_image_" + count + "_notification", "id", mActivity.getPackageName());
      // Map the function key to its button image; unknown keys get no image
      int kind = -1;
      // Example: "8,9,2" gives slot one the members card image, slot two reserve and slot three
      // what's-new, with slot three's notification view kept as the news badge.
      switch (key) {
        case "8":
          kind = 0;
          break;
        case "9":
          kind = 1;
          break;
        case "12":
          kind = 2;
          break;
        case "2":
          kind = 3;
          break;
        case "11":
          kind = 4;
          break;
        case "7":
          kind = 5;
          break;
        case "15":
          kind = 6;
          break;
        case "14":
          kind = 7;
          break;
        case "10":
          kind = 8;
          break;
        case "13":
          kind = 9;
          break;
        case "28":
          kind = 10;
          break;
        case "29":
          kind = 11;
          break;
      }
      int partsResId = 0;
      switch (kind) {
        case 0:
          partsResId = R.drawable.top_btn_memberscard03;
          break;
        case 1:
          partsResId = R.drawable.top_btn_reserve03;
          break;
        case 2:
          partsResId = R.drawable.top_btn_point03;
          break;
        case 3:
          partsResId = R.drawable.top_btn_whatsnew03;
          // Only the news slot keeps a reference to its badge view, which the receiver and end
          // toggle.
          newsNotification = view.findViewById(newsImageId);
          break;
        case 4:
          partsResId = R.drawable.top_btn_onlineshop03;
          break;
        case 5:
          partsResId = R.drawable.top_btn_haircatalog03;
          break;
        case 6:
          partsResId = R.drawable.top_btn_karte03;
          break;
        case 7:
          partsResId = R.drawable.top_btn_staff03;
          break;
        case 8:
          partsResId = R.drawable.top_btn_stamp03;
          break;
        case 9:
          partsResId = R.drawable.top_btn_moviechannnel03;
          break;
        case 10:
          partsResId = R.drawable.top_btn_blog;
          break;
        case 11:
          partsResId = R.drawable.top_btn_website;
          break;
      }
      ((ImageView) view.findViewById(imageId)).setImageResource(partsResId);
      View functionView = view.findViewById(resources.getIdentifier("function_" + count, "id", mActivity.getPackageName()));
      // The key is stored as the tag so one shared listener can route every slot.
      functionView.setTag(key);
    }
    // Routes by tag: "28" opens the blog or a notice dialog, "29" opens the first web link, "11"
    // opens the online shop, "15" opens the chart page, and any other key goes to changeActivity.
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String key = view.getTag().toString();
        Crashlytics.log("TabHomeFragment : function(" + key + ")");
        if (key.equals("28")) {
          // The notice dialog appears when app info has not been loaded yet or its blog URL is
          // empty.
          if (Common.appInfo == null || Common.appInfo.getBlog_url() == null || Common.appInfo.getBlog_url().length() == 0) {
              new OkDialog(mActivity).setTitleVisibility(false).setContent("現在ブログ機能は使用できません").setButton("OK", null).show();
          } else {
              if (Common.appInfo != null)
                  ((MainActivity)mActivity).changeWebViewActivity(Common.appInfo.getBlog_url());
          }
        }
        else if (key.equals("29")) {
            if (Common.appInfo != null)
                ((MainActivity) mActivity).changeWebViewActivity(Common.appInfo.getWeb_link1());
        }
        else if (key.equals("11")) {
          OnlineShop onlineShop = Common.onlineShop;
          // Shop type 1 opens the shop URL in an external viewer; any other type opens the in-app
          // shop screen with the shop object.
          if (onlineShop.getOnline_shop_type() == 1) {
            Uri uri = Uri.parse(onlineShop.getOnline_shop_url());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the opened activity off the back stack once the user leaves it;
            // NEW_TASK starts it in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          } else {
            ((MainActivity) mActivity).changeActivity(key, Common.onlineShop);
          }
        } else if (key.equals("15")) {
          if (Common.appInfo != null)
            ((MainActivity) mActivity).changeWebViewActivityKarte(Common.appInfo.getChart_url());
        } else {
          ((MainActivity) mActivity).changeActivity(key);
        }
      }
    };
    // Slots one to five get the listener directly; slots beyond five are looked up by name only up
    // to the token count, e.g. count 7 also wires function_6 and function_7.
    view.findViewById(R.id.function_1).setOnClickListener(listener);
    view.findViewById(R.id.function_2).setOnClickListener(listener);
    view.findViewById(R.id.function_3).setOnClickListener(listener);
    view.findViewById(R.id.function_4).setOnClickListener(listener);
    view.findViewById(R.id.function_5).setOnClickListener(listener);
    for (int i = 6; i <= count; i++) {
      view.findViewById(resources.getIdentifier("function_" + i, "id", mActivity.getPackageName())).setOnClickListener(listener);
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Loading and listeners are set up only when the activity reports content type "1".
    if (((MainActivity) mActivity).getCurrentContentType() != null) {
      String contentType = ((MainActivity) mActivity).getCurrentContentType();
      Log.d("LOGLOG", "TabHome resume " + contentType);
      if ("1".equals(contentType)) {
        // A new receiver is made on every resume and removed in onPause; a "news_push" broadcast
        // just shows the news badge.
        mNewsReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (newsNotification != null) {
              newsNotification.setVisibility(View.VISIBLE);
            }
          }
        };
        ((MainActivity) mActivity).setBroadCastReceiver("news_push", mNewsReceiver);
        ((MainActivity) mActivity).setToolBarLogo();
        Log.d("LOGLOG", "TabHome performLoadData " + contentType);
        // Data is reloaded on every qualifying resume, which also rebuilds the adapters cleared in
        // onPause.
        performLoadData();
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
          @Override
          public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {
            // Fade and parallax-shift the top image while scrolling
            if (!isSwipe) {
              // i1 is the new scroll offset; with height 600 and offset 300, alpha is 0.5 and the
              // image moves down 150, half the scroll, in integer division.
              float alpha = Math.min(1, 1 - ((float)i1 / (float)mNonswipe.getHeight()));
              mNonswipe.setAlpha(alpha);
              mNonswipe.setTranslationY(i1/2);
            } else {
              float alpha = Math.min(1, 1 - ((float)i1 / (float) mViewPager.getHeight()));
              mViewPager.setAlpha(alpha);
              mViewPager.setTranslationY(i1/2);
            }
          }
        });
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume so a paused tab stops reacting to news pushes.
    if (mNewsReceiver != null) {
      ((MainActivity) mActivity).removeBroadCastReceiver(mNewsReceiver);
      mNewsReceiver = null;
    }
    if (mNestedScrollView != null) {
      oldScrollY = mNestedScrollView.getScrollY();
    }
    // Stops the auto-slide so no ticks reach the pager while paused; end restarts it after the
    // next load.
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
    // Detaching the adapters lets end attach a fresh adapter after the reload.
    if (mViewPager != null)
      mViewPager.setAdapter(null);
    if (mNonswipe != null)
      mNonswipe.setAdapter(null);
    FragmentManager fragmentManager = getChildFragmentManager();
    // popBackStack is queued rather than run at once, so the entry count stays fixed during the
    // loop and one pop is requested per existing entry.
    for (int count = 0; count < fragmentManager.getBackStackEntryCount() ; count++) {
      fragmentManager.popBackStack();
    }
    if (mAdapter != null) {
      mAdapter = null;
    }
  }

  /**
   * start shows progress and reads ids and preferences, doWork makes the network calls and fills
   * fields, and end applies those fields to the views; end relies on doWork having set imageTops.
   */
  private CallBack loadDataCallBack = new CallBack() {

    private String androidId;
    private boolean finishSending;
    private String mRegistrationId;
    private String appId;
    private List<Image_Top> imageTops;
    // Result of getTopInfo; false only when that request gave no response, and it alone decides
    // whether the error dialog appears.
    boolean netWorkCheck;

    @Override
    public void start() {
      ((MainActivity) mActivity).showProgressDialog();
      // The device id is sent with every request in this callback.
      androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
      appId = mActivity.getResources().getString(R.string.app_id);
      mRegistrationId = mPreferences.getString("registration_id", "");
      finishSending = mPreferences.getBoolean("finish_send_id", false);
      Log.d("FCM RegistrationId", mRegistrationId);
      DeployGate.logDebug("(Log by Yamada) RegistrationId : " + mRegistrationId);
    }

    @Override
    public void doWork() {
      // The token upload runs only until one upload succeeds, because sendDeviceToken then stores
      // finish_send_id as true.
      if (mRegistrationId != null && !mRegistrationId.isEmpty() && !finishSending) {
        sendDeviceToken();
      }
      // Only the top info result is checked; failed image or notification requests leave empty
      // images or unchanged flags without a dialog.
      netWorkCheck = getTopInfo();
      getTopImages();
      getNotification();
    }

    @Override
    public void end() {
      // On failure the view filling is skipped, but the progress dialog is still dismissed and any
      // pending push message is still handled.
      if (!netWorkCheck) {
        new OkDialog(mActivity).setTitle("Error").setContent(mActivity.getResources().getString(R.string.network_timeout)).setButton("OK", null).show();
      } else {
        FragmentManager fragmentManager = getChildFragmentManager();
        // getTopImages starts imageTops as an empty list, so a failed image request gives size
        // zero here.
        if (imageTops.size() != 0) {
          mAdapter = new PhotoSlidePagerAdapter(fragmentManager);
          mAdapter.initItem(imageTops);
          if (imageTops.size() <= 1) {
            mNonswipe.setAdapter(mAdapter);
            mNonswipe.setCurrentItem(500);
          } else {
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(500);
          }
          mAdapter.notifyDataSetChanged();
        }
        // Example: three images select the swipeable pager and set isSwipe, and the auto-slide
        // starts further down; one image selects the static pager.
        if (imageTops.size() <= 1) {
          isSwipe = false;
          mViewPager.setVisibility(View.GONE);
          mNonswipe.setVisibility(View.VISIBLE);
        } else {
          isSwipe = true;
          mViewPager.setVisibility(View.VISIBLE);
          mNonswipe.setVisibility(View.GONE);
        }
        if (itemList != null && itemList.size() > 0) {
          itemBase.setVisibility(View.VISIBLE);
          RecommendItemAdapter adapter = new RecommendItemAdapter(mActivity, itemList);
          itemListView.setAdapter(adapter);
          // The "more" link is hidden for six or fewer items and is not made visible again here
          // for longer lists.
          if (itemList.size() <= 6) {
            itemMoreView.setVisibility(View.GONE);
          }
        } else {
          itemBase.setVisibility(View.GONE);
        }
        if (menuList != null && menuList.size() > 0) {
          menuBase.setVisibility(View.VISIBLE);
          RecommendMenuAdapter adapter = new RecommendMenuAdapter(mActivity, menuList, true);
          menuListView.setAdapter(adapter);
        } else {
          menuBase.setVisibility(View.GONE);
        }
        if (newsList != null && newsList.size() > 0) {
          newsBase.setVisibility(View.VISIBLE);
          ListNewsAdapter adapter = new ListNewsAdapter(mActivity, newsList);
          newsListView.setAdapter(adapter);
        } else {
          newsBase.setVisibility(View.GONE);
        }
        if (imageTops.size() > 1)
          startAutoSlideTask();
        if (newsNotification != null) {
          if (isExistNews) {
            newsNotification.setVisibility(View.VISIBLE);
          } else {
            newsNotification.setVisibility(View.GONE);
          }
        }
        if (couponNotification != null) {
          if (isExistCoupon) {
            couponNotification.setVisibility(View.VISIBLE);
          } else {
            couponNotification.setVisibility(View.GONE);
          }
        }
        ((MainActivity) mActivity).setCouponNotification(isExistCoupon);
        // A fresh tab selection scrolls to the top, otherwise the offset saved in onPause is
        // restored; the flag is then cleared for the next load.
        if (((MainActivity) mActivity).isTabSelected()) {
          mNestedScrollView.scrollTo(0, 0);
        } else {
          mNestedScrollView.scrollTo(0, oldScrollY);
        }
        ((MainActivity) mActivity).setIsTabSelected(false);
      }
      ((MainActivity)mActivity).dismissProgressDialog();
      // Handle a pending push message that opened the app
      if (getMisepuriApplication().getRemoteMessage() != null) {
        Map<String, String> data = getMisepuriApplication().getRemoteMessage().getData();
        String contentType = data.get("content_type");
        String url = data.get("url");
        getMisepuriApplication().setEnableMessage(true);
        // Content type "1" without a URL opens screen "19" and leaves the message pending; with a
        // URL it clears the message and opens the URL; type "2" switches to tab index 1.
        switch (contentType) {
          case "1":
            if (url == null || url.isEmpty()) {
              ((MainActivity) mActivity).changeActivity("19");
              // This break leaves the switch before the message is cleared, so the stored remote
              // message stays set.
              break;
            }
            getMisepuriApplication().setEnableMessage(false);
            getMisepuriApplication().setRemoteMessage(null);
            ((MainActivity) mActivity).changeWebViewActivityKarte(url);
            break;
          case "2":
            ((MainActivity) mActivity).changeTab(1);
            break;
        }
      }
    }

    // A null response or any code other than "200" leaves finish_send_id unset, so the upload is
    // tried again on the next load.
    private void sendDeviceToken() {
      FormBody.Builder builder = new FormBody.Builder();
      builder.add("method", "post");
      builder.add("format", "json");
      builder.add("device_id", androidId);
      builder.add("device_token", mRegistrationId);
      builder.add("app_id", getString(R.string.app_id));
      Log.d("request", "SET_DEVICE_TOKEN : " + builder.toString());
      String response = HttpHelper.getData("https://backend.example/index.php/services/device/setDeviceToken", builder);
      Log.d("response", "SET_DEVICE_TOKEN : " + response);
      if (response == null)
        return;
      try {
        JSONObject jsonObject = new JSONObject(response);
        String errCode = jsonObject.getString("error_code");
        if (errCode.equals("200")) {
          SharedPreferences.Editor editor = mPreferences.edit();
          editor.putBoolean("finish_send_id", true);
          editor.apply();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Returns false only when no response arrives; parse errors and other error codes still reach
    // the final return.
    private boolean getTopInfo() {
      boolean isOk = false;
      FormBody.Builder builder = new FormBody.Builder();
      builder.add("method", "post");
      builder.add("format", "json");
      builder.add("device_id", androidId);
      builder.add("app_id", appId);
      Log.d("request", "GET_TOP_INFO : " + builder.toString());
      String response = HttpHelper.getData("https://backend.example/index.php/services/app/getTopInfo", builder);
      Log.d("response", "GET_TOP_INFO : " + response);
      if (response == null)
        return isOk;
      try {
        JSONObject jsonObject = new JSONObject(response);
        String errCode = jsonObject.getString("error_code");
        if (errCode == null)
          return isOk;
        if (errCode.equals("200")) {
          JSONObject dataObject = jsonObject.getJSONObject("data");
          JSONObject appInfoObject = dataObject.getJSONObject("app_info");
          JSONArray itemArray = dataObject.getJSONArray("recommend_item");
          JSONArray menuArray = dataObject.getJSONArray("recommend_menu");
          JSONArray newsArray = dataObject.getJSONArray("news");
          JSONObject onlineShopObject = dataObject.getJSONObject("online_shop");
          Gson gson = new Gson();
          // App info and online shop go into shared static fields that the function button
          // listener reads later.
          Common.appInfo = gson.fromJson(appInfoObject.toString(), AppInfo.class);
          // The TypeToken keeps the generic element type that erasure would drop, so Gson builds
          // RecommendItem objects rather than maps.
          itemList = gson.fromJson(itemArray.toString(), new TypeToken<ArrayList<RecommendItem>>(){}.getType());
          menuList = gson.fromJson(menuArray.toString(), new TypeToken<ArrayList<RecommendMenu>>(){}.getType());
          newsList = gson.fromJson(newsArray.toString(), new TypeToken<ArrayList<News>>(){}.getType());
          Common.onlineShop = gson.fromJson(onlineShopObject.toString(), OnlineShop.class);
        }
      } catch (JSONException e) {
        // A parse error partway through keeps the values assigned before it and the previous
        // load's values for the rest.
        e.printStackTrace();
      }
      // A response was received, even if it could not be parsed
      return true;
    }

    private void getTopImages() {
      // Reset first so a failed request leaves an empty list instead of stale or null images.
      imageTops = new ArrayList<>();
      FormBody.Builder builder = new FormBody.Builder();
      builder.add("method", "post");
      builder.add("format", "json");
      builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
      builder.add("device_id", androidId);
      Log.d("request", "GET_LIST_IMAGE_TOP : " + builder.toString());
      String response = HttpHelper.getData("https://backend.example/index.php/services/image/getListImageNew", builder);
      Log.d("response", "GET_LIST_IMAGE_TOP : " + response);
      if (response == null)
        return;
      try {
        JSONObject jsonObject = new JSONObject(response);
        String errCode = jsonObject.getString("error_code");
        if (errCode == null)
          return;
        if (errCode.equals("200")) {
          imageTops = JSONParser.getListTopImage(response);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    private void getNotification() {
      String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
      // This endpoint takes app_id and device_id in the query string and gets an empty form body.
      String url = "https://backend.example/index.php/services/default/notification?app_id=" + mActivity.getResources().getString(R.string.app_id) + "&";
      final String request = url + "device_id=" + androidId;
      Log.d("request", "NOTIFICATION : " + request);
      FormBody.Builder builder = new FormBody.Builder();
      final String response = HttpHelper.getData(request, builder);
      Log.d("response", "NOTIFICATION : " + response);
      if (response == null)
        return;
      try {
        JSONObject json = new JSONObject(response);
        String code = json.getString("error_code");
        if (code == null)
          return;
        if (code.equals("200")) {
          JSONObject data = json.getJSONObject("data");
          int total = data.getInt("total");
          int couponCount = data.getInt("coupon_count");
          // Coupons count toward the total, so news exists only beyond them: total 5 with 2
          // coupons gives news and coupons, total 2 with 2 coupons gives coupons only.
          isExistNews = total - couponCount > 0;
          isExistCoupon = couponCount > 0;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * The null check stops a second timer when end runs again without a pause in between.
   */
  private void startAutoSlideTask() {
    if (mTimer == null) {
      mTimer = new Timer();
      // The timer thread fires after four seconds and every four seconds after, posting each step
      // to mHandler so the pager moves one page forward with smooth scrolling.
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              if (mViewPager != null) {
                int currentPage = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(currentPage + 1, true);
              }
            }
          });
        }
      }, 4 * 1000, 4 * 1000);
    }
  }

  private void performLoadData() {
    // A new DataHelper is made for each load, with the shared callback whose fields are
    // overwritten each time.
    DataHelper helper = new DataHelper(getActivity(), loadDataCallBack);
    helper.execute();
  }

}
