/*
 * Uses the shared row for the title only: the null path hides the image, so the null host is never
 * used, and the null text hides the second line.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.Reservation;

/**
 * Shops that take reservations: one row with the shop name each.
 */
public class ReservationListAdapter extends BaseListAdapter<Reservation> {

    public ReservationListAdapter(Context context, List<Reservation> reservationList) {
        super(context, reservationList);
    }

    @Override
    protected void bind(View view, Reservation reservation) {
        bindRow(view, null, null, reservation.getShop_name(), null);
    }
}
