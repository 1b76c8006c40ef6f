/*
 * Shows one category's menu. newInstance stores the Category as a parcelable argument, and
 * onCreateView reads it back to fill the headings and adds one row per menu item, in list order.
 * The fragment must be created through newInstance, since onCreateView expects that argument.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.model.Category;
import jp.co.melsalor.salonapps.model.Menus;

/**
 * メニュータブで選んだカテゴリのメニュー (名前、料金、内容)。
 */
public class CategoryMenuFragment extends BaseFragment {

    public static CategoryMenuFragment newInstance(Category category) {
        CategoryMenuFragment fragment = new CategoryMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_menu, container, false);
        // Arguments survive fragment recreation, so the category is still here after the system
        // rebuilds the screen.
        Category category = getArguments().getParcelable("category");
        ((TextView) view.findViewById(R.id.categoryTitle)).setText(category.getTitle());
        ((TextView) view.findViewById(R.id.categorySubTitle)).setText(category.getSubTitle());
        LinearLayout menuList = view.findViewById(R.id.menuList);
        for (Menus menu : category.getMenusItem()) {
            View row = inflater.inflate(R.layout.row_list_item, menuList, false);
            // The shared row layout has an image slot that menu rows don't use.
            row.findViewById(R.id.image).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.title)).setText(menu.getTitle() + "　" + menu.getPrice());
            TextView content = row.findViewById(R.id.text);
            // Lifts any line limit the row layout sets, so the whole description shows.
            content.setMaxLines(Integer.MAX_VALUE);
            content.setText(menu.getContent());
            menuList.addView(row);
        }
        return view;
    }
}
