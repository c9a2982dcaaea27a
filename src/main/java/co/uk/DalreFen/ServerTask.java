package co.uk.DalreFen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.cynoro.dalrefen.util.PostData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server call of the screens written with the menu: a progress dialog, the network check,
 * the request posted as `requestParam`, then onSuccess on status 1, or the usual alert.
 */
abstract class ServerTask extends AsyncTask<String, Void, Void> {
	final Activity activity;
	private final String url, progress;
	private final String[] request;
	private ProgressDialog pd;
	// status_flag codes: 1 no network, 2 success, 3 connection error, 4 server error, 5 another
	// status, 6 no data.
	private int status, status_flag;
	String message;

	/** request: the keys and values of the `requestParam` JSON, in pairs. */
	ServerTask(Activity activity, String url, String progress, String... request) {
		this.activity = activity;
		this.url = url;
		this.request = request;
		this.progress = progress;
	}

	/** Reads the success reply, in the background. */
	void readReply(JSONObject reply) throws JSONException {
	}

	/** On the main thread, after a reply with status 1. */
	abstract void onSuccess();

	/** On the main thread, after a reply with another status: its message. */
	void onRefused() {
		showAlert(message);
	}

	@Override
	public void onPreExecute() {
		pd = new ProgressDialog(activity);
		pd.setMessage(progress);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}

	@Override
	protected Void doInBackground(String... params) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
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
				for (int i = 0; i < request.length; i += 2) {
					jo.put(request[i], request[i + 1]);
				}
				requestParams.put("requestParam", jo.toString());
				JSONObject js = new JSONObject(new PostData().post(url, requestParams));
				status = js.getInt("status");
				message = js.getString("message");
				if (status == 1) {
					readReply(js);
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
			onSuccess();
		} else if (status_flag == 1) {
			showAlert("Internet connection not available !");
		} else if (status_flag == 3) {
			showAlert("Connection error. Please try later.");
		} else if (status_flag == 4) {
			showAlert("Server error. Please try later.");
		} else if (status_flag == 5) {
			onRefused();
		} else if (status_flag == 6) {
			showAlert("No data received. Please try later.");
		}
	}

	void showAlert(String text) {
		new AlertDialog.Builder(activity).setMessage(text)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				}).show();
	}
}
