/*
 * Supplies shop names to a spinner, one row per string in the given list and in list order. The
 * closed spinner shows the selected name in a compact row with a cached holder. The open drop-down
 * uses a separate row layout with a divider under every entry except the last.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.melsalor.salonapps.R;

public class ShopSpinnerAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> shopNameList;

    public ShopSpinnerAdapter(Context context, List<String> shopNameList) {

        mContext = context;
        this.shopNameList = shopNameList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return shopNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return shopNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        ViewHolder holder;
        if (convertView == null) {

            view = mInflater.inflate(R.layout.row_menu_salon_top_shop_spinner, null);
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.shopName);
            view.setTag(holder);
        } else {

            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        holder.name.setText(shopNameList.get(position));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        // Drop-down rows keep no holder, so every call looks up the name view and the divider view
        // again.
        if (convertView == null) {

            view = mInflater.inflate(R.layout.row_menu_salon_top_shop_spinner_drop_down, null);
        } else {

            view = convertView;
        }

        TextView name = view.findViewById(R.id.shopName);
        name.setText(shopNameList.get(position));

        // With three shops, the divider shows under positions 0 and 1 and is hidden under position
        // 2.
        if (position < shopNameList.size() - 1) {

            view.findViewById(R.id.spinnerDivider).setVisibility(View.VISIBLE);
        } else {

            view.findViewById(R.id.spinnerDivider).setVisibility(View.GONE);
        }

        return view;
    }

    private class ViewHolder {
        TextView name;
    }
}
