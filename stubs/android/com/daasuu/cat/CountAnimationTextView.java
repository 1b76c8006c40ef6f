/*
 * Stand-in for com.daasuu.cat.CountAnimationTextView (CountAnimationTextView library), which no
 * registry serves: a TextView that counts from one number to another with a ValueAnimator and ends
 * showing the second. Only the members the app calls.
 */
package com.daasuu.cat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Counts the text from one integer to another with one reused ValueAnimator: each update writes
 * the animated value as text, and the listener, if set, gets the animator's current value at start
 * and end.
 */
public class CountAnimationTextView extends AppCompatTextView {

    public interface CountAnimationListener {
        void onAnimationStart(Object animatedValue);

        void onAnimationEnd(Object animatedValue);
    }

    private final ValueAnimator mAnimator = new ValueAnimator();
    private CountAnimationListener mListener;

    public CountAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimator.addUpdateListener(animation -> setText(String.valueOf(animation.getAnimatedValue())));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mListener != null) {
                    mListener.onAnimationStart(mAnimator.getAnimatedValue());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.onAnimationEnd(mAnimator.getAnimatedValue());
                }
            }
        });
    }

    public CountAnimationTextView setAnimationDuration(long duration) {
        mAnimator.setDuration(duration);
        return this;
    }

    public void countAnimation(int fromValue, int toValue) {
        mAnimator.setIntValues(fromValue, toValue);
        mAnimator.start();
    }

    public CountAnimationTextView setCountAnimationListener(CountAnimationListener listener) {
        mListener = listener;
        return this;
    }
}
