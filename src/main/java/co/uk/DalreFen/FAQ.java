/*
 * Builds the content page, puts title() in its heading and starts a GetContent request at
 * contentUrl(). The reply text fills tv_content, and back returns to Home in ll_container.
 */
package co.uk.DalreFen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.dalrefen.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FAQ text from the server, opened from the menu. Terms and Privacy show their texts the
 * same way.
 */
public class FAQ extends Fragment implements View.OnClickListener {

	TextView content;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_page, container, false);

		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);

		((TextView) view.findViewById(R.id.tv_title)).setText(title());
		// content is assigned before the request starts, so onSuccess finds the view set.
		content = (TextView) view.findViewById(R.id.tv_content);

		new GetContent().execute("");

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;
		default:
			break;
		}
	}

	String title() {
		return "FAQ";
	}

	String contentUrl() {
		return Constants.FAQ;
	}

	/**
	 * Back always puts a new Home in ll_container, whatever screen opened this page.
	 */
	public void performBack() {
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Home(), "home").commit();
	}

	private class GetContent extends ServerTask {
		String text;

		GetContent() {
			super(getActivity(), contentUrl(), "Please wait....");
		}

		@Override
		void readReply(JSONObject reply) throws JSONException {
			// The reply must hold response.content; a missing key throws JSONException out of
			// readReply.
			text = reply.getJSONObject("response").getString("content");
		}

		@Override
		void onSuccess() {
			content.setText(text);
		}
	}

}
