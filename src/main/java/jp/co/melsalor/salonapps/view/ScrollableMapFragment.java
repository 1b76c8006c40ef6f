/*
 * Wraps the map's view in a FrameLayout that controls the enclosing NestedScrollView during a
 * gesture. The scroll view must first be registered through setParentScrollView. Until it is,
 * touches pass through unchanged and the scroll view can take vertical drags away from the map.
 */
package jp.co.melsalor.salonapps.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment inside a NestedScrollView: while a finger is on the map the scroll view does not
 * take the gesture, so the map can be panned.
 */
public class ScrollableMapFragment extends SupportMapFragment {

    /**
     * Null until setParentScrollView is called; it can also be set after onCreateView, because
     * dispatchTouchEvent reads it on each event.
     */
    private NestedScrollView mParentScrollView;

    public void setParentScrollView(NestedScrollView scrollView) {
        mParentScrollView = scrollView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (mParentScrollView != null) {
                    int action = ev.getActionMasked();
                    // DOWN and MOVE set disallow to true, while UP and CANCEL set it back to
                    // false, so the next gesture outside the map can scroll the page again.
                    mParentScrollView.requestDisallowInterceptTouchEvent(
                            action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        // The map's own view is created with the wrapper as container and then added to it, so
        // every touch passes through dispatchTouchEvent first.
        wrapper.addView(super.onCreateView(inflater, wrapper, savedInstanceState));
        return wrapper;
    }
}
