/*
 * Fills the shared row for each staff member: the title joins name1 and name2 with one space, the
 * image path goes after a fixed host, and the post is the text, whose line is hidden when null.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.ShopStaff;

/**
 * Staff of one shop: image, full name and post.
 */
public class ListStaffAdapter extends BaseListAdapter<ShopStaff.Staff> {

    public ListStaffAdapter(Context context, List<ShopStaff.Staff> staffList) {
        super(context, staffList);
    }

    @Override
    protected void bind(View view, ShopStaff.Staff staff) {
        bindRow(view, "https://salon.example/", staff.getImage(),
                staff.getName1() + " " + staff.getName2(), staff.getPost());
    }
}
