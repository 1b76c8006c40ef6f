/*
 * Withdraws the member: it posts only the common form fields, and success becomes true only when
 * the JSON error_code is "200".
 */
package jp.co.melsalor.salonapps.task;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.common.HttpHelper;

/** 退会 */
public class DeleteMemberTask extends ApiTask {

    private final BaseActivity activity;
    private boolean success;

    public DeleteMemberTask(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void doInBackground() throws JSONException {
        String response = HttpHelper.getData("https://api.example/index.php/services/member/deleteMember", createForm(activity));
        // A null response leaves success false without throwing, so the listener gets onApiResult
        // with isSuccess() false. Malformed JSON or a missing error_code throws and leads to
        // onApiError.
        success = response != null && "200".equals(new JSONObject(response).getString("error_code"));
    }

    public boolean isSuccess() {
        return success;
    }
}
