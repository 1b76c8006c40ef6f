package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.co.melsalor.salonapps.R;

/**
 * Common part of the list adapters: one row layout per item, bound by the subclass.
 * Most rows use R.layout.row_list_item (image, title, text) through bindRow.
 */
abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    private final List<T> mList;
    private final int mLayout;

    BaseListAdapter(Context context, List<T> list, int layout) {
        mContext = context;
        mList = list;
        mLayout = layout;
    }

    BaseListAdapter(Context context, List<T> list) {
        this(context, list, R.layout.row_list_item);
    }

    @Override
    public int getCount() {
        // CouponSnsFragment passes null after a failed load: the list is then empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        bind(view, getItem(position));
        return view;
    }

    /** Fills the row's views with the item. */
    protected abstract void bind(View view, T item);

    protected static void setText(View view, int id, CharSequence text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * Binds a row_list_item row. The image is hidden when path is null or empty (otherwise loaded
     * from host + path), the text when it is null.
     */
    protected void bindRow(View view, String host, String path, String title, String text) {
        ImageView image = view.findViewById(R.id.image);
        boolean hasImage = path != null && !path.isEmpty();
        image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        // Loading null cancels a request still pending for a recycled row.
        Picasso.with(mContext).load(hasImage ? host + path.trim() : null).into(image);
        setText(view, R.id.title, title);
        TextView textView = view.findViewById(R.id.text);
        textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
        textView.setText(text);
    }
}
