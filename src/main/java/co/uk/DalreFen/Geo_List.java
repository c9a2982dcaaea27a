/*
 * Shows the user's groups from the local SQLite table `my_group_table` in a list, and marks each
 * group the friend passed in the arguments already belongs to. Creating, deleting and adding the
 * friend to a group each go first to the server through an AsyncTask, then to the local tables,
 * and then to the in-memory list. `onCreateView` must run first, because the tasks share its `db`
 * handle, its `al_groups` list and its adapter `ad`. They change the list and then call
 * `notifyDataSetChanged` so the ListView redraws.
 */
package co.uk.DalreFen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.SignInProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back and done icons only; list rows get their own listeners
 * inside the adapter.
 */
public class Geo_List extends Fragment implements OnClickListener {

	private ListView mListView;
	/**
	 * Backing list for the adapter; the tasks insert at index 0 or remove by position here, so the
	 * ListView only reflects a change after `ad.notifyDataSetChanged()`.
	 */
	ArrayList<MemberData> al_groups;
	ArrayAdapter<MemberData> ad;
	SharedPreferences my_pref;
	TextView no_data;
	EditText name, location;
	/**
	 * True while the list is shown and false while the empty-state text is shown; kept in step
	 * with every visibility switch below.
	 */
	Boolean check_show;
	DbHelper dbHelper;
	/**
	 * Opened once in onCreateView; AddGroup inserts and DeleteGroup deletes through this same
	 * handle from their background threads.
	 */
	SQLiteDatabase db;
	SharedPreferences.Editor edit;
	/**
	 * Cursor over every group row, filled once while the view is built.
	 */
	Cursor c;
	MemberData md;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setupUI runs on the whole inflated tree, so touching any view except an EditText hides
		// the soft keyboard.
		final View view = inflater.inflate(R.layout.geo_list, container, false);
		setupUI(view);

		// The "user_id" stored in these preferences is sent as UserID when creating a group and
		// stored as creator_id when adding a member.
		my_pref = getActivity().getSharedPreferences("app_data",
				Context.MODE_PRIVATE);
		mListView = (ListView) view.findViewById(R.id.lv_geo_list);
		AdView mAdView = (AdView) view.findViewById(R.id.adView);
		// The ad request registers two test devices whose ids come from string resources.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getResources().getString(R.string.TestDeviceId1))
				.addTestDevice(getResources().getString(R.string.TestDeviceId2))
				.build();

