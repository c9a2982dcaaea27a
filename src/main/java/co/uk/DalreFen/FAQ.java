package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.dalrefen.util.Constants;
import com.cynoro.dalrefen.util.PostData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

	public void performBack() {
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Home(), "home").commit();
	}

	private class GetContent extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		int status, status_flag;
		String reply, message, text;

		@Override
		public void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("Please wait....");
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			boolean isConnected = false;
			try {
				isConnected = activeNetwork.isConnectedOrConnecting();
			} catch (NullPointerException e) {
				status_flag = 1;
			}

			if (isConnected) {
				Map<String, String> requestParams = new HashMap<String, String>();
				JSONObject jo = new JSONObject();
				try {
					requestParams.put("requestParam", jo.toString());
					reply = new PostData().post(contentUrl(), requestParams);
					JSONObject js = new JSONObject(reply);
					status = js.getInt("status");
					message = js.getString("message");
					if (status == 1) {
						text = js.getJSONObject("response").getString("content");
						status_flag = 2;
					} else {
						status_flag = 5;
					}
				} catch (IOException e) {
					status_flag = 3;
					e.printStackTrace();
				} catch (JSONException e) {
					status_flag = 4;
					e.printStackTrace();
				} catch (NullPointerException e) {
					status_flag = 6;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			pd.dismiss();
			if (status_flag == 2) {
				content.setText(text);
			} else if (status_flag == 1) {
				showAlert("Internet connection not available !");
			} else if (status_flag == 3) {
				showAlert("Connection error. Please try later.");
			} else if (status_flag == 4) {
				showAlert("Server error. Please try later.");
			} else if (status_flag == 5) {
				showAlert(message);
			} else if (status_flag == 6) {
				showAlert("No data received. Please try later.");
			}
		}
	}

	private void showAlert(String text) {
		new AlertDialog.Builder(getActivity()).setMessage(text)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				}).show();
	}

}
