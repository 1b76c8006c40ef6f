/*
 * First-run chooser with three buttons. Registration and start-without-registering finish this
 * screen as they leave, while take-over keeps it underneath so back returns here; onRestart then
 * closes it once isFirstRun has been cleared.
 */
package jp.co.melsalor.salonapps.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.co.melsalor.salonapps.R;

/**
 * 初回起動の画面: 会員登録、他の端末からの引継ぎ、登録せずに始めるを選ぶ。
 */
public class InitialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        findViewById(R.id.registerButton).setOnClickListener(v -> {
            // 登録画面からは戻れない (オフライン時はこの画面を開き直す)
            startActivity(new Intent(this, UserRegistrationActivity.class).putExtra("back", false));
            finish();
        });
        // 引継ぎ画面の戻るでこの画面に戻る
        findViewById(R.id.takeOverButton).setOnClickListener(v -> startActivity(new Intent(this, ChangeMobileActivity.class)));
        findViewById(R.id.startButton).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 引継ぎが済んだ後、MainActivity から戻ってきた場合は閉じる
        if (!getSharedPreferences().getBoolean("isFirstRun", true)) {
            finish();
        }
    }
}