		mAdView.loadAd(adRequest);
		al_groups = new ArrayList<MemberData>();
		no_data = (TextView) view.findViewById(R.id.tv_no_data);

		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);

		name = (EditText) view.findViewById(R.id.ed_name);
		location = (EditText) view.findViewById(R.id.ed_place);

		ImageView done = (ImageView) view.findViewById(R.id.iv_done);
		done.setOnClickListener(this);

		// AddMemberToGroup opens its own helper with this same file name and version, so both
		// reach the same tables.
		dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);

		db = dbHelper.getReadableDatabase();

		// No selection or ordering is given, so every group comes back in table order; the reads
		// below use this projection, where 1 is group_id, 2 is group_name and 3 is group_location.
		c = db.query("my_group_table", new String[] { "sequence", "group_id",
				"group_name", "group_location" }, null, null, null, null, null);

		while (c.moveToNext()) {

			md = new MemberData();

			md.group_id = c.getString(1);
			md.group_name = c.getString(2);
			md.group_location = c.getString(3);

			// Runs one lookup per group to see whether the friend from the arguments is already
			// paired with it, so 3 groups cost 1 + 3 = 4 queries; any matching row sets is_added.
			Cursor membership = db.query(
					"friend_group_table",
					new String[] { "friend_id" },
					"group_id = ? AND friend_id = ?",
					new String[] { String.valueOf(md.group_id),
							String.valueOf(getArguments().getString("friend_id")) },
					null, null, null);

			if (membership.getCount() > 0) {
				md.is_added = true;

			}
			// Closed on each pass so that one cursor per group is not left open.
			membership.close();

			al_groups.add(md);

		}
		c.close();

		// With no rows the empty-state text replaces the list; the tasks below repeat this switch
		// whenever the count changes.
		if (al_groups.size() == 0) {
			mListView.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
			check_show = false;
		} else {
			mListView.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
			check_show = true;
		}
		// The adapter wraps this same list instance, which lets the tasks change al_groups
		// directly and then only call notifyDataSetChanged.
		implementListView(al_groups);
		return view;
	}

	private void implementListView(ArrayList<MemberData> al) {
		ad = new MyAdapter(getActivity(), R.layout.geo_list_cell, al);
		mListView.setAdapter(ad);
		ad.notifyDataSetChanged();
		mListView.setTextFilterEnabled(true);
	}

	/**
	 * Uses the window token of the fragment's root view, which exists only after onCreateView has
	 * returned; touches only arrive after that.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(),
				0);
	}

	/**
	 * Walks the view tree depth first and puts a keyboard-hiding touch listener on every view that
	 * is not an EditText.
	 */
	public void setupUI(View view) {
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard();
					// Returning false leaves the touch unconsumed, so scrolling, row clicks and
					// long presses still reach their own handlers.
					return false;
				}
			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	/**
	 * Holds a reference to the same list it hands to ArrayAdapter, so `groups` and the adapter's
	 * own data are one list.
	 */
	private class MyAdapter extends ArrayAdapter<MemberData> {
		ArrayList<MemberData> groups;

		public MyAdapter(Context context, int textViewResourceId,
				ArrayList<MemberData> al) {
			super(context, textViewResourceId, al);
			groups = al;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when there is one; every listener below is set again on each
			// bind, so a reused row never keeps the position it had before.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.geo_list_cell, null);
			}
			TextView name = (TextView) v.findViewById(R.id.tv_name);
			name.setText(groups.get(position).group_name);

			TextView location = (TextView) v.findViewById(R.id.tv_location);
			location.setText(groups.get(position).group_location);

			ImageView tick = (ImageView) v.findViewById(R.id.iv_tick);

			// Tapping the tick adds the friend from the arguments to this row's group on the
			// server; on success that task marks the item and redraws the row.
			tick.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					new AddMemberToGroup(getActivity(),
							groups.get(position).group_id, getArguments()
									.getString("friend_id"),
							groups.get(position).group_name,
							groups.get(position).group_location, null).execute();
				}
			});

			// The arguments must hold "from", since equals is called on its value; only a
			// "friend_profile" caller sees the tick.
			if (getArguments().getString("from").equals("friend_profile")) {
				tick.setVisibility(View.VISIBLE);
				System.out.println("777777777777777777");
				// A group the friend already belongs to shows a disabled mark, so it cannot be
				// added twice from this row; any other group shows an enabled plus.
				if (groups.get(position).is_added == true) {
					tick.setImageResource(R.drawable.mark);
					tick.setEnabled(false);
				} else {
					tick.setImageResource(R.drawable.plus);
					tick.setEnabled(true);
				}
			} else {
				tick.setVisibility(View.GONE);
			}

			// A row tap replaces the container with the details fragment and passes it this
			// group's id and name.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Geolist_Details fragment = new Geolist_Details();
					Bundle bundle = new Bundle();
					bundle.putString("group_id", groups.get(position).group_id);
					bundle.putString("group_name", groups.get(position).group_name);
					fragment.setArguments(bundle);
					getActivity().getFragmentManager().beginTransaction()
							.replace(R.id.ll_container, fragment, "geolist_details")
							.commit();

				}
			});

			// A long press asks for confirmation before deleting; returning true stops the same
			// press from also firing the row's click.
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							getActivity());

					alertDialogBuilder.setMessage("Are you sure you want to delete?");

					alertDialogBuilder.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// The delete starts only when the network check passes;
									// otherwise the dialog closes and nothing else happens.
									if (new PostData()
											.checkNetworkConnection(getActivity())) {
										// The position captured at bind time is the index
										// DeleteGroup later removes from al_groups.
										new DeleteGroup(getActivity(), groups
												.get(position).group_id,
												position, null).execute();
									}
								}
							});

					alertDialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

					return true;
				}
			});

			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;
		case R.id.iv_done:
			// Only the group name is required; an empty location is still sent.
			if (name.getText().length() == 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Alert")
						.setMessage("Please enter group name")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else {
				// AddGroup starts only when the network check passes; its string argument is not
				// read.
				if (new PostData().checkNetworkConnection(getActivity())) {
					new AddGroup().execute("");
				}
			}
			break;
		default:
			break;
		}

	}

	
	
	
	/**
	 * Removes just this fragment when "from_f" equals "timeline" (case ignored, "" if missing) and
	 * Friends_Profile.fromTimeline is set; in every other case it replaces the container with
	 * Home.
	 */
	public void performBack(){
		
		if(getArguments().getString("from_f", "").equalsIgnoreCase("timeline") && Friends_Profile.fromTimeline){
			getActivity().getFragmentManager().beginTransaction()
			.remove(this)
			.commit();
		}else{
			getActivity().getFragmentManager().beginTransaction()
			.replace(R.id.ll_container, new Home(),
			"home").commit();
		}
		
	}
	
	
	/**
	 * Creates a group on the server, stores it locally and shows it at the top of the list; a
	 * friend_profile caller also gets the friend added to it.
	 */
	private class AddGroup extends AsyncTask<String, Void, Void> {

		ProgressDialog pd;
		int status, status_flag;
		String message, reply;
		/**
		 * Shadows the fragment's md field; it is the item that onPostExecute inserts on success.
		 */
		MemberData md;

		@Override
		public void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Adding Group....");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... args) {
			// The server receives one form field, "requestParam", whose value is the JSON text
			// built here.
			Map<String, String> params = new HashMap<String, String>();

			JSONObject jo = new JSONObject();
			try {
				jo.put("UserID", my_pref.getString("user_id", ""));
				jo.put("group_name", name.getText().toString());
				jo.put("location", location.getText().toString());

				params.put("requestParam", jo.toString());
				reply = new PostData().post(
						"https://backend.example/app/wscontroller/AddGroup",
						params);
				// The reply must be JSON with an int "status" and a string "message"; a missing
				// key or invalid text raises JSONException, which sets flag 4.
				JSONObject jObject = new JSONObject(reply);
				status = jObject.getInt("status");
				message = jObject.getString("message");
				// On status 1 the list item and the local row both use the id, name and location
				// echoed by the server rather than the raw input, so a later onCreateView shows
				// the same data.
				if (status == 1) {

					if (al_groups == null) {
						al_groups = new ArrayList<MemberData>();
					}

					md = new MemberData();
					md.group_id = jObject.getString("group_id");
					md.group_name = jObject.getString("group_name");
					md.group_location = jObject.getString("location");

					ContentValues cv = new ContentValues();
					cv.put("group_id", jObject.getString("group_id"));
					cv.put("group_name", jObject.getString("group_name"));
					cv.put("group_location", jObject.getString("location"));
					db.insert("my_group_table", null, cv);

					// The friend is added to the new group right away, and is_added is set before
					// that request finishes, so the new row shows the mark at once.
					if (getArguments().getString("from").equals(
							"friend_profile")) {
						new AddMemberToGroup(getActivity(), jObject
								.getString("group_id"),
								getArguments().getString("friend_id"),
								name.getText().toString(), location.getText()
										.toString(), null).execute();
						md.is_added = true;
					}
					
					status_flag = 2;
				} else {
					status_flag = 5;
				}

			} catch (JSONException e) {
				// Flag meanings are shared by all three tasks: 2 success, 3 I/O failure, 4 bad
				// JSON, 5 a server refusal whose message is shown, and 6 a null pointer, for which
				// no dialog is shown.
				status_flag = 4;
				e.printStackTrace();
			} catch (IOException e1) {
				status_flag = 3;
				e1.printStackTrace();
			} catch (NullPointerException e2) {
				status_flag = 6;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// The progress dialog is dismissed first, whatever the outcome, so it never stays on
			// screen behind a result dialog.
			pd.dismiss();

			if (status_flag == 2) {
				// The new group goes to index 0, so it appears at the top of the list.
				al_groups.add(0, md);
				ad.notifyDataSetChanged();
				check_show = true;
				// The list now holds at least one item, so this always turns an empty-state screen
				// into the list; for example, 0 groups plus 1 gives size 1.
				if(al_groups.size()>0){

					mListView.setVisibility(View.VISIBLE);
					no_data.setVisibility(View.GONE);
					check_show = true;
				}
				Toast.makeText(getActivity(), "Group added successfully.",
						Toast.LENGTH_SHORT).show();

				// Clears both inputs so the same group is not sent again by mistake.
				name.setText(null);
				location.setText(null);
				c.close();
			} else if (status_flag == 3) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Connection error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 4) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Server error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 5) {
				new AlertDialog.Builder(getActivity())
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}
		}
	}

	/**
	 * Deletes one group on the server, then its local row, then the list item at the position
	 * captured when the row was bound.
	 */
	private class DeleteGroup extends AsyncTask<String, Void, Void> {

		String group_id;
		int position;
		ProgressDialog pd;
		int status, status_flag;
		String message, reply;

		public DeleteGroup(Context con, String group_id, int position,
				SignInProcess.OnTaskCompleted listener) {
			this.group_id = group_id;
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Deleting Group....");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... args) {
			Map<String, String> params = new HashMap<String, String>();

			JSONObject jo = new JSONObject();
			try {

				jo.put("group_id", group_id);

				params.put("requestParam", jo.toString());
				reply = new PostData().post(
						"https://backend.example/app/wscontroller/DeleteGroup",
						params);
				JSONObject jObject = new JSONObject(reply);
				status = jObject.getInt("status");
				message = jObject.getString("message");
				if (status == 1) {

					// The local row is removed only after the server reports status 1, so a failed
					// request leaves the local table unchanged.
					db.delete("my_group_table", "group_id=?",
							new String[] { String.valueOf(group_id) });

					status_flag = 2;
				} else {
					status_flag = 5;
				}

			} catch (JSONException e) {
				status_flag = 4;
				e.printStackTrace();
			} catch (IOException e1) {
				status_flag = 3;
				e1.printStackTrace();
			} catch (NullPointerException e2) {
				status_flag = 6;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			pd.dismiss();

			if (status_flag == 1) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Internet connection not available !")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 2) {
				// Removes by index, so later rows shift up; deleting row 2 of 5 leaves 4 items,
				// and the old rows 3 to 4 become 2 to 3.
				al_groups.remove(position);
				ad.notifyDataSetChanged();
				Toast.makeText(getActivity(), "Group deleted successfully.",
						Toast.LENGTH_SHORT).show();

				// When the last group is removed, the list is swapped for the empty-state text.
				if (al_groups.size() <= 0) {

					mListView.setVisibility(View.GONE);
					no_data.setVisibility(View.VISIBLE);
					check_show = false;

				}
				
			} else if (status_flag == 3) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Connection error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 4) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Server error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 5) {
				new AlertDialog.Builder(getActivity())
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}
		}
	}

	/**
	 * Adds the friend to a group on the server and records the pairing in friend_group_table;
	 * unlike the other tasks, it shows no progress dialog.
	 */
	private class AddMemberToGroup extends AsyncTask<String, Void, Void> {

		String group_id, friend_id, group_name, group_loc;
		int status, status_flag;
		String message, reply;

		public AddMemberToGroup(Context con, String group_id, String friend_id,
				String group_name, String group_location,
				SignInProcess.OnTaskCompleted listener) {
			this.group_id = group_id;
			this.friend_id = friend_id;
			this.group_name = group_name;
			this.group_loc = group_location;
		}

		@Override
		protected Void doInBackground(String... args) {
			Map<String, String> params = new HashMap<String, String>();

			JSONObject jo = new JSONObject();
			try {

				// In this request, UserID is the friend's id, not the signed-in user's.
				jo.put("group_id", group_id);
				jo.put("UserID", friend_id);

				params.put("requestParam", jo.toString());

				reply = new PostData()
						.post("https://backend.example/app/wscontroller/AddGroupMember",
								params);

				JSONObject jObject = new JSONObject(reply);

				status = jObject.getInt("status");
				message = jObject.getString("message");

				if (status == 1) {

					// Uses its own helper and writable handle, separate from the fragment's db,
					// and closes it right after the insert.
					DbHelper dbHelper = new DbHelper(getActivity(),
							"my_table.db", null, 2);

					SQLiteDatabase db = dbHelper.getWritableDatabase();

					ContentValues cv_group = new ContentValues();
					cv_group.put("friend_id", friend_id);
					cv_group.put("group_id", group_id);
					// The stored row keeps the group's name and location together with the
					// signed-in user as creator_id.
					cv_group.put("creator_id", my_pref.getString("user_id", ""));
					cv_group.put("group_name", group_name);
					cv_group.put("group_location", group_loc);

					db.insert("friend_group_table", null, cv_group);
					db.close();

					status_flag = 2;

				} else {
					status_flag = 5;
				}

			} catch (JSONException e) {
				status_flag = 4;
				e.printStackTrace();
			} catch (IOException e1) {
				status_flag = 3;
				e1.printStackTrace();
			} catch (NullPointerException e2) {
				status_flag = 6;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			if (status_flag == 1) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Internet connection not available !")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 2) {
				// Mark the group the member was added to
				for (MemberData item : al_groups) {
					// Matching is by group_id rather than by position, so the right item is marked
					// even after the list has shifted, and any duplicate ids are all marked.
					if (group_id != null && group_id.equals(item.group_id)) {
						item.is_added = true;
					}
				}
				// The redraw turns the tapped plus into a disabled mark through the is_added check
				// in getView.
				ad.notifyDataSetChanged();
				Toast.makeText(getActivity(),
						"Group member added successfully.", Toast.LENGTH_SHORT)
						.show();
			} else if (status_flag == 3) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Connection error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 4) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Server error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			} else if (status_flag == 5) {
				new AlertDialog.Builder(getActivity())
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}
		}
	}

	/**
	 * One group row in the list; this class only sets group_id, group_name, group_location and
	 * is_added, and is_added starts false.
	 */
	private class MemberData {
		public String group_id, group_name, group_location, friend_creator_id,
				friend_group_id, friend_group_name, friend_group_location;
		boolean is_added;
	}

}
