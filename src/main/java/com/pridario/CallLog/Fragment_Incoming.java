/*
 * Shows the incoming calls for one phone number as a list, with a dialog on each row for dialing
 * or texting that number. onCreateView reads the chosen entry from the activity intent's "Log
 * Number" extra as CallLogData JSON and loads the whole stored log list from the
 * "CallLogPreference" preferences. It keeps only entries whose number matches, ignoring case, and
 * sorts them into incoming, outgoing and missed lists while summing their durations. The inner
 * adapter renders whichever list callLogDatasToShow points at, here the incoming one.
 * setUserVisibleHint shows a shared interstitial ad when the tab becomes visible, limited by a
 * timestamp kept in CLM_SharedPreference.
 */
package com.pridario.CallLog;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.Favorite.RoundedImageView;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.DrawableManager;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Fragment_Incoming extends Fragment {
	private ListView lstCallLog;
	private TextView txtNoLogs;
	private DrawableManager drawableManager;
	private Gson gson;
	private CallLogData callLogData;
	/**
	 * callLogDatas starts empty, so the filter loop runs zero times when nothing is stored;
	 * callLogDatasToShow is the list the adapter reads on every getCount and getView call.
	 */
	private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>(), callLogDatasToShow, incomingCallLogDatas, outgoingCallLogDatas, missedCallLogDatas;
	private CallLogDetailAdapter callLogDetailAdapter;
	private SharedPreferences preferences;
	private boolean showContact = true;
	/**
	 * The counts and totalDuration are built in onCreateView for the selected number only;
	 * durations are in seconds, the unit getDurationString expects.
	 */
	private int totalCalls = 0, incoming = 0, outgoing = 0, missed = 0;
	private long totalDuration = 0;
	/**
	 * Row timestamps are shown day-first with a 24-hour clock and seconds.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
	/**
	 * onRequestPermissionsResult switches on these request codes to choose between opening
	 * messaging and opening the dialer.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 3101;
	private final int REQUEST_CODE_ASK_PERMISSIONS_Call = 3102;
	/**
	 * Index of the last tapped row, kept so the permission callback can look up the same number
	 * after the dialog is gone.
	 */
	private int pos;
	 CLM_SharedPreference clm_sharedPreference;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.incoming_calls, container, false);
		// contactIdentity defaults to true; when false, rows show the number instead of a name and
		// no contact photo is loaded.
		showContact = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("contactIdentity", true);
		drawableManager = new DrawableManager();
		lstCallLog = (ListView) rootView.findViewById(R.id.lstCallLog);
		txtNoLogs = (TextView) rootView.findViewById(R.id.txtNoLogs);
		gson = new Gson();
		// The extra holds one CallLogData as JSON, and its number is what every stored entry is
		// compared against below.
		String logNumber = getActivity().getIntent().getStringExtra("Log Number");
		if (logNumber != null && logNumber.length() > 0) {
			callLogData = gson.fromJson(logNumber, CallLogData.class);
		}
		preferences = getActivity().getSharedPreferences("CallLogPreference", getActivity().MODE_PRIVATE);
		try {
			// The anonymous TypeToken subclass keeps the generic ArrayList<CallLogData> type, so
			// Gson builds CallLogData elements rather than untyped maps.
			Type type = new TypeToken<ArrayList<CallLogData>>() {
			}.getType();
			// The stored log list is JSON under "logDetailsArray"; a missing, empty or unparsable
			// value leaves callLogDatas empty.
			String logs = preferences.getString("logDetailsArray", null);
			if (logs != null && logs.length() > 0) {
				callLogDatas = gson.fromJson(logs, type);
			}
		} catch (Exception e) {
		}
		incomingCallLogDatas = new ArrayList<CallLogData>();
		outgoingCallLogDatas = new ArrayList<CallLogData>();
		missedCallLogDatas = new ArrayList<CallLogData>();
		totalDuration = 0;
		// Every entry matching the number adds its string-parsed duration, even when its type fits
		// none of the three buckets; rejected calls are grouped with missed ones.
		for (int i = 0; i < callLogDatas.size(); i++) {
			if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
				totalDuration = totalDuration + Long.parseLong(callLogDatas.get(i).getDuration());
				if (callLogDatas.get(i).getType() == Calls.INCOMING_TYPE) {
					incomingCallLogDatas.add(callLogDatas.get(i));
					incoming++;
				} else if (callLogDatas.get(i).getType() == Calls.OUTGOING_TYPE) {
					outgoingCallLogDatas.add(callLogDatas.get(i));
					outgoing++;
				} else if (callLogDatas.get(i).getType() == Calls.MISSED_TYPE || callLogDatas.get(i).getType() == Calls.REJECTED_TYPE) {
					missedCallLogDatas.add(callLogDatas.get(i));
					missed++;
				}
			}
		}
		callLogDatasToShow = new ArrayList<CallLogData>();
		callLogDetailAdapter = new CallLogDetailAdapter();
		lstCallLog.setAdapter(callLogDetailAdapter);
		// The adapter is attached before the field points at the incoming list; this works because
		// getCount and getView read callLogDatasToShow on each call, and notifyDataSetChanged
		// makes the ListView ask again.
		callLogDatasToShow = new ArrayList<CallLogData>();
		callLogDatasToShow = incomingCallLogDatas;
		callLogDetailAdapter.notifyDataSetChanged();
		// With no incoming calls for this number, the list is removed from the layout.
		if (callLogDatasToShow.size() > 0) {
			lstCallLog.setVisibility(View.VISIBLE);
		} else {
			lstCallLog.setVisibility(View.GONE);
		}
		lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

				// A new dialog is built on each tap, and its listeners capture the final position,
				// so each button acts on the row that opened it.
				final Dialog dialog = new Dialog(getActivity());

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.fav_dialoge);

				DisplayMetrics displaymetrics = new DisplayMetrics();

				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				int height = displaymetrics.heightPixels;

				int width = displaymetrics.widthPixels;

				// Stretches the dialog to the full screen width while its height follows its
				// content.
				dialog.getWindow().setLayout(width, ActionBar.LayoutParams.WRAP_CONTENT);

				TextView fav_txtname_dialog = (TextView) dialog.findViewById(R.id.fav_txtname_dialog);
				TextView fav_txtnumber_dialog = (TextView) dialog.findViewById(R.id.fav_txtnumber_dialog);
				TextView txt_call_fav = (TextView) dialog.findViewById(R.id.txt_call_fav);
				TextView txt_sms_fav = (TextView) dialog.findViewById(R.id.txt_sms_fav);
				TextView txt_remove_fav = (TextView) dialog.findViewById(R.id.txt_remove_fav);
				TextView txt_cancel_fav = (TextView) dialog.findViewById(R.id.txt_cancel_fav);

				RoundedImageView fav_contact = (RoundedImageView) dialog.findViewById(R.id.fav_contact);

				// A null name hides the name line, while an empty name is still shown as blank
				// text.
				if (callLogDatasToShow.get(position).getName() == null) {
					fav_txtname_dialog.setVisibility(View.GONE);

				} else
					fav_txtname_dialog.setText("" + callLogDatasToShow.get(position).getName());

				if (callLogDatasToShow.size() > 0) {
					// A null or empty contact URI falls back to the placeholder person icon;
					// otherwise DrawableManager loads the photo into the rounded view.
					String uri = callLogDatasToShow.get(position).getUri();
					if (uri != null) {
						if (uri.equalsIgnoreCase("")) {

							fav_contact.setImageResource(R.drawable.icon_radar_person);
						} else {
							drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), fav_contact, true);
						}
					} else {
						fav_contact.setImageResource(R.drawable.icon_radar_person);
					}
				}

				pos = position;

				// ACTION_DIAL only opens the dialer with the number filled in, so no call is
				// placed until the user confirms it.
				txt_call_fav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + callLogDatasToShow.get(position).getNumber()));
						startActivity(callIntent);
					}
				});
				txt_cancel_fav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number,
				// with an empty body.
				txt_sms_fav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.cancel();
						Uri smsuri = Uri.parse("smsto:" + callLogDatasToShow.get(position).getNumber());
						Intent intent = new Intent(Intent.ACTION_SENDTO, smsuri);
						intent.putExtra("sms_body", "");
						startActivity(intent);
					}
				});
				// The shared dialog layout has a remove option that does not apply to log entries,
				// so it is hidden.
				txt_remove_fav.setVisibility(View.GONE);
				fav_txtnumber_dialog.setText("" + callLogDatasToShow.get(position).getNumber());

				dialog.show();
			}
		});
		return rootView;
	}

	/**
	 * Renders callLogDatasToShow rows; getItem and getItemId return fixed values, so callers index
	 * the list field directly by position.
	 */
	private class CallLogDetailAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CallLogDetailAdapter() {
			layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return callLogDatasToShow.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public class ViewHolder {
			TextView txtTitle, txtNumber, txtDateTime, txtDuration;
			ImageView imgIsIncoming, imgUser;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row_calllog view and stores its holder as the view's tag.
			ViewHolder vh = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.row_calllog, null);
			vh.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			vh.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
			vh.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
			vh.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
			convertView.setTag(vh);
			vh.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);
			// Photo loading is skipped when showContact is off or the entry has no URI; an
			// exception while loading sets the generic app icon instead.
			try {
				if (showContact) {
					if (callLogDatasToShow.get(position).getUri() != null) {
						drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), vh.imgUser, false);
					}
				}
			} catch (Exception e) {
				vh.imgUser.setImageResource(R.drawable.icon);
			}
			vh.imgIsIncoming = (ImageView) convertView.findViewById(R.id.imgIsIncoming);
			// Types other than incoming, outgoing, missed and rejected get no direction icon.
			int type = callLogDatasToShow.get(position).getType();
			if (type == Calls.INCOMING_TYPE) {
				vh.imgIsIncoming.setImageResource(R.drawable.incoming_);
			} else if (type == Calls.OUTGOING_TYPE) {
				vh.imgIsIncoming.setImageResource(R.drawable.outgoing_);
			} else if (type == Calls.MISSED_TYPE || type == Calls.REJECTED_TYPE) {
				vh.imgIsIncoming.setImageResource(R.drawable.missed_call);
			}
			if (showContact && callLogDatasToShow.get(position).getName() != null && callLogDatasToShow.get(position).getName().length() > 0) {
				vh.txtTitle.setText(callLogDatasToShow.get(position).getName());
			} else {
				vh.txtTitle.setText(callLogDatasToShow.get(position).getNumber());
			}
			vh.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(position).getDate()).toString());
			vh.txtNumber.setText(callLogDatasToShow.get(position).getNumber());
			// The duration is stored as a string of seconds and is shown as HH:MM:SS.
			vh.txtDuration.setText(getDurationString(Long.parseLong((callLogDatasToShow.get(position).getDuration()))));
			return convertView;
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds, padding each with a zero below 10; for
	 * example 3725 gives 01:02:05. Hours are not capped, so 360000 gives 100:00:00.
	 */
	private String getDurationString(long durationInSec) {
		long hours = durationInSec / 3600;
		long minutes = (durationInSec % 3600) / 60;
		long seconds = durationInSec % 60;
		return (hours < 10 ? "0" + hours : "" + hours) + ":" + (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
				+ (seconds < 10 ? "0" + seconds : "" + seconds);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Each branch acts only when the first result is granted, and uses pos to find the number;
		// the SMS branch opens a view intent with the mms-sms type and the number in the address
		// extra.
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_SMS: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("vnd.android-dir/mms-sms");
					intent.putExtra("address", callLogDatasToShow.get(pos).getNumber());
					intent.putExtra("sms_body", "");
					startActivity(intent);
				}
				return;
			}
			case REQUEST_CODE_ASK_PERMISSIONS_Call: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + callLogDatasToShow.get(pos).getNumber()));
					startActivity(callIntent);
				}
			}
		}
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if(isVisibleToUser){

			try{
				// The preference helper is fetched once and reused on later visits.
				if(clm_sharedPreference==null){
					clm_sharedPreference= CLM_SharedPreference.getInstance(getActivity());
				}
				// Show an interstitial ad at most once every 90 seconds
				ConstantData.ad_show_flag=false;
				// A stored value of 0 is treated as no earlier ad, so the ad is allowed at once.
				// Otherwise the gap becomes whole seconds; for example, a stored time 95000 ms
				// earlier gives 95, which meets the 90-second limit.
				long old_timestamp = clm_sharedPreference.getLong("Curr_Timestamp");
				long curr_timestamp = Calendar.getInstance().getTimeInMillis();
				if(old_timestamp == 0){
					ConstantData.ad_show_flag=true;

				} else {
					long diffInMillis = curr_timestamp - old_timestamp;
					long seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
					Log.e("curr_timestamp"," :: "+curr_timestamp);
					Log.e("old_timestamp"," :: "+old_timestamp);
					Log.e("diffInSec"," :: "+seconds);
					if(seconds >= 90){
						ConstantData.ad_show_flag=true;
					}
				}
				Log.e("ConstantData.ad_show_flag"," :: "+ConstantData.ad_show_flag);
				// The timestamp is written only when an ad is shown, so the 90 seconds count from
				// the last ad, not the last visit. Any exception is logged and does not stop the
				// tab from showing.
				if(ConstantData.ad_show_flag){
					ConstantData.ad_show_flag_OnNackPressd=false;
					clm_sharedPreference.putLong("Curr_Timestamp",curr_timestamp);
					ConstantData.interstitialAd_show();
				}
			}catch(Exception e){
				Log.e("facebook_ad_Show "," :: "+e.toString());
			}
		}
	}

}
