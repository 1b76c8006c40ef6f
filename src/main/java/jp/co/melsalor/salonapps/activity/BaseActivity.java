/*
 * Base activity that applies the screen's enter transition, runs a shared progress dialog,
 * navigates between functions and tracks API tasks. In onCreate the Function is chosen from the
 * concrete subclass or the ARG_FUNCTION extra. ApiTask callbacks are filtered by an integer key
 * that onResume renews, so tasks started before the last resume are neither counted nor delivered.
 * Results from current tasks go to the fragment set through setCurrentFragment. Named
 * single-thread executors and keyed bundles are created lazily and kept per activity instance, and
 * onDestroy shuts down the executors.
 */
package jp.co.melsalor.salonapps.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.application.MisepuriApplication;
import jp.co.melsalor.salonapps.enums.FragmentAnim;
import jp.co.melsalor.salonapps.enums.Function;
import jp.co.melsalor.salonapps.fragment.OnMainFragment;
import jp.co.melsalor.salonapps.task.ApiListener;
import jp.co.melsalor.salonapps.task.ApiTask;
import jp.co.melsalor.salonapps.task.WaitTask;

public class BaseActivity extends AppCompatActivity implements ApiListener {

    /**
     * Intent extra key whose string value goes to Function.fromCode in onCreate, for activities
     * other than SplashActivity and MainActivity.
     */
    public static final String ARG_FUNCTION = "ARG_FUNCTION";
    public static boolean mPushFlag = true;

    private ProgressDialog mProgressDialog;
    private Function function = null;
    private FragmentAnim fragmentAnim = FragmentAnim.NONE;
    private OnMainFragment currentFragment;

