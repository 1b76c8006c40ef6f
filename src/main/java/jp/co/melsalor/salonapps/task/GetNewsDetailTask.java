/*
 * Fetches one message by id. The task posts the common form plus id, reads error_code, and with
 * "200" parses the data object into News using Gson.
 */
package jp.co.melsalor.salonapps.task;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.IOException;

import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.News;

/** お知らせ1件の取得 (プッシュ通知から開いた場合)。"204" は該当なし */
public class GetNewsDetailTask extends ApiTask {

    private final BaseActivity activity;
    private final String id;
    private String errorCode;
    private News news;

    public GetNewsDetailTask(BaseActivity activity, String id) {
        super(activity);
        this.activity = activity;
        this.id = id;
    }

    @Override
    protected void doInBackground() throws Exception {
        String response = HttpHelper.getData("https://api.example/index.php/services/message/getDetail",
                createForm(activity).add("id", id));
        // Turns a missing response into an exception so the listener gets onApiError.
        if (response == null) {
            throw new IOException("no response");
        }
        JSONObject json = new JSONObject(response);
        // getString throws when error_code is absent, which also leads to onApiError.
        errorCode = json.getString("error_code");
        // "204" completes without error but leaves news null, so onApiResult must check
        // getErrorCode or a null news. Any other code, such as "500", throws but has already
        // stored errorCode.
        if (errorCode.equals("200")) {
            news = new Gson().fromJson(json.getJSONObject("data").toString(), News.class);
        } else if (!errorCode.equals("204")) {
            throw new IOException("error_code " + errorCode);
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public News getNews() {
        return news;
    }
}
