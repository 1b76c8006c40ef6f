/*
 * Base for screens hosted by MainActivity or FunctionActivity that runs a fixed resume sequence
 * before handing control to the subclass. The final onResume registers the fragment as the host's
 * current one and clears its running tasks. It then calls onResumeBefore at once, or starts a 400
 * ms WaitTask instead when the screen has a Function and the host's animation mode is not NONE.
 * onResumeBefore sets up the MainActivity title bar and tabs, resets the animation mode to NONE
 * and then calls the abstract onResume(WaitTask). The Function set through setFunction drives the
 * title, the tab state and the slide animations.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.common.Common;
import jp.co.melsalor.salonapps.enums.FragmentAnim;
import jp.co.melsalor.salonapps.enums.Function;
import jp.co.melsalor.salonapps.task.ApiTask;
import jp.co.melsalor.salonapps.task.WaitTask;

public abstract class OnMainFragment extends BaseFragment {
    private String title = "";
    /**
     * Optional screen descriptor; null means no title, no tab handling and no custom animation.
     */
    private Function function = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any other host type gets an error dialog and onCreate stops here, leaving title empty.
        if (!(getActivity() instanceof MainActivity) && !(getActivity() instanceof FunctionActivity)) {
            showErrorDialog();
            return;
        }

        // The title is resolved only here, so setFunction must be called before onCreate for the
        // bar to show it.
        if (function != null) {
            title = function.getTitle(getContext(), getArguments());
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Screens without a Function use the default animation. FORWARD slides in from the right
        // and out to the left, BACK does the reverse, and NONE loads the no-op animation.
        if (getFunction() == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        switch (getBaseActivity().getFragmentAnim()) {
            case FORWARD:
                if (enter) {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                } else {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
                }
            case BACK:
                if (enter) {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
                } else {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                }
            case NONE:
                return AnimationUtils.loadAnimation(getActivity(), R.anim.non_animation);
            default:
                return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (getMainActivity() != null) {
            getMainActivity().setCurrentFragment(this);
            getMainActivity().changeKey();
            getMainActivity().clearRunningTasks();
            if (getFunction() != null) {
                // With an animation running, this method does not resume the subclass; it starts
                // the 400 ms WaitTask and does not call onResumeBefore itself.
                switch (getMainActivity().getFragmentAnim()) {
                    case NONE:
                        // アニメーションなしの場合
                        onResumeBefore(null);
                        break;
                    default:
                        // アニメーションありの場合
                        new WaitTask(getMainActivity(), 400L).startTask();
                }
            } else {
                onResumeBefore(null);
            }
        } else if (getFunctionActivity() != null){
            getFunctionActivity().setCurrentFragment(this);
            getFunctionActivity().changeKey();
            getFunctionActivity().clearRunningTasks();
            if (getFunction() != null) {
                switch (getFunctionActivity().getFragmentAnim()) {
                    case NONE:
                        // アニメーションなしの場合
                        onResumeBefore(null);
                        break;
                    default:
                        // アニメーションありの場合
                        new WaitTask(getFunctionActivity(), 400L).startTask();
                }
            } else {
                onResumeBefore(null);
            }
        } else {
            // With no recognised host, registration is skipped and the screen resumes directly.
            onResumeBefore(null);
        }
    }

    public final void onResumeBefore(WaitTask prev) {
        if (getMainActivity() != null) {
            MainActivity main = getMainActivity();
            Function function = getFunction();
            if (function != null) {
                // A negative tab index means the function is not on the tab bar, so the title text
                // is shown and both the mypage and side menu buttons are hidden.
                int tabIndex = Common.getTabIndex(function.getCode());
                if (Function.HOME.equals(function)) {
                    // ホームを表示している場合ロゴ表示
                    main.setEnableTitleLogo();
                    main.setEnableMypageButton(isLogin());
                    main.setEnableSidemenuButton(true);
                } else if (tabIndex < 0) {
                    // ホーム表示ではないが、タブに設定されていない場合
                    main.setEnableTitleText(title);
                    main.setEnableMypageButton(false);
                    main.setEnableSidemenuButton(false);
                } else {
                    main.setEnableTitleText(title);
                    main.setEnableMypageButton(isLogin());
                    main.setEnableSidemenuButton(true);
                }
            }
            main.resetScroll();
            if (function != null) {
                main.setTabEnable(function.getTabEnable());
            }

            // フラグメントアニメーションなしにする
            main.setFragmentAnim(FragmentAnim.NONE);

            onResume(prev);
            // The progress dialog is dismissed only if the subclass's onResume left no running
            // tasks.
            if (getMainActivity().getRunningTaskSize() == 0) {
                getMainActivity().dismissProgressDialog();
            }
        } else {
            // FunctionActivity and any other host skip the bar setup and go straight to the
            // subclass.
            onResume(prev);
        }
    }

    public abstract void onResume(WaitTask prevTask);

    public abstract void onApiResult(ApiTask task);

    public final Function getFunction() {
        return function;
    }

    public final void setFunction(Function function) {
        this.function = function;
    }

    /**
     * Returns null unless the host is a MainActivity; onResume and onResumeBefore branch on this,
     * as they do on getFunctionActivity.
     */
    public final MainActivity getMainActivity() {
        BaseActivity base = getBaseActivity();
        if (base instanceof MainActivity) {
            return (MainActivity) base;
        } else {
            return null;
        }
    }

    public final FunctionActivity getFunctionActivity(){
        BaseActivity base = getBaseActivity();
        if(base instanceof FunctionActivity){
            return (FunctionActivity) base;
        }else{
            return null;
        }
    }
}
