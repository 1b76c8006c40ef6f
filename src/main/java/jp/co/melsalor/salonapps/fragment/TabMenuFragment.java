/*
 * Loads the salon's shop menus from a web service, shows the shops in a spinner and lists the
 * chosen shop's categories, which open in another screen when tapped. onResume starts a load
 * through DataHelper with loadMenuCallBack, but only when MainActivity's content type is "4" and
 * no load is already running. The callback's start shows a progress dialog, doWork posts a form
 * and parses the JSON reply into shopMenuList, and end builds the spinner, picks a shop and fills
 * the list. shopMenuList, registeredShop, oldPosition and dowbleAccess are shared between these
 * steps and the click handlers.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.adapter.MenuTopListAdapter;
import jp.co.melsalor.salonapps.adapter.ShopSpinnerAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.Category;
import jp.co.melsalor.salonapps.model.Menus;
import jp.co.melsalor.salonapps.model.ShopMenu;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMenuFragment extends BaseFragment {

	private Activity mActivity;
	private ExpandableHeightListView mListView;
	private Spinner mSpinner;

	private LayoutInflater mInflater;
	/**
	 * Null until a reply with error_code "200" arrives; end treats null as a failed load. A later
	 * failed load leaves the previous list in place, so end shows it again.
	 */
	private List<ShopMenu> shopMenuList;
	/**
	 * Shop id read from "member_shop"; end looks it up by id to find its spinner index.
	 */
	private int registeredShop;
	/**
	 * Keeps its last value, 0 at first, when no shop id matches registeredShop.
	 */
	private int registeredPosition;
	private int oldPosition = -1;
	// set while a menu load is running, to avoid starting a second one
	private boolean dowbleAccess;
	private TextView menu_no_data;
	// shop bar;
	private View shopNameMask;
    private View shopNameMask2;

	/**
	 * Packs the layout type and shop list into the fragment arguments under "layout_type" and
	 * "menu_shop_list".
	 */
	public static TabMenuFragment newInstance(String layoutType,
			ArrayList<ShopMenu> shopMenuList) {

		TabMenuFragment fragmant = new TabMenuFragment();
		Bundle bundle = new Bundle();
		bundle.putString("layout_type", layoutType);
		bundle.putParcelableArrayList("menu_shop_list", shopMenuList);
		fragmant.setArguments(bundle);

		return fragmant;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
        Log.d("LOGLOG","Menu create");
		View view = mInflater.inflate(R.layout.fragment_menu_salon, null);

		mListView = view
				.findViewById(R.id.listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Crashlytics.log("TabMenuFragment : " + "mListView (position " + position + ")");

				// The list rows come from the same shop's categoryList in updateCategory, so the
				// row position is also the category index. Saving the spinner index here makes the
				// next reload reselect this shop.
				int index = mSpinner.getSelectedItemPosition();
				oldPosition = index;
				ShopMenu shopMenu = shopMenuList.get(index);
				List<Category> categoryList = shopMenu.getCategoryList();
				Category selectedCategory = categoryList.get(position);
                ((MainActivity) mActivity).changeActivity("23", selectedCategory);

			}
		});

		mSpinner = view.findViewById(R.id.shopSpinner);
		menu_no_data = view.findViewById(R.id.menu_no_data);

	// shop bar;
		shopNameMask = view.findViewById(R.id.shopNameMask);
        shopNameMask2 = view.findViewById(R.id.shopNameMask2);
	    // The empty listener makes the mask clickable, so it takes taps instead of passing them to
	    // the views under it.
	    shopNameMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
        String contentType = ((MainActivity) mActivity).getCurrentContentType();
        Log.d("LOGLOG","Menu Resume " + contentType);
        // dowbleAccess stays true until end runs, so a resume during a load starts no second
        // request.
        if ("4".equals(contentType)) {
            if (!dowbleAccess) {
                Log.d("LOGLOG","Menu performLoadData " + contentType);
                dowbleAccess = true;
                performLoadMenu();
			}
		}
	}

	/**
	 * Positions past the end of shopMenuList change nothing. A shop with null categories clears
	 * the list.
	 */
	private void updateCategory(int position) {
		((MainActivity)mActivity).resetBarPosition();
		if (position < shopMenuList.size()) {
			ShopMenu shopMenu = shopMenuList.get(position);
			List<Category> categoryList = shopMenu.getCategoryList();
			if (categoryList != null) {
				MenuTopListAdapter adapter = new MenuTopListAdapter(mActivity,
						categoryList);
				mListView.setAdapter(adapter);
			} else {
				mListView.setAdapter(null);
			}
		}
	}

	private CallBack loadMenuCallBack = new CallBack() {

		@Override
		public void start() {
			showProgressDialog();
		}

		@Override
		public void doWork() {
			// The device's ANDROID_ID is sent as device_id.
			String mAndroidId = Settings.Secure.getString(
					mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			FormBody.Builder formBuild = new FormBody.Builder();
			formBuild.add("method", "post");
			formBuild.add("format", "json");
			formBuild.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
			formBuild.add("device_id", mAndroidId);
            formBuild.add("limit", "10");

			Log.d("request", "GET_LIST_MENU : " + formBuild.toString());
			String strResponse = HttpHelper.getData("https://api.example/index.php/services/menu/getListMenu", formBuild);
			Log.d("response", "GET_LIST_MENU : " + strResponse);

			// Returning here leaves shopMenuList as it was, so on a first load end shows the
			// timeout dialog.
			if (strResponse == null) {
				return;
			}

			try {

				JSONObject jsonObject = new JSONObject(strResponse);

				// Any code other than "200" leaves shopMenuList unchanged.
				String error_code = jsonObject.getString("error_code");

				if (error_code == null) {
					return;
				} else if (error_code.equals("200")) {

					Gson gson = new Gson();

					// The list is replaced before parsing. A JSONException partway through leaves
					// the shops parsed so far, and end shows those.
					shopMenuList = new ArrayList<ShopMenu>();

					JSONObject data = jsonObject.getJSONObject("data");
					registeredShop = data.getInt("member_shop");

					JSONArray menu = data.getJSONArray("menu");
					for (int i = 0; i < menu.length(); i++) {

						JSONObject shop = menu.getJSONObject(i);
						ShopMenu sm = new ShopMenu();
						sm.setId(shop.getInt("shop_id"));
						sm.setShopName(shop.getString("shop_name"));

						List<Category> categoryList = new ArrayList<Category>();
						JSONArray menu_data = shop.getJSONArray("menu_data");
						for (int j = 0; j < menu_data.length(); j++) {
							JSONObject categories = menu_data.getJSONObject(j);
							Category category = new Category();
							category.setTitle(categories.getString("category"));
							category.setSubTitle(categories
									.getString("sub_title"));
							category.setTopImageUrl(categories
									.getString("image"));
							category.setThumbnailUrl(categories
									.getString("thumbnail"));

							// Gson turns each category's "menu" array into a list of Menus
							// objects.
							List<Menus> listMenu = gson.fromJson(
									categories.getJSONArray("menu").toString(),
									new TypeToken<ArrayList<Menus>>() {
									}.getType());
							category.setMenusItem(listMenu);
							categoryList.add(category);
						}
						sm.setCategoryList(categoryList);
						shopMenuList.add(sm);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {

			List<String> shopNames = new ArrayList<String>();
			// Null means no load has parsed a "200" reply yet.
			if (null == shopMenuList) {
				new OkDialog(mActivity).setTitle("Error")
						.setContent(mActivity.getResources().getString(R.string.network_timeout))
						.setButton("OK", null).show();
				menu_no_data.setVisibility(View.VISIBLE);
			} else {
				for (ShopMenu m : shopMenuList) {
					shopNames.add(m.getShopName());
				}
				ShopSpinnerAdapter adapter = new ShopSpinnerAdapter(mActivity,
						shopNames);
				mSpinner.setAdapter(adapter);
				mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
											   View selectedItemView, int position, long id) {
						Crashlytics.log("TabMenuFragment" + " : Spinner ( position " +
								position +")");
						updateCategory(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						return;
					}
				});

				// Takes the first shop whose id equals registeredShop. For ids [5, 9] and
				// member_shop 9, registeredPosition becomes 1.
				for (int i = 0; i < shopMenuList.size(); i++) {
					if (shopMenuList.get(i).getId() == registeredShop) {
						registeredPosition = i;
						break;
					}
				}
				// oldPosition is -1 only before the first successful load or tap. After that,
				// reloads reselect the shop the user last viewed instead of the member's shop,
				// unless a shorter new list no longer has that index.
				if (oldPosition != -1 && oldPosition < shopMenuList.size()) {
					mSpinner.setSelection(oldPosition);
					updateCategory(oldPosition);
				} else {
					oldPosition = registeredPosition;
					mSpinner.setSelection(registeredPosition);
					updateCategory(registeredPosition);
				}
					// show
					if (shopNames.size() >= 2) {
                        shopNameMask.setVisibility(View.GONE);
                        shopNameMask2.setVisibility(View.GONE);
						menu_no_data.setVisibility(View.GONE);
					} else if (shopNames.size() == 1) {
						mSpinner.setEnabled(false);
						menu_no_data.setVisibility(View.GONE);
					} else {//0
						menu_no_data.setVisibility(View.VISIBLE);
					}
			}

			dismissProgressDialog();
			// Cleared only here, after every load, so the next onResume may load again.
			dowbleAccess = false;
		}
	};

	private void performLoadMenu() {

		// The work runs through loadMenuCallBack, whose three methods share this fragment's
		// fields.
		new DataHelper(mActivity, loadMenuCallBack).execute();
	}

}
