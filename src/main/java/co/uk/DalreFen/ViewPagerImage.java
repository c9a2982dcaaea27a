/*
 * Shows the images in AppData.viewPagerImage as swipeable, zoomable pages, each with its caption
 * underneath. The adapter reads that list directly for both the page count and each page's
 * content, loading every image through the shared ImageLoader, which onCreateView initializes if
 * nothing else has. A page-change listener shows or hides the next and previous arrows by
 * position, and the done button removes this fragment through its "view_pager_image" tag.
 */
package co.uk.DalreFen;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynoro.dalrefen.util.AppData;
import com.cynoro.dalrefen.util.StaticContents;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class ViewPagerImage extends Fragment {

    private ViewPager viewPager;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager_image, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vpi_view_pager);
        viewPager.setAdapter(new ViewPagerAdapter());

        displayImageOptions = StaticContents.ImageDisplayOption(getActivity());
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(StaticContents.ImageLoaderConfig(getActivity()).build());
        }

        final ImageView next = (ImageView) view.findViewById(R.id.vpi_next);
        final ImageView prev = (ImageView) view.findViewById(R.id.vpi_prev);

        // Initial arrows: a single image hides both, and more than one shows only next, since the
        // first page starts selected; an empty list leaves the layout's own visibility.
        if (AppData.viewPagerImage.size() == 1) {
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
        }
        if (AppData.viewPagerImage.size() > 1) {
            next.setVisibility(View.VISIBLE);
            prev.setVisibility(View.GONE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The three checks run in order and later ones override earlier ones; with 3
                // images, page 1 leaves both arrows visible, page 2 hides next, and page 0 hides
                // prev.
                if (position > 0) {
                    next.setVisibility(View.VISIBLE);
                    prev.setVisibility(View.VISIBLE);
                }
                if (position == AppData.viewPagerImage.size() - 1) {
                    next.setVisibility(View.GONE);
                    prev.setVisibility(View.VISIBLE);
                }
                if (viewPager.getCurrentItem() == 0) {
                    prev.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        ImageView done = (ImageView) view.findViewById(R.id.vpi_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works only if the fragment was added with the tag "view_pager_image"; the lookup
                // relies on that tag.
                Fragment vpi_fragment = getActivity().getFragmentManager().findFragmentByTag("view_pager_image");
                getActivity().getFragmentManager().beginTransaction().remove(vpi_fragment).commit();
            }
        });
        return view;
    }

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count follows the shared list, so pages match whatever it holds when the pager
            // asks.
            return AppData.viewPagerImage.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the view serves as its own key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the container below, as the pager
            // expects.
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_pager_custom_view, null);
            PhotoView imageView = (PhotoView) view.findViewById(R.id.view_pager_custom_image);
            TextView textView = (TextView) view.findViewById(R.id.view_pager_custom_text);
            // The full image URL is a fixed server path followed by the item's image_url.
            imageLoader.displayImage("https://upload-host.example/app/uploads/post/post_image/"
                            + AppData.viewPagerImage.get(position).image_url,
                    imageView, displayImageOptions);
            textView.setText(AppData.viewPagerImage.get(position).image_caption);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of view_pager_custom_view to be a RelativeLayout; any
            // other root type throws ClassCastException.
            container.removeView((RelativeLayout) object);
        }
    }
}
