/*
 * Client for the online shop's JSON endpoints, bound to one Activity for resources and the
 * device's ANDROID_ID. Every public call goes through accessAPI, which appends the common form
 * fields, posts through HttpHelper, and returns the parsed object only when error_code is "200".
 * Otherwise accessAPI stores the code and message for getErrorCode and getErrorMessage to read
 * until the next call. The public calls take the data object and build items with parseItem and
 * categories with parseCategory. getRecommendItem and getOnlineShopItem signal failure with null,
 * while getFavorite and getOnlineShopList return a possibly empty list.
 */
package jp.co.melsalor.salonapps.service;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.OnlineShopCategory;
import jp.co.melsalor.salonapps.model.OnlineShopItem;
import jp.co.melsalor.salonapps.model.OnlineShopList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineShopService {

    private Activity mActivity;
    /**
     * errorCode and errorMessage are per-instance state, so concurrent calls on one instance
     * overwrite each other's error.
     */
    private String errorCode;
    private String errorMessage = null;

    public OnlineShopService(Activity context) {
        mActivity = context;
    }

    private JSONObject accessAPI(String url, FormBody.Builder data) {
        // Every request carries the method, format, app id and device id fields, appended here to
        // the caller's builder.
        String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The fields are added to the builder passed in, so reusing a builder for a second call
        // would send them twice.
        data.add("method", "post");
        data.add("format", "json");
        data.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
        data.add("device_id", android_id);

        // 前回の呼び出しのエラーを消す
        errorCode = null;
        errorMessage = null;
        String strJson = HttpHelper.getData(url, data);
        Log.d("response", "GET_url : " + strJson);

        // With no response, both error fields stay null, so callers get null with no error code.
        if (strJson == null) {
            return null;
        }

        JSONObject jsonResp;
        try {
            jsonResp = new JSONObject(strJson);

            // A missing error_code makes getString throw; the catch returns null and leaves both
            // error fields null.
            String error_code = jsonResp.getString("error_code");
            errorMessage = null;
            // For a response of error_code "401" and message "x", errorCode becomes "401",
            // errorMessage becomes "x", and the caller gets null. If message is absent, errorCode
            // is still set but the catch returns null with errorMessage null.
            if (error_code == null || !error_code.equals("200")) {
                errorCode = error_code;
                errorMessage = jsonResp.getString("message");
                return null;
            }
            return jsonResp;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // おすすめ商品の一覧を取得
    public OnlineShopList getRecommendItem() {
        try {
            OnlineShopList list = new OnlineShopList();
            String url = "https://salon.example/index.php/services/recommendItem/getList";
            FormBody.Builder data = new FormBody.Builder();

            JSONObject jsonResp = accessAPI(url, data);
            if (jsonResp == null) return null;
            // A missing data object throws, and the catch below turns the whole result into null.
            jsonResp = jsonResp.getJSONObject("data");

            // おすすめ商品のカテゴリを作成
            OnlineShopCategory category = new OnlineShopCategory(0, mActivity.getResources().getString(R.string.fragment_recommend_item_title), null, null);
            JSONArray jsonItemArray = jsonResp.getJSONArray("item");

            // カテゴリに所属しているアイテムの個数分ループ
            for (int j = 0; j < jsonItemArray.length(); j++) {
                // An item lacking id throws, so the whole recommended list becomes null.
                category.addItem(parseItem(jsonItemArray.getJSONObject(j)));
            }
            // カテゴリを一覧に追加
            list.addCategory(category);

            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // お気に入りの一覧を取得
    public OnlineShopList getFavorite() {
        // Built before the try so every failure path returns a list, empty unless the favorite
        // category was added.
        OnlineShopList list = new OnlineShopList();
        try {
            String url = "https://salon.example/index.php/services/onlineShop/getList";
            FormBody.Builder data = new FormBody.Builder();

            JSONObject jsonResp = accessAPI(url, data);
            if (jsonResp == null) return list;
            jsonResp = jsonResp.getJSONObject("data");

            JSONArray jsonArray = jsonResp.optJSONArray("favorite");
            // A response without a favorite array gives an empty list rather than null.
            if (jsonArray == null) return list;

            String title = mActivity.getString(R.string.favorite_title);
            // Favorites use the fixed id minus one with an empty image and subtitle; this call
            // posts to the same URL as getOnlineShopList and reads a different key.
            OnlineShopCategory category = new OnlineShopCategory(-1, title, "", "");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A failing item aborts through the catch, and because addCategory runs after the
                // loop, the list is returned without the favorites category.
                category.addItem(parseItem(jsonArray.getJSONObject(i)));
            }
            list.addCategory(category);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    // カテゴリの一覧を取得 (categoryId = 0 の時は全てのカテゴリを取得)
    public OnlineShopList getOnlineShopList(int categoryId) {
        // With server categories 1, 3 and 5, a categoryId of 3 keeps only category 3 and a
        // categoryId of 0 keeps all three. A failure partway returns the categories added before
        // it.
        OnlineShopList list = new OnlineShopList();
        try {
            String url = "https://salon.example/index.php/services/onlineShop/getList";
            FormBody.Builder data = new FormBody.Builder();

            JSONObject jsonResp = accessAPI(url, data);
            if (jsonResp == null) return list;
            jsonResp = jsonResp.getJSONObject("data");

            // カテゴリの追加
            JSONArray jsonArray = jsonResp.optJSONArray("category");
            if (jsonArray == null) return list;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonArrayElement = jsonArray.getJSONObject(i);
                // Each category must have an integer id, otherwise the loop stops at that element.
                int parsedId = jsonArrayElement.getInt("id");
                if (categoryId == 0 || categoryId == parsedId) {
                    list.addCategory(parseCategory(parsedId, jsonArrayElement));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reflects only the most recent accessAPI call, and is set only when the server answered with
     * a code other than "200".
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private OnlineShopCategory parseCategory(int parsedId, JSONObject jsonArrayElement) throws JSONException {
        // optString yields "" for absent keys, so the title, image and subtitle are never null
        // here.
        OnlineShopCategory category = new OnlineShopCategory(
                parsedId,
                jsonArrayElement.optString("title"),
                jsonArrayElement.optString("image"),
                jsonArrayElement.optString("sub_title")
        );

        JSONArray itemArray = jsonArrayElement.optJSONArray("item");
        // A category without an item array is still returned, with no items.
        if (itemArray == null) return category;

        int numItem = itemArray.length();
        for (int i = 0; i < numItem; i++) {
            JSONObject jsonItem = itemArray.optJSONObject(i);
            category.addItem(parseItem(jsonItem));
        }
        return category;
    }

    /**
     * Only id is required and throws if it is missing; the strings default to "" and the integers
     * to 0. The arguments are passed by position, so their order must match the OnlineShopItem
     * constructor.
     */
    private OnlineShopItem parseItem(JSONObject jsonItem) throws JSONException {
        return new OnlineShopItem(
                jsonItem.getInt("id"),
                jsonItem.optString("title"),
                jsonItem.optString("image"),
                jsonItem.optString("price"),
                jsonItem.optString("overview"),
                jsonItem.optString("detail"),
                jsonItem.optString("url"),
                jsonItem.optInt("new_item_flg"),
                jsonItem.optInt("like"),
                jsonItem.optInt("isLiked"),
                jsonItem.optInt("isSns"),
                jsonItem.optString("app_download_url")
        );
    }

    /**
     * 詳細を取得
     */
    public OnlineShopItem getOnlineShopItem(int item_id) {
        String url = "https://salon.example/index.php/services/onlineShop/getDetail";
        FormBody.Builder data = new FormBody.Builder();
        // The detail endpoint takes the item id as the item_id form field, and its data object is
        // itself the item.
        data.add("item_id", Integer.toString(item_id));
        JSONObject jsonResp;
        try {
            jsonResp = accessAPI(url, data);
            if (jsonResp == null) return null;
            jsonResp = jsonResp.getJSONObject("data");
            return parseItem(jsonResp);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * お気に入りに追加 or お気に入りから削除
     */
    public void switchFavorite(FavoriteType type, int itemId) {
        // The result is discarded, so callers learn of a failure only through getErrorCode and
        // getErrorMessage.
        FormBody.Builder data = new FormBody.Builder();
        data.add("onlineshop_items_id", Integer.toString(itemId));
        // SET posts to the set-favorite endpoint, and any other value posts to the delete
        // endpoint.
        String url = type == FavoriteType.SET
                ? "https://salon.example/index.php/services/onlineShop/setFavorite"
                : "https://salon.example/index.php/services/onlineShop/delFavorite";

        accessAPI(url, data);
    }

    /**
     * Chooses which favorite endpoint switchFavorite calls.
     */
    public enum FavoriteType {
        SET,
        DEL
    }
}
