/*
 * Turns a JSON reply into a list of Image_Top: org.json pulls out the data array, and Gson maps
 * that array's text to objects.
 */
package jp.co.melsalor.salonapps.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import jp.co.melsalor.salonapps.model.Image_Top;

public class JSONParser {

    /** image/getListImageNew のレスポンス全体から data の画像一覧を取り出す */
    public static List<Image_Top> getListTopImage(String response) throws JSONException {
        // Throws JSONException when the reply isn't an object or has no data array.
        String data = new JSONObject(response).getJSONArray("data").toString();
        return new Gson().fromJson(data, new TypeToken<List<Image_Top>>() {
        }.getType());
    }
}
