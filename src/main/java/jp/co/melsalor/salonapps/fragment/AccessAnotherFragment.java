/*
 * Shows one shop's detail screen. The shop id passed in newInstance's arguments is posted to the
 * shop detail service each time the fragment resumes, the JSON reply becomes a Shop, and
 * updateInformation puts it into the header image, the texts, a label/value information list, the
 * embedded map and the contact and social buttons. The map and the shop data arrive independently,
 * so updateInformation runs from both the map-ready callback and the load callback's end hook, and
 * whichever comes second draws the map. Button listeners read currentShop and shopPhoneNumber, so
 * they do nothing until a load has succeeded. The host activity must be a FunctionActivity, which
 * also owns the scroll view used for the header parallax.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.ShopInformationListAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.ImageTransformer;
import jp.co.melsalor.salonapps.model.Shop;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.ScrollableMapFragment;
import jp.co.melsalor.salonapps.view.YesNoDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessAnotherFragment extends BaseFragment {
    /**
     * Host activity cached in onCreate. It is later cast to FunctionActivity for the shared scroll
     * view and the in-app web view, and used as the context for dialogs, Picasso and the request
     * parameters.
     */
    private Activity mActivity;

    /**
     * Read from the "shop_id" argument in onCreateView and sent as the shop_id form field of every
     * detail request.
     */
    private int shopId;

    private TextView nameView;
    private TextView subNameView;
    private TextView messageView;
    private ExpandableHeightListView informationListView;

    /**
     * Stays null until the map fragment reports ready; updateInformation skips the camera and
     * marker while it is null.
     */
    private GoogleMap mGoogleMap;

    private ImageView buttonInstagram;
    private ImageView buttonFacebook;
    private ImageView buttonTwitter;
    private ImageView buttonWeb;

    private View buttonReserve;
    private View buttonMap;
    private View buttonPhone;

    /**
     * Null until a detail request returns error_code "200"; every click handler and
     * updateInformation do nothing while it is null. A later failed reload leaves the previous
     * shop in place.
     */
    private Shop currentShop;
    /**
     * Hyphen-joined phone number built by updateInformation and read by the phone button when the
     * dialog opens.
     */
    private String shopPhoneNumber;

    private ImageView mImageView;
    /**
     * The scroll view belongs to the host activity rather than this fragment's layout, so it
     * outlives this fragment's view.
     */
    private NestedScrollView mNestedScrollView;

    public AccessAnotherFragment() {
        super();
    }

    /**
     * インスタンスを生成する
     *
     * @return インスタンス
     */
    public static AccessAnotherFragment newInstance( int shopId ) {
        // The shop id travels in the arguments bundle, which the framework keeps when it
        // re-creates the fragment; onCreateView reads it back under the same "shop_id" key.
        AccessAnotherFragment instance = new AccessAnotherFragment();

        Bundle bundle = new Bundle();
        bundle.putInt( "shop_id", shopId );
        instance.setArguments( bundle );

        return instance;
    }

    @Override
    public void onCreate( Bundle savedInstanceStates ) {
        super.onCreate( savedInstanceStates );

        this.mActivity = getActivity();
    }

    @Override
    public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceStates ) {
        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 if the key is absent.
        this.shopId = bundle.getInt( "shop_id" );

        View view = inflater.inflate( R.layout.fragment_access_detail , container , false );

        // Precondition: the host is a FunctionActivity; the cast throws ClassCastException
        // otherwise.
        mNestedScrollView = ( (FunctionActivity) mActivity ).getNestedScrollView();
        mImageView = view.findViewById( R.id.accessImage );
        nameView = view.findViewById( R.id.accessName );
        subNameView = view.findViewById( R.id.accessSubName );
        messageView = view.findViewById( R.id.accessMessage );
        informationListView = view.findViewById( R.id.accessInfoList );

        buttonInstagram = view.findViewById( R.id.buttonInstagram );
        buttonFacebook = view.findViewById( R.id.buttonFacebook );
        buttonTwitter = view.findViewById( R.id.buttonTwitter );
        buttonWeb = view.findViewById( R.id.buttonWeb );

        buttonReserve = view.findViewById( R.id.reservationButton );
        buttonPhone   = view.findViewById( R.id.phoneButton );
        buttonMap     = view.findViewById( R.id.mapButton );

        // 地図の準備
        ScrollableMapFragment mapFragment = (ScrollableMapFragment)getChildFragmentManager().findFragmentById( R.id.map );
        // Map readiness and the shop load can finish in either order. Calling updateInformation
        // here covers the case where the shop came first; if it has not come yet,
        // updateInformation returns at once.
        mapFragment.getMapAsync( new OnMapReadyCallback() {
            @Override
            public void onMapReady( GoogleMap googleMap ) {
                mGoogleMap = googleMap;
                // 店舗の情報が先に届いていれば地図にも表示する
                updateInformation();
            }
        } );
        mapFragment.setParentScrollView( mNestedScrollView );

        // Each social, web and reservation button opens its URL in the app's web view only when a
        // shop is loaded and the URL is non-empty. This guard covers clicks before the first load,
        // when updateInformation has not yet hidden the empty ones.
        buttonInstagram.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if( currentShop != null && currentShop.getInstagram_url() != null && !currentShop.getInstagram_url().isEmpty() ) {
                    Crashlytics.log( "AccessAnotherFragment : buttonInstagram" );
                    ( (FunctionActivity)mActivity ).changeWebViewActivity( currentShop.getInstagram_url() );
                }
            }
        } );

        buttonFacebook.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if( currentShop != null && currentShop.getFacebook_url() != null && !currentShop.getFacebook_url().isEmpty() ) {
                    Crashlytics.log( "AccessAnotherFragment : buttonFacebook" );
                    ( (FunctionActivity)mActivity ).changeWebViewActivity( currentShop.getFacebook_url() );
                }
            }
        } );

        buttonTwitter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if( currentShop != null && currentShop.getTwitter_url() != null && !currentShop.getTwitter_url().isEmpty() ) {
                    Crashlytics.log( "AccessAnotherFragment : buttonTwitter" );
                    ( (FunctionActivity)mActivity ).changeWebViewActivity( currentShop.getTwitter_url() );
                }
            }
        } );

        buttonWeb.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if( currentShop != null && currentShop.getShop_url() != null && !currentShop.getShop_url().isEmpty() ) {
                    Crashlytics.log( "AccessAnotherFragment : buttonWeb" );
                    ( (FunctionActivity)mActivity ).changeWebViewActivity( currentShop.getShop_url() );
                }
            }
        } );

        // The reservation button has the same guard, but updateInformation hides its enclosing
        // container rather than the button itself.
        buttonReserve.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if( currentShop != null && currentShop.getReserve_url() != null && !currentShop.getReserve_url().isEmpty() ) {
                    Crashlytics.log( "AccessAnotherFragment : buttonReserve" );
                    ( (FunctionActivity)mActivity ).changeWebViewActivity( currentShop.getReserve_url() );
                }
            }
        } );

        buttonPhone.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if( currentShop == null ) {
                    return;
                }
                Crashlytics.log( "AccessAnotherFragment : buttonPhone" );
                // Copied into a final local so the dialog's anonymous listener can capture it; the
                // number shown and dialled is the one held when the dialog opened.
                final String phoneNumber = shopPhoneNumber;
                new YesNoDialog( mActivity )
                        .setTitle( "確認" )
                        .setContent( "電話しますか？\n" + phoneNumber )
                        .setPositiveButton( "はい" , new YesNoDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                Uri uri = Uri.parse( "tel:" + phoneNumber );
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still places the call.
                                Intent intent = new Intent( Intent.ACTION_DIAL , uri );
                                startActivity( intent );
                            }
                        } )
                        .setNegativeButton( "いいえ" , null )
                        .show();
            }
        } );

        buttonMap.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if( currentShop == null ) {
                    return;
                }
                Crashlytics.log( "AccessAnotherFragment : buttonMap" );
                String latitude = currentShop.getLatitude();
                String longitude = currentShop.getLongitude();
                // Example: latitude "35.0" and longitude "135.0" give
                // geo:35.0,135.0?q=35.0,135.0&zoom=15. The coordinate strings are inserted as
                // stored, without parsing.
                Uri uri = Uri.parse( "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "&zoom=15" );
                Intent intent = new Intent( Intent.ACTION_VIEW , uri );
                // Restricting the intent to the Google Maps package makes resolveActivity return
                // null when that app is absent, which selects the browser fallback below.
                intent.setPackage( "com.google.android.apps.maps" );

                if ( intent.resolveActivity( mActivity.getPackageManager() ) != null) {
                    startActivity( intent );
                }
                else {
                    // The fallback web URL is centred on the same point at zoom 15, e.g.
                    // .../maps/@35.0,135.0,15z, and is opened by whatever app handles https links.
                    Uri uri2 = Uri.parse( "https://www.google.co.jp/maps/@" + latitude + "," + longitude + ",15z" );
                    Intent intent2 = new Intent( Intent.ACTION_VIEW , uri2 );
                    startActivity( intent2 );
                }
            }
        } );

        return view;
    }

    @Override
    public void onResume() {
        // Each resume sends a fresh detail request, so returning to this screen reloads the shop
        // and redraws it.
        super.onResume();

        // Registered on every resume and cleared in onDestroyView. The scroll view lives in the
        // activity and would otherwise keep calling into this fragment after its view is gone.
        mNestedScrollView.setOnScrollChangeListener( new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange( NestedScrollView v , int scrollX , int scrollY , int oldScrollX , int oldScrollY ) {
                // Parallax example: for an image 400 px tall and scrollY 200, f is 0.5, so alpha
                // becomes 0.5 and the image moves down 100 px, half the scroll. Integer division
                // makes scrollY 201 give 100 as well.
                float f = (float)scrollY / (float)mImageView.getHeight();
                if( f < 0.0F ) {
                    f = 0.0F;
                }
                mImageView.setAlpha( 1.0F - f );

                mImageView.setTranslationY( scrollY / 2 );
            }
        } );

        // 店舗の情報を読み込む
        performLoadShopDetail();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mNestedScrollView.setOnScrollChangeListener( (NestedScrollView.OnScrollChangeListener) null );

        ScrollableMapFragment fragment = (ScrollableMapFragment) getChildFragmentManager().findFragmentById( R.id.map );
        // The child map fragment is removed explicitly. commitAllowingStateLoss lets the removal
        // go through even after the activity has saved its state, but then the removal is not
        // recorded in that saved state.
        getChildFragmentManager().beginTransaction().remove( fragment ).commitAllowingStateLoss();
    }

    /**
     * 情報の更新処理
     */
    private void updateInformation() {
        // Called from both the map-ready callback and the load callback, so it must handle either
        // order. It does nothing without a shop, and it skips the map part until the map exists.
        if( currentShop == null ) {
            return;
        }
        // 情報を更新する

        // 画像を設定する
        if ( this.currentShop.getImage() != null ) {
            // Skipped when the shop has no image. The image path from the shop is appended to the
            // fixed host URL.
            ImageTransformer transeformer = new ImageTransformer( mActivity , 1.0 );
            Picasso.with( mActivity )
                    .load( "https://salon.example/" + this.currentShop.getImage() )
                    .transform( transeformer )
                    .into( mImageView );
        }

        // 名前
        nameView.setText( currentShop.getShop_name() );
        // フリガナ
        subNameView.setText( currentShop.getShop_name_furi() );
        // MISEからのメッセージ
        messageView.setText( currentShop.getShop_detail() );

        // The map button's container stays visible only when both coordinates are non-empty
        // strings; only then are they parsed as doubles for the embedded map.
        if( currentShop.getLatitude() == null || currentShop.getLatitude().isEmpty() || currentShop.getLongitude() == null || currentShop.getLongitude().isEmpty() ) {
            ( (View)buttonMap.getParent() ).setVisibility( View.GONE );
        }
        else {
            ( (View)buttonMap.getParent() ).setVisibility( View.VISIBLE );

            // When the map becomes ready after the shop loads, this branch runs on the second
            // call. The camera is centred on the shop at zoom 15, facing north, and a marker is
            // added there.
            if ( mGoogleMap != null ) {
                double latitude = Double.parseDouble( currentShop.getLatitude() );
                double longitude = Double.parseDouble( currentShop.getLongitude() );
                LatLng latLng = new LatLng( latitude , longitude );
                CameraPosition position = new CameraPosition.Builder()
                        .target( latLng )
                        .zoom( 15f )
                        .bearing( 0f )
                        .build();
                mGoogleMap.moveCamera( CameraUpdateFactory.newCameraPosition( position ) );

                MarkerOptions options = new MarkerOptions();
                options.position( latLng );
                mGoogleMap.addMarker( options );
            }
        }

        // Rows for the information list, each a {label, value} pair, in the order address, phone,
        // business hours, memo. A row is added only when its value is present.
        List<String[]> list = new ArrayList<>();

        // 郵便番号
        boolean flagHasAddress = false;
        String address = "";
        // A part counts as absent when it is null, empty or the literal string "null". The
        // postcode needs both halves present.
        if(
                currentShop.getPostcode1() != null &&
                        currentShop.getPostcode2() != null &&
                        !currentShop.getPostcode1().isEmpty() &&
                        !currentShop.getPostcode2().isEmpty() &&
                        !currentShop.getPostcode1().equals( "null" ) &&
                        !currentShop.getPostcode2().equals( "null" )
        ) {
            flagHasAddress = true;
            address += "〒" + currentShop.getPostcode1() + "-" + currentShop.getPostcode2() + "\n";
        }
        if( currentShop.getAddress1() != null && !currentShop.getAddress1().isEmpty() && !currentShop.getAddress1().equals( "null" ) ) {
            flagHasAddress = true;
            address += currentShop.getAddress1() + "\n";
        }
        if( currentShop.getAddress2() != null && !currentShop.getAddress2().isEmpty() && !currentShop.getAddress2().equals( "null" ) ) {
            flagHasAddress = true;
            address += currentShop.getAddress2() + "\n";
        }
        if( flagHasAddress ) {
            // Every address part ends with a newline, so the last one is cut off. Postcode
            // "123"/"4567" and address1 "A" build "〒123-4567\nA\n", which is shown as
            // "〒123-4567\nA".
            list.add( new String[] {"住所" , address.substring( 0 , address.length() - 1 )} );
        }

        // 電話番号
        boolean flagHasPhoneNumber = false;
        String phoneNumber = "";
        if( currentShop.getPhone1() != null && !currentShop.getPhone1().isEmpty() && !currentShop.getPhone1().equals( "null" ) ) {
            flagHasPhoneNumber = true;
            // Parts are joined with hyphens: "03", "1234" and "5678" give "03-1234-5678".
            phoneNumber += currentShop.getPhone1() + "-";
        }
        if( currentShop.getPhone2() != null && !currentShop.getPhone2().isEmpty() && !currentShop.getPhone2().equals( "null" ) ) {
            flagHasPhoneNumber = true;
            phoneNumber += currentShop.getPhone2() + "-";
        }
        if( currentShop.getPhone3() != null && !currentShop.getPhone3().isEmpty() && !currentShop.getPhone3().equals( "null" ) ) {
            flagHasPhoneNumber = true;
            phoneNumber += currentShop.getPhone3();
        }
        if( flagHasPhoneNumber ) {
            list.add( new String[] {"電話" , phoneNumber} );
            // Updated only when a number exists; otherwise the phone container is hidden, so its
            // button cannot be tapped.
            shopPhoneNumber = phoneNumber;
            ( (View)buttonPhone.getParent() ).setVisibility( View.VISIBLE );
        }
        else {
            ( (View)buttonPhone.getParent() ).setVisibility( View.GONE );
        }

        // 営業時間
        String businessHour = currentShop.getBusiness_hour();
        // Business hours and memo are checked only for null and empty, not for the text "null".
        if ( businessHour != null && !businessHour.equals( "" ) ) {
            list.add( new String[] {"営業時間" , businessHour} );
        }

        // 備考
        String memo = currentShop.getContent();
        if ( memo != null && !memo.equals( "" ) ) {
            list.add( new String[] {"MEMO" , memo} );
        }

        // Reservation, map and phone hide their parent container, while the four social and web
        // buttons hide themselves.
        if( currentShop.getReserve_url() == null || currentShop.getReserve_url().isEmpty() ) {
            ( (View)buttonReserve.getParent() ).setVisibility( View.GONE );
        }
        else {
            ( (View)buttonReserve.getParent() ).setVisibility( View.VISIBLE );
        }

        if( currentShop.getInstagram_url() == null || currentShop.getInstagram_url().isEmpty() ) {
            buttonInstagram.setVisibility( View.GONE );
        }
        else {
            buttonInstagram.setVisibility( View.VISIBLE );
        }

        if( currentShop.getFacebook_url() == null || currentShop.getFacebook_url().isEmpty() ) {
            buttonFacebook.setVisibility( View.GONE );
        }
        else {
            buttonFacebook.setVisibility( View.VISIBLE );
        }

        if( currentShop.getTwitter_url() == null || currentShop.getTwitter_url().isEmpty() ) {
            buttonTwitter.setVisibility( View.GONE );
        }
        else {
            buttonTwitter.setVisibility( View.VISIBLE );
        }

        if( currentShop.getShop_url() == null || currentShop.getShop_url().isEmpty() ) {
            buttonWeb.setVisibility( View.GONE );
        }
        else {
            buttonWeb.setVisibility( View.VISIBLE );
        }

        // A new adapter is built on every call and replaces the previous list as a whole.
        ShopInformationListAdapter adapter = new ShopInformationListAdapter( mActivity , list );
        informationListView.setAdapter( adapter );

        // Scrolls the shared page back to the top after each refresh, including the reload on
        // every resume.
        mNestedScrollView.smoothScrollTo( 0 , 0 );
    }

    /* CallBack */
    /**
     * 店舗詳細データの読み込み処理
     */
    private void performLoadShopDetail() {
        ( new DataHelper( mActivity , loadShopDetailCallBack ) ).execute();
    }


    /**
     * Hooks run by DataHelper: start shows the progress dialog, doWork sends the request and sets
     * currentShop, and end redraws the screen and reports failure. Only doWork writes currentShop.
     */
    private CallBack loadShopDetailCallBack = new CallBack() {
        @Override
        public void start() {
            // プログレスダイアログ表示
            showProgressDialog();
        }

        @Override
        public void doWork() {

            // Android ID
            String androidId = Settings.Secure.getString( mActivity.getContentResolver(), Settings.Secure.ANDROID_ID );

            // リクエストの設定
            // POST
            FormBody.Builder params = new FormBody.Builder();
            // Form fields: fixed method and format values, the app id from resources, the device's
            // ANDROID_ID and this fragment's shop id.
            params.add( "method" , "post" );
            params.add( "format" , "json" );
            params.add( "app_id" , "" + mActivity.getResources().getString( R.string.app_id ) );
            params.add( "device_id" , androidId );
            params.add( "shop_id" , "" + shopId );

            // リクエスト情報のログ出力
            Log.d( "request" , "GET_DETAIL_SHOP : " + params.toString() );

            //　接続
            String ret = HttpHelper.getData( "https://salon.example/index.php/services/shop/getDetailShop" , params );

            // レスポンス情報のログ出力
            Log.d( "response" , "GET_DETAIL_SHOP : " + ret );

            // 接続に失敗した場合処理終了
            if ( ret == null ) {
                // A null reply leaves currentShop unchanged; end then shows the timeout dialog
                // only if no shop is held.
                return;
            }

            try {
                JSONObject result = new JSONObject( ret );
                // getString throws JSONException when error_code is absent, so that case reaches
                // the catch below rather than the null test.
                String errorCode = result.getString( "error_code" );

                // エラーコードが設定されていない場合は処理を終了
                if ( errorCode == null ) {
                    return;
                }
                // 正常処理
                else if ( errorCode.equals( "200" ) ) {
                    // リターンデータの取得
                    JSONObject jsonObject = result.getJSONObject( "data" );


                    Gson gson = new Gson();

                    // Any code other than "200" falls through without touching currentShop. Gson
                    // maps the keys of the data object onto Shop's fields.
                    currentShop = gson.fromJson( jsonObject.toString() , Shop.class );
                }

            }
            catch ( JSONException e ) {
                // Parse failures are only printed; currentShop keeps its previous value.
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // 情報の更新
            updateInformation();

            // 読み込めなかった場合はエラーを表示する
            if ( currentShop == null ) {
                // The dialog depends only on whether any shop is held, so a failed reload after an
                // earlier success keeps showing the old data without an error.
                new OkDialog( mActivity ).setTitle( "Error" ).setContent( mActivity.getResources().getString( R.string.network_timeout ) ).setButton( "OK" , null ).show();
            }

            // プログレスダイアログ削除
            dismissProgressDialog();


        }
    };
}
