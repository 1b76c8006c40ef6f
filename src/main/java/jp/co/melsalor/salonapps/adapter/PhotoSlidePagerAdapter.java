package jp.co.melsalor.salonapps.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.co.melsalor.salonapps.model.Image_Top;

/**
 * Endless slide show of the home screen's top images: page i shows image i % size.
 */
public class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter {

    private static final int LOOP_COUNT = 1000;

    private List<Image_Top> images;

    public PhotoSlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** Must be called before the adapter is set on a pager. */
    public void initItem(List<Image_Top> images) {
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        return PhotoSlideFragment.newInstance("https://salon.example/" + images.get(position % images.size()).getImage());
    }

    @Override
    public int getCount() {
        return images.isEmpty() ? 0 : LOOP_COUNT;
    }

    /** One page: the image at the given URL, filling the pager. */
    public static class PhotoSlideFragment extends Fragment {

        static PhotoSlideFragment newInstance(String url) {
            PhotoSlideFragment fragment = new PhotoSlideFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getActivity()).load(getArguments().getString("url")).into(imageView);
            return imageView;
        }
    }
}
