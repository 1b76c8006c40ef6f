/*
 * Shows one hair style at a time in a child container and lets the user step through a list of
 * hair ids, with a three-button category selector above it. The arguments bundle carries the id
 * list, the starting position and two origin flags. onCreateView reads them, dims the button for
 * the host activity's current catalog type and shows the item at the position. The child item
 * calls moveToLeft or moveToRight, which clamp the position, write it back into the arguments and
 * swap in a new child. A category tap stores the chosen type on the activity, then either pushes a
 * category screen or pops the back stack and removes this fragment.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;

/**
 * ヘアスタイル詳細のFragment
 *
 */
public class HairCatalogDetailFragment extends BaseFragment {

    /**
     * Ids that can be browsed, indexed by position; the list must be non-empty and position within
     * range, because get(position) is called without a check.
     */
    private List<Integer> hairIdList;

    //ListViewで表示されたときのポジション
    private int position;

    /**
     * True when opened from staff detail: the catalog type is reset to 0 on view creation, and a
     * category tap pushes a new screen instead of popping.
     */
    private boolean fromStaff;

    //ホームの最新のスタイルからの遷移かどうか
    private boolean fromNewStyle;

    /**
     * Captured in onCreate and cast to FunctionActivity everywhere, so the host must be that
     * activity.
     */
    private Activity mActivity;

    //カテゴリセレクター
    private ImageView ladiesButton, mensButton, favoriteButton;

    /**
     * The new-style flag is stored under "from_catalog_top" and read back under the same key in
     * onCreateView.
     */
    public static HairCatalogDetailFragment newInstance(ArrayList<Integer> hairIdList, int position, boolean fromStaff, boolean fromNewStyle) {

        HairCatalogDetailFragment fragment = new HairCatalogDetailFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList("hair_id_list", hairIdList);
        args.putInt("position", position);
        args.putBoolean("from_staff", fromStaff);
        args.putBoolean("from_catalog_top", fromNewStyle);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hair_catalog_detail, container, false);

        // Arguments are re-read on each view creation; moveToLeft and moveToRight write the
        // position back, so a recreated view resumes on the last shown item.
        hairIdList = getArguments().getIntegerArrayList("hair_id_list");
        position = getArguments().getInt("position");
        fromStaff = getArguments().getBoolean("from_staff");

        //Topからスタッフ紹介の遷移の場合もあるので、Topから遷移しているかを確認する
        fromNewStyle = getArguments().getBoolean("from_catalog_top");

        //初期カテゴリを指定
        if (fromStaff) {
            ((FunctionActivity) mActivity).setHairCatalogType(0);
        }

        // Read after the possible reset, so a view opened from staff gets type 0 and none of the
        // three buttons is dimmed.
        int hairCatalogType = ((FunctionActivity) mActivity).getHairCatalogType();

        ladiesButton = view.findViewById(R.id.ladiesButton);
        mensButton = view.findViewById(R.id.mensButton);
        favoriteButton = view.findViewById(R.id.favoriteButton);

        ladiesButton.setOnClickListener(categorySelectListener);
        mensButton.setOnClickListener(categorySelectListener);
        favoriteButton.setOnClickListener(categorySelectListener);

        // All three are reset to light and enabled first, so only the current category ends up
        // dark and disabled and cannot be tapped again.
        ladiesButton.setImageResource(R.drawable.btn_ladies_light);
        ladiesButton.setEnabled(true);

        mensButton.setImageResource(R.drawable.btn_mens_light);
        mensButton.setEnabled(true);

        favoriteButton.setImageResource(R.drawable.btn_favorit_white);
        favoriteButton.setEnabled(true);

        //1: レディース, 2: メンズ, 3: フェイバリット
        if (hairCatalogType == 1) {
            ladiesButton.setImageResource(R.drawable.btn_ladies_dark);
            ladiesButton.setEnabled(false);

        } else if (hairCatalogType == 2) {
            mensButton.setImageResource(R.drawable.btn_mens_dark);
            mensButton.setEnabled(false);

        }else if (hairCatalogType == 3){
            favoriteButton.setImageResource(R.drawable.btn_favorit_dark);
            favoriteButton.setEnabled(false);
        }

        // Passing the list size lets the item hide its arrows at either end; isNext false picks
        // the left-to-right slide.
        replaceFragment(HairCatalogDetailItemFragment.newInstance(hairIdList.get(position), position, hairIdList.size()), false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FunctionActivity)getActivity()).resetBarPosition();
        ((FunctionActivity)getActivity()).setToolBarTitle(R.string.fragment_hair_catalog_title);
    }

    /**
     * カテゴリ選択時のリスナー
     */
    private View.OnClickListener categorySelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Maps the tapped button to the same 1/2/3 codes used in onCreateView; any other id
            // leaves 0.
            int id = v.getId();

            int category = 0;

            if (id == R.id.ladiesButton) {
                //レディース
                category = 1;

            } else if (id == R.id.mensButton) {
                //メンズ
                category = 2;

            } else if (id == R.id.favoriteButton) {
                //フェイバリット
                category = 3;

            }

            // The type is saved on the activity before navigating: from staff detail a new
            // HairCatalogCategoryFragment is pushed; otherwise one back-stack entry is popped when
            // fromNewStyle is true or two when it is false, and this fragment is removed.
            Crashlytics.log("HairCatalogDetailFragment : categorySelect " + category);

            ((FunctionActivity) mActivity).setHairCatalogType(category);

            //スタッフ詳細からの遷移の場合
            if (fromStaff) {
                ((FunctionActivity) mActivity).addFragment(new HairCatalogCategoryFragment());
            
            } else{
                //TopからのSubmenuからの遷移の場合、最初のSubmenuのFragmentを削除する
                if (!fromNewStyle) {
                    ((FunctionActivity) mActivity).popBackStack();
                }
                //Top,またはSubMenuから来ているので、それを一つ削除して、次のFragmentに切り替わるようにする
                ((FunctionActivity) mActivity).popBackStack();
                ((FunctionActivity) mActivity).removeFragment(HairCatalogDetailFragment.this);

            }

        }
    };

    /**
     * Uses the child fragment manager without a back-stack entry, so stepping between items never
     * adds to back navigation; isNext true enters from the right and exits left, false mirrors
     * that.
     */
    public void replaceFragment(Fragment fragment, boolean isNext) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        if (isNext) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }

        fragmentTransaction.replace(R.id.content, fragment);

        //アニメーションをさせるとき、NonTransitionにしないと、後ろのFragmentが見えないようにする
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        // Commits even after the host's state has been saved, accepting that the swap may be lost
        // on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * At position 0 nothing changes and the same item is reloaded; from 3 it moves to 2 and slides
     * in from the left.
     */
    public void moveToLeft() {
        if (position > 0) {
            position--;
        }
        getArguments().putInt("position", position);

        replaceFragment(HairCatalogDetailItemFragment.newInstance(hairIdList.get(position), position, hairIdList.size()), false);
    }

    /**
     * Clamped at size - 1: with 5 ids, position 4 stays 4 and item 4 is shown again with the
     * right-to-left slide.
     */
    public void moveToRight() {
        if (position < hairIdList.size() - 1) {
            position++;
        }
        getArguments().putInt("position", position);

        replaceFragment(HairCatalogDetailItemFragment.newInstance(hairIdList.get(position), position, hairIdList.size()), true);
    }
}