    /**
     * Tasks started under the current key and not yet ended; the progress dialog stays up while
     * this list is non-empty.
     */
    private List<ApiTask> runningTasks = new ArrayList<>();
    /**
     * One executor per name, created on demand by getExecutorService and shut down in onDestroy.
     */
    private HashMap<String, ExecutorService> executorServices = new HashMap<>();
    /**
     * Bundles handed out by getBundle, one per key for the life of this activity instance.
     */
    private HashMap<String, Bundle> bundles = new HashMap<>();
    /**
     * Tag for the current resumed period. changeKey replaces it on every onResume, so onApiStart
     * and onApiResult ignore tasks carrying an older value.
     */
    private int key = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The function is chosen by concrete type first, so SplashActivity and MainActivity ignore
        // any ARG_FUNCTION extra. Other activities without that extra keep a null function and get
        // no enter transition.
        if (this instanceof SplashActivity) {
            function = Function.SPLASH;
        } else if (this instanceof MainActivity) {
            function = Function.MAIN;
        } else if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_FUNCTION)) {
            function = Function.fromCode(getIntent().getExtras().getString(ARG_FUNCTION));
        }
        if (function != null) {
            Transition transition = function.getTransition();
            // Window enter transitions exist only from Lollipop, so older devices open the screen
            // without one.
            if (transition != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setEnterTransition(transition);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted; it goes through doBack so the progress dialog is
        // closed and the exit transition runs.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        doBack();
        return false;
    }

    /**
     * Dismisses the progress dialog before closing. On Lollipop and later it finishes with the
     * reverse of the enter transition, and before that it simply finishes.
     */
    public void doBack() {
        dismissProgressDialog();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    public final boolean isShowningDialog() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public void showProgressDialog() {
        showProgressDialog(getResources().getString(R.string.loading));
    }

    /**
     * Reuses one dialog for the activity's lifetime. A null message keeps whatever text was set
     * last, and a call while the dialog is visible only updates the message.
     */
    public void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        if (msg != null) {
            mProgressDialog.setMessage(msg);
        }
        // Not cancelable, so the back key can't hide the dialog while tracked tasks are running;
        // onApiEnd or doBack closes it.
        mProgressDialog.setCancelable(false);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public final void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public final SharedPreferences getSharedPreferences() {
        return getMisepuriApplication().getSharedPreferences();
    }

    /**
     * The activity argument is not used; both overloads return the application-wide preferences.
     */
    public final SharedPreferences getSharedPreferences(Activity activity) {
        return getMisepuriApplication().getSharedPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this as the application's current activity. onPause resets it to null, so it
        // is set only between resume and pause.
        getMisepuriApplication().setCurrentActivity(this);
        // A new key makes results of tasks started before this resume be dropped. The emptied task
        // list and the dismiss below then leave no dialog waiting for them.
        changeKey();
        clearRunningTasks();
        dismissProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getMisepuriApplication().setCurrentActivity(null);
    }

    @Override
    protected void onDestroy() {
        // The named executors' threads end with the activity; tasks already queued still run. A
        // task started later gets a new executor.
        for (ExecutorService executorService : executorServices.values()) {
            executorService.shutdown();
        }
        executorServices.clear();
        super.onDestroy();
    }

    public final MisepuriApplication getMisepuriApplication() {
        return (MisepuriApplication) getApplication();
    }

    public final void gotoFunction(Function function) {
        gotoFunction(function, new Bundle());
    }

    /**
     * Checks run in this order: a null function does nothing, and a login-required function
     * without a login redirects to LOGIN and drops the bundle. An intent-based function starts its
     * activity, and otherwise a fragment-based function is shown in MainActivity.
     */
    public final void gotoFunction(Function function, Bundle bundle) {
        if (function == null) {
            return;
        }
        dismissProgressDialog();
        // ログイン必須の機能で、ログインしていない場合、ログイン画面に遷移する
        if (function.requireLogin() && !isLogin()) {
            gotoFunction(Function.LOGIN);
            return;
        }
        // intent指定の機能であれば、intent取得して遷移
        Intent intent = function.getIntent(this, bundle);
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            } else {
                startActivity(intent);
            }
            return;
        }
        // fragment指定の機能であれば、MainActivityで遷移
        OnMainFragment fragment = function.getFragment(bundle);
        if (fragment != null) {
            if (this instanceof MainActivity) {
                ((MainActivity) this).addFragment(fragment);
            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                Bundle mainBundle = new Bundle();
                // MainActivity receives the fragment's function code under "FUNCTION_CODE" and its
                // arguments under "BUNDLE".
                mainBundle.putString("FUNCTION_CODE", fragment.getFunction().getCode());
                mainBundle.putBundle("BUNDLE", fragment.getArguments());
                mainIntent.putExtras(mainBundle);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(mainIntent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                } else {
                    startActivity(mainIntent);
                }
            }
        }
    }

    public final String getAndroidId() {
        return getMisepuriApplication().getAndroidId();
    }

    public final String getAppId() {
        return getMisepuriApplication().getAppId();
    }

    public final String getMemberNo() {
        return getMisepuriApplication().getMemberNo();
    }

    /**
     * API開始
     *
     * @param apiTask APIタスク
     */
    public final void onApiStart(ApiTask apiTask) {
        // Only tasks tagged with the current key are tracked. Each one shows the progress dialog,
        // which does nothing more when the dialog is already visible.
        if (key == apiTask.getKey()) {
            runningTasks.add(apiTask);
            showProgressDialog();
        }
    }

    /**
     * API結果
     *
     * @param apiTask APIタスク
     */
    public final void onApiResult(ApiTask apiTask) {
        // Results from tasks started under an older key are discarded here, before reaching any
        // fragment.
        if (key == apiTask.getKey()) {
            onAlliveApiResult(apiTask);
        }
    }

    /**
     * Forwards to the fragment registered through setCurrentFragment, which must be set before a
     * result arrives. WaitTask results go to onResumeBefore and all others to onApiResult.
     */
    protected void onAlliveApiResult(ApiTask apiTask) {
        if (apiTask instanceof WaitTask) {
            currentFragment.onResumeBefore((WaitTask) apiTask);
        } else {
            currentFragment.onApiResult(apiTask);
        }
    }

    /**
     * API終了
     *
     * @param apiTask APIタスク
     */
    public final void onApiEnd(ApiTask apiTask) {
        // Removal is not key-checked; a stale task is simply not in the list. Example: two current
        // tasks start; the first end leaves size 1 and keeps the dialog, and the second brings it
        // to 0 and dismisses it.
        runningTasks.remove(apiTask);
        if (runningTasks.size() == 0) {
            dismissProgressDialog();
        }
    }

    /**
     * API異常
     *
     * @param apiTask APIタスク
     */
    public void onApiError(ApiTask apiTask) {
        // Any task error closes the progress dialog and shows the network-error dialog that
        // returns to the splash screen.
        dismissProgressDialog();
        showErrorDialog();
    }

    public final void showErrorDialog(String msg) {
        showErrorDialog(msg, true);
    }

    /**
     * With isGoSplash the dialog can't be cancelled, and OK opens the SPLASH function and moves
     * the whole task to the background. Without it the dialog is cancelable and OK only closes it.
     */
    public final void showErrorDialog(String msg, boolean isGoSplash) {
        if (isGoSplash) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoFunction(Function.SPLASH);
                            moveTaskToBack(true);
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    public final void showErrorDialog() {
        showErrorDialog(true);
    }

    /**
     * Same two behaviours as the message overload, but always with the network_error string.
     */
    public final void showErrorDialog(boolean isGoSplash) {
        if (isGoSplash) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.network_error))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoFunction(Function.SPLASH);
                            moveTaskToBack(true);
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.network_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Clears tracked tasks as well as renewing the key, because tasks of the previous key could
     * otherwise keep the count above zero.
     */
    public final void changeKey() {
        runningTasks.clear();
        // Calendar's hash depends on the current time, so each call normally yields a value
        // different from earlier keys.
        key = Calendar.getInstance().hashCode();
    }

    public final void clearRunningTasks() {
        runningTasks.clear();
    }

    public final boolean isNetworkConnected() {
        return getMisepuriApplication().isNetworkConnected();
    }

    /**
     * キー取得
     *
     * @return key
     */
    @Override
    public final int getKey() {
        return key;
    }

    /**
     * ExecutorService取得
     *
     * @param name ExecutorService名
     * @return ExecutorService
     */
    @Override
    public final ExecutorService getExecutorService(String name) {
        // Tasks asking for the same name share one single-thread executor, so they run one at a
        // time in submission order, while different names run in parallel.
        if (executorServices.containsKey(name)) {
            return executorServices.get(name);
        } else {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorServices.put(name, executorService);
            return executorService;
        }
    }

    @Override
    public Bundle getBundle(String key) {
        // The first request for a key creates an empty Bundle, and later requests return that same
        // instance, so its values persist for this activity instance.
        if (bundles.containsKey(key)) {
            return bundles.get(key);
        } else {
            Bundle bundle = new Bundle();
            bundles.put(key, bundle);
            return bundle;
        }
    }

    public final BaseActivity getBaseActivity() {
        return this;
    }

    /**
     * Returns the login state and, when not logged in, also navigates to the LOGIN function.
     */
    public final boolean checkLogin() {
        boolean result = isLogin();
        if (!result) {
            gotoFunction(Function.LOGIN);
        }
        return result;
    }

    public final boolean isLogin() {
        return getMisepuriApplication().isLogin();
    }

    public final int getRunningTaskSize() {
        return runningTasks.size();
    }

    public final void setCurrentFragment(OnMainFragment f) {
        currentFragment = f;
    }

    public final void setFragmentAnim(FragmentAnim fragmentAnim) {
        this.fragmentAnim = fragmentAnim;
    }

    public final FragmentAnim getFragmentAnim() {
        return fragmentAnim;
    }
}
