package co.uk.DalreFen;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows the picture picked in Chat_Listings with a caption field. The picture stays in {@link #b},
 * where Chat_Listings' SendChat reads it, and the caption goes back through
 * Chat_Listings.sendImageCaption.
 */
public class AddImageCaption extends Fragment implements View.OnClickListener {

	public static Bitmap b;
	EditText caption;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_image_caption, container, false);

		ImageView image = (ImageView) rootView.findViewById(R.id.iv_caption_image);
		caption = (EditText) rootView.findViewById(R.id.ed_caption);
		TextView send = (TextView) rootView.findViewById(R.id.tv_caption_send);
		send.setOnClickListener(this);
		TextView cancel = (TextView) rootView.findViewById(R.id.tv_caption_cancel);
		cancel.setOnClickListener(this);

		Uri uri = Uri.parse(getArguments().getString("uri"));
		// type 1: the camera wrote the picture to a file; type 3: a picture chosen from the library
		if (getArguments().getInt("type") == 1) {
			b = BitmapFactory.decodeFile(uri.getPath());
		} else {
			try {
				b = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		image.setImageBitmap(b);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_caption_send:
			Chat_Listings cl = (Chat_Listings) getActivity().getFragmentManager().findFragmentByTag("chat_listings");
			if (cl != null) {
				cl.sendImageCaption(caption.getText().toString());
			}
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			break;
		case R.id.tv_caption_cancel:
			b = null;
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			break;
		}
	}
}
