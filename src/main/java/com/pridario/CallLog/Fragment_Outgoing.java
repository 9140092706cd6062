/*
 * Shows the outgoing calls for one phone number, taken from a call log stored as JSON in shared
 * preferences. onCreateView reads the selected entry from the hosting activity's intent. It
 * decodes the stored list and sorts the entries whose number matches into incoming, outgoing and
 * missed-or-rejected lists, summing their durations as it goes. Only the outgoing list becomes
 * callLogDatasToShow, which the inner adapter draws row by row. Tapping a row opens a dialog that
 * can dial or message that number, and both the adapter and the dialog index into
 * callLogDatasToShow.
 */
package com.pridario.CallLog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.Favorite.RoundedImageView;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.DrawableManager;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Fragment_Outgoing  extends Fragment
{

	private ListView lstCallLog;
	/**
	 * When false, rows show the number instead of the contact name and skip loading the contact
	 * photo; it is read from the "contactIdentity" preference, which defaults to true.
	 */
	private boolean showContact = true;

	private CallLogData callLogData;
	private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>();
	/**
	 * The three per-type lists are rebuilt in onCreateView; callLogDatasToShow ends up referring
	 * to the same object as outgoingCallLogDatas.
	 */
	private ArrayList<CallLogData> incomingCallLogDatas;
	private ArrayList<CallLogData> outgoingCallLogDatas;
	private ArrayList<CallLogData> missedCallLogDatas;
	private ArrayList<CallLogData> callLogDatasToShow;

	private int totalCalls = 0;
	private int incoming = 0;
	private int outgoing = 0;
	private int missed = 0;
	/**
	 * Sum in seconds over every entry matching the selected number, whatever its call type.
	 */
	private long totalDuration = 0;

	private DrawableManager drawableManager;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");

	private Gson gson;
	private SharedPreferences preferences;

	private CallLogDetailAdapter callLogDetailAdapter;
	/**
	 * Index into callLogDatasToShow that onRequestPermissionsResult uses to choose which number to
	 * call or message.
	 */
	private int pos;

	/**
	 * These request codes tell the SMS and call permission results apart in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 5101;
	private final int REQUEST_CODE_ASK_PERMISSIONS_Call = 5102;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.outgoing_calls, container, false);
		showContact = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("contactIdentity", true);
		drawableManager = new DrawableManager();
		lstCallLog = (ListView) view.findViewById(R.id.lstCallLog);
		gson = new Gson();
		// The selected entry arrives as a JSON string under the extra "Log Number"; only its
		// number is used, to pick matching entries from the stored log.
		String json = getActivity().getIntent().getStringExtra("Log Number");
		if(json != null && json.length() > 0)
		{
			callLogData = gson.fromJson(json, CallLogData.class);
		}
		preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
		// A malformed stored array is dropped silently here, which leaves callLogDatas empty.
		try
		{
			// A TypeToken is needed because generic types are erased at runtime, so without it
			// Gson could not build an ArrayList of CallLogData.
			Type collectionType = new TypeToken<ArrayList<CallLogData>>(){}.getType();
			String detailsString = preferences.getString("logDetailsArray", null);
			if(detailsString != null && detailsString.length() > 0)
			{
				// If the key is missing or empty, the empty list from the field initializer stays
				// in place.
				callLogDatas = gson.fromJson(detailsString, collectionType);
			}
		}
		catch(Exception e)
		{

		}
		incomingCallLogDatas = new ArrayList<CallLogData>();
		outgoingCallLogDatas = new ArrayList<CallLogData>();
		missedCallLogDatas = new ArrayList<CallLogData>();
		totalDuration = 0;
		// This loop needs callLogData to be set, and it is not assigned when its JSON is absent or
		// empty.
		for(int i=0;i<callLogDatas.size();i++)
		{
			// Numbers are compared as strings with case ignored, so the same number written in a
			// different format does not match.
			if(callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber()))
			{
				// Durations are stored as decimal strings of seconds; Long.parseLong throws
				// NumberFormatException on anything else, and that exception is not caught here.
				totalDuration += Long.parseLong(callLogDatas.get(i).getDuration());
				if(callLogDatas.get(i).getType() == Calls.INCOMING_TYPE)
				{
					incomingCallLogDatas.add(callLogDatas.get(i));
					incoming += 1;
				}
				else if(callLogDatas.get(i).getType() == Calls.OUTGOING_TYPE)
				{
					outgoingCallLogDatas.add(callLogDatas.get(i));
					outgoing += 1;
				}
				else if(callLogDatas.get(i).getType() == Calls.MISSED_TYPE || callLogDatas.get(i).getType() == Calls.REJECTED_TYPE)
				{
					missedCallLogDatas.add(callLogDatas.get(i));
					missed += 1;
				}
			}
		}

		callLogDatasToShow = new ArrayList<CallLogData>();

		callLogDetailAdapter = new CallLogDetailAdapter();
		// The adapter reads callLogDatasToShow on every call rather than keeping its own copy, so
		// pointing the field at the outgoing list and then notifying makes the ListView re-query
		// its count and rows from that list.
		lstCallLog.setAdapter(callLogDetailAdapter);
		callLogDatasToShow = new ArrayList<CallLogData>();
		callLogDatasToShow = outgoingCallLogDatas;
		callLogDetailAdapter.notifyDataSetChanged();
		// The list is hidden entirely when the number has no outgoing calls.
		if(callLogDatasToShow.size() > 0)
		{
			lstCallLog.setVisibility(View.VISIBLE);
		}
		else
		{
			lstCallLog.setVisibility(View.GONE);
		}

		lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
			{
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.fav_dialoge);

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;

				// The dialog spans the full screen width and wraps its content in height.
				dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

				TextView txtName = (TextView) dialog.findViewById(R.id.fav_txtname_dialog);
				TextView txtNumber = (TextView) dialog.findViewById(R.id.fav_txtnumber_dialog);
				TextView txtCall = (TextView) dialog.findViewById(R.id.txt_call_fav);
				TextView txtSms = (TextView) dialog.findViewById(R.id.txt_sms_fav);
				TextView txtRemove = (TextView) dialog.findViewById(R.id.txt_remove_fav);
				TextView txtCancel = (TextView) dialog.findViewById(R.id.txt_cancel_fav);

				RoundedImageView imgContact = (RoundedImageView) dialog.findViewById(R.id.fav_contact);
				// A null name hides the name line, while an empty name is still shown as blank
				// text.
				if(callLogDatasToShow.get(position).getName() == null)
				{
					txtName.setVisibility(View.GONE);
				}
				else
				{
					txtName.setText("" + callLogDatasToShow.get(position).getName());
				}
				if(callLogDatasToShow.size() > 0)
				{
					String uri = callLogDatasToShow.get(position).getUri();
					if(uri != null)
					{
						// An empty or null URI shows the placeholder person icon; any other URI is
						// handed to DrawableManager to load the photo into the dialog.
						if(uri.equalsIgnoreCase(""))
						{
							imgContact.setImageResource(R.drawable.icon_radar_person);
						}
						else
						{
							drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), imgContact, true);
						}
					}
					else
					{
						imgContact.setImageResource(R.drawable.icon_radar_person);
					}
				}

				txtCall.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.cancel();
						// ACTION_DIAL only opens the dialer with the number filled in, so no
						// call-placing permission is requested here.
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + callLogDatasToShow.get(position).getNumber()));
						startActivity(callIntent);
					}
				});

				txtCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});

				txtSms.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.cancel();
						// A smsto: URI with ACTION_SENDTO opens a messaging app addressed to this
						// number, with an empty message body.
						Uri uri = Uri.parse("smsto:" + callLogDatasToShow.get(position).getNumber());

						Intent intentToOpen = new Intent(Intent.ACTION_SENDTO, uri);
						intentToOpen.putExtra("sms_body", "");

						startActivity(intentToOpen);
					}
				});
				// This dialog offers only call, message and cancel, so the remove option is
				// hidden.
				txtRemove.setVisibility(View.GONE);

				txtNumber.setText("" + callLogDatasToShow.get(position).getNumber());
				dialog.show();
			}
		});
		return view;
	}

	/**
	 * Formats seconds as zero-padded HH:MM:SS, for example 3725 gives hour 1, minute 125/60 = 2,
	 * seconds 5, so "01:02:05"; hours of 100 or more are printed in full, as in "100:00:00".
	 */
	private String getDurationString(long durationInSec)
	{
		long hour = durationInSec / 3600;
		long minute = (durationInSec % 3600) / 60;
		long seconds = durationInSec % 60;
		String hourString = hour < 10 ? "0" + hour : "" + hour;
		String minuteString = minute < 10 ? "0" + minute : "" + minute;
		String secondString = seconds < 10 ? "0" + seconds : "" + seconds;

		return hourString + ":" + minuteString + ":" + secondString;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_PERMISSIONS_SMS:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // Opens the messaging app through the mms-sms MIME type, with the recipient
                    // passed in the "address" extra.
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", callLogDatasToShow.get(pos).getNumber());
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                }
                break;
            }
            case REQUEST_CODE_ASK_PERMISSIONS_Call:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + callLogDatasToShow.get(pos).getNumber()));
                    startActivity(callIntent);
                }
            }
            // The call case reaches this break after its block ends.
            break;

            default:
                break;
        }
    }


	/**
	 * Renders callLogDatasToShow, and its row count always follows the current size of that list.
	 */
	private class CallLogDetailAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;

	public CallLogDetailAdapter()
	{
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount()
	{
		return callLogDatasToShow.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = new ViewHolder();
		// A new row is inflated on every call and the incoming convertView is not reused.
		convertView = layoutInflater.inflate(R.layout.row_calllog, null);
		viewHolder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
		viewHolder.txtNumber = (TextView)convertView.findViewById(R.id.txtNumber);
		viewHolder.txtDateTime = (TextView)convertView.findViewById(R.id.txtDateTime);
		viewHolder.txtDuration = (TextView)convertView.findViewById(R.id.txtDuration);

		convertView.setTag(viewHolder);

		viewHolder.imgUser = (ImageView)convertView.findViewById(R.id.imgUser);
		// Any exception while loading the contact photo falls back to the app icon; if contact
		// display is off or the URI is null, the layout's default image stays.
		try
		{
			if(showContact && callLogDatasToShow.get(position).getUri() != null)
			{
				drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), viewHolder.imgUser, false);
			}
		}
		catch(Exception e)
		{
			viewHolder.imgUser.setImageResource(R.drawable.icon);
		}

		viewHolder.imgIsIncoming = (ImageView)convertView.findViewById(R.id.imgIsIncoming);
		int type = callLogDatasToShow.get(position).getType();

		// Call types outside incoming, outgoing, missed and rejected keep the layout's default
		// icon.
		if(type == Calls.INCOMING_TYPE)
		{
			viewHolder.imgIsIncoming.setImageResource(R.drawable.incoming_);
		}
		else if(type == Calls.OUTGOING_TYPE)
		{
			viewHolder.imgIsIncoming.setImageResource(R.drawable.outgoing_);
		}
		else if(type == Calls.MISSED_TYPE || type == Calls.REJECTED_TYPE)
		{
			viewHolder.imgIsIncoming.setImageResource(R.drawable.missed_call);
		}

		// The title falls back to the number when contact display is off or the name is null or
		// empty.
		if(showContact && callLogDatasToShow.get(position).getName() != null && callLogDatasToShow.get(position).getName().length() > 0)
		{
			viewHolder.txtTitle.setText(callLogDatasToShow.get(position).getName());
		}
		else
		{
			viewHolder.txtTitle.setText(callLogDatasToShow.get(position).getNumber());
		}
		viewHolder.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(position).getDate()).toString());
		viewHolder.txtNumber.setText(callLogDatasToShow.get(position).getNumber());
		// The stored duration string is parsed back to seconds and shown as HH:MM:SS.
		viewHolder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow.get(position).getDuration())));
		return convertView;
	}

	/**
	 * Holds the views of one row.
	 */
	public class ViewHolder
	{
		ImageView imgUser;
		TextView txtTitle;
		TextView txtNumber;
		TextView txtDateTime;
		TextView txtDuration;
		ImageView imgIsIncoming;
	}
}
}
