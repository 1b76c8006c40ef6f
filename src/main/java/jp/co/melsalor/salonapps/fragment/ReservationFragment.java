/*
 * Loads the salon's reservation entries from the server on every resume, then either lists them or
 * shows a "none" text; tapping an entry opens its URL through FunctionActivity's web view.
 * loadDataCallBack.doWork fills reserve_list_disp, reserve_non_text and reservationList, and end
 * reads them to choose the layout. The backpage flag carries state between resumes, so a lone
 * entry is opened automatically once and the screen closes when the user comes back.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.ReservationListAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.Reservation;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationFragment extends BaseFragment {
	/**
	 * Set true after the only entry is opened automatically; the next end sees it, clears it and
	 * finishes the activity.
	 */
	public boolean backpage;
	private Activity mActivity;

	private LinearLayout reservation_on_Linear;
	private LinearLayout reservation_off_Linear;

	private String reserve_list_disp;
	private String reserve_non_text;

	private TextView non_Text;
	private ExpandableHeightListView mExpandableHeightListView;
	/**
	 * Holds only entries with a non-empty URL, and the adapter gets this same list, so a list
	 * position is also an index here.
	 */
	private List<Reservation> reservationList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reservation, container, false);

		reservation_on_Linear = v.findViewById(R.id.reservation_on);
		reservation_off_Linear = v.findViewById(R.id.reservation_off);

		non_Text = v.findViewById(R.id.non_text);

		mExpandableHeightListView = v.findViewById(R.id.shopList);
		mExpandableHeightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Crashlytics.log("ReservationFragment : onItemClick(position " + position + ")");

				// The position is used as an index into reservationList.
				Reservation reservation = reservationList.get(position);
				if (reservation.getUrl() != null && !reservation.getUrl().isEmpty()) {
					((FunctionActivity) mActivity).changeWebViewActivity(reservation.getUrl());
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {

		super.onResume();
		((FunctionActivity) getActivity()).resetBarPosition();
		this.performLoadData();

	}

	private void performLoadData() {
		new DataHelper(mActivity, this.loadDataCallBack).execute();
	}

	private CallBack loadDataCallBack = new CallBack() {
		@Override
		public void start() {
			ReservationFragment.this.showProgressDialog();
		}

		@Override
		public void doWork() {
			String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("method", "post");
			formBodyBuilder.add("format", "json");
			formBodyBuilder.add("app_id", mActivity.getResources().getString(R.string.app_id) + "");
			formBodyBuilder.add("device_id", android_id);

			Log.d("request", "GET_RESERVE_LIST : " + formBodyBuilder.toString());

			String response = HttpHelper.getData("https://app-server.example/index.php/services/shop/getReserveList", formBodyBuilder);

			Log.d("response", "GET_RESERVE_LIST : " + response);

			if (response == null) { return; }
			try {
				JSONObject json = new JSONObject(response);
				String error_code = json.getString("error_code");

				if (error_code == null) {return ;}
				if (error_code.equals("200")) {

					Gson gson = new Gson();
					JSONArray data = json.getJSONArray("data");
					// The display flag and the "none" text come only from the first array element.
					// An empty array makes getJSONObject(0) throw, which is caught below, so these
					// fields keep their earlier values.
					JSONObject dataObj = data.getJSONObject(0);
					reserve_list_disp = dataObj.getString("reserve_list_disp");
					reserve_non_text = dataObj.getString("reserve_non_text");

					// The whole array is parsed as reservations, so the first element serves both
					// as the settings source and as the first entry.
					reservationList = gson.fromJson(data.toString(), new TypeToken<ArrayList<Reservation>>() {
					}.getType());

					// Drop entries without a reservation URL
					for (int i = reservationList.size() - 1; i >= 0; i--) {
						Reservation reservation = reservationList.get(i);
						if(reservation.getUrl() == null || reservation.getUrl().isEmpty()){
							reservationList.remove(i);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {
			// Null until some response has set it, so the timeout dialog covers both a missing
			// response and a failed parse.
			if (reserve_list_disp == null) {
				new OkDialog(mActivity)
						.setTitle("Error")
						.setContent(mActivity.getResources().getString(R.string.network_timeout))
						.setButton("OK", null)
						.show();
			} else {
				// Any value other than "1" shows the off layout with reserve_non_text in place of
				// the list.
				if (reserve_list_disp.equals("1")) {

					// With a single entry, open it directly; on return from it, close this screen
					if (reservationList.size() == 1 ){

						// The first pass opens the entry and sets the flag. The resume after
						// returning from the web view finishes the activity instead of reopening
						// the entry.
						if(backpage){
							backpage = false;
							mActivity.finish();
						}else{
							Reservation reservation = reservationList.get(0);
							if (reservation.getUrl() != null && !reservation.getUrl().isEmpty()) {
								((FunctionActivity) mActivity).changeWebViewActivity(reservation.getUrl());
								backpage = true;
							}

						}
					}

					reservation_on_Linear.setVisibility(View.VISIBLE);
					reservation_off_Linear.setVisibility(View.GONE);

					non_Text.setVisibility(View.GONE);

					mExpandableHeightListView.setVisibility(View.VISIBLE);
					// A new adapter is built on every load from the current filtered list.
					ReservationListAdapter adapter = new ReservationListAdapter(mActivity, reservationList);
					mExpandableHeightListView.setAdapter(adapter);

				} else {
					reservation_off_Linear.setVisibility(View.VISIBLE);
					reservation_on_Linear.setVisibility(View.GONE);

					non_Text.setVisibility(View.VISIBLE);
					mExpandableHeightListView.setVisibility(View.GONE);
					non_Text.setText(reserve_non_text);

				}
			}
			ReservationFragment.this.dismissProgressDialog();
		}
	};
}
