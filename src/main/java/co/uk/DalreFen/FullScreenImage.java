package co.uk.DalreFen;

import android.app.Activity;
import android.os.Bundle;

import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows the picture at the extra "image_url", zoomable. "dummy" and "no_img" (no picture) cannot be
 * loaded, so the placeholder stays.
 */
public class FullScreenImage extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_image);

        PhotoView image = (PhotoView) findViewById(R.id.iv_full_image);
        Picasso.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .placeholder(R.drawable.user)
                .into(image);
    }
}
