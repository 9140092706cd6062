/*
 * Shows the missed and rejected calls for one phone number and lets the user dial or text that
 * number from a row. onCreateView reads the selected entry as JSON from the activity's "Log
 * Number" extra and the whole cached log as a JSON array from the "CallLogPreference" preferences.
 * It sorts the entries with a matching number into incoming, outgoing and missed lists, then
 * points the inner adapter at the missed list. Tapping a row opens a dialog with call and SMS
 * actions. setUserVisibleHint separately decides whether to show an interstitial ad, at most once
 * every 90 seconds.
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

public class Fragment_Missed_Calls extends Fragment {

	/**
	 * Read from the default preferences key "contactIdentity"; when false, rows show the number as
	 * the title and no contact photo is loaded.
	 */
	private boolean showContact = true;
	private ListView lstCallLog;
	/**
	 * Filled in onCreateView by call type; the missed list is the one the adapter shows.
	 */
	private ArrayList<CallLogData> incomingCallLogDatas, outgoingCallLogDatas, missedCallLogDatas;
    private Gson gson;
    /**
     * The entry passed in through the intent; its number is the key every cached entry is matched
     * against.
     */
    private CallLogData callLogData;
    /**
     * Per-category tallies built up during filtering in onCreateView.
     */
    private int totalCalls = 0, incoming = 0, outgoing = 0, missed = 0;
    private long totalDuration = 0;
    /**
     * Day-month-year with a 24-hour clock, used for each row's date text.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
    private DrawableManager drawableManager;
    /**
     * callLogDatas starts as an empty list, so filtering finds nothing when no cache exists;
     * callLogDatasToShow is the list the adapter reads on every call.
     */
    private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>(), callLogDatasToShow;
    private SharedPreferences preferences;
    private CallLogDetailAdapter callLogDetailAdapter;
    CLM_SharedPreference clm_sharedPreference;
    /**
     * Request codes that onRequestPermissionsResult matches to pick the SMS or dial action.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 4101,REQUEST_CODE_ASK_PERMISSIONS_Call=4102;
    private int pos;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.missed_calls, container,
				false);

        // Defaults to true when the user has never set the option.
        showContact = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("contactIdentity", true);

        drawableManager = new DrawableManager();
        lstCallLog = (ListView) rootView.findViewById(R.id.lstCallLog);

        gson = new Gson();
        // A single CallLogData serialized with Gson; when the extra is missing or empty,
        // callLogData is left unset.
        String callLogDataString = getActivity().getIntent().getStringExtra("Log Number");
        if(callLogDataString != null && callLogDataString.length() > 0){
            callLogData = gson.fromJson(callLogDataString, CallLogData.class);
        }

        preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
        // Any parse failure is swallowed, so callLogDatas stays the empty list it was initialised
        // with.
        try {
            Type callLogArrayType = new TypeToken<ArrayList<CallLogData>>() {}.getType();
            String callLogArrayString = preferences.getString("logDetailsArray", null);
            if(callLogArrayString != null && callLogArrayString.length() > 0){
                callLogDatas = gson.fromJson(callLogArrayString, callLogArrayType);
            }
        }catch (Exception e){}

        incomingCallLogDatas = new ArrayList<CallLogData>();
        outgoingCallLogDatas = new ArrayList<CallLogData>();
        missedCallLogDatas = new ArrayList<CallLogData>();
        totalDuration = 0;
        for(int i = 0; i < callLogDatas.size(); i++){
            // Numbers are compared as strings ignoring case, so the same phone written with and
            // without a country prefix counts as two different numbers.
            if(callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())){
                // Durations are stored as strings of seconds; for example "65" adds 65, and a
                // non-numeric value would make parseLong throw.
                totalDuration += Long.parseLong(callLogDatas.get(i).getDuration());
                if(callLogDatas.get(i).getType() == Calls.INCOMING_TYPE){
                    incomingCallLogDatas.add(callLogDatas.get(i));
                    incoming++;
                }
                else if(callLogDatas.get(i).getType() == Calls.OUTGOING_TYPE){
                    outgoingCallLogDatas.add(callLogDatas.get(i));
                    outgoing++;
                }
                else if(callLogDatas.get(i).getType() == Calls.MISSED_TYPE|| callLogDatas.get(i).getType() == Calls.REJECTED_TYPE){
                    missedCallLogDatas.add(callLogDatas.get(i));
                    missed++;
                }
            }
        }

        // The adapter is attached before the list is chosen; this works because getCount and
        // getView read the field on each call instead of keeping their own copy.
        callLogDatasToShow = new ArrayList<CallLogData>();
        callLogDetailAdapter = new CallLogDetailAdapter();
        lstCallLog.setAdapter(callLogDetailAdapter);
        callLogDatasToShow = new ArrayList<CallLogData>();


            // The field now refers to the same list object as missedCallLogDatas, so later changes
            // to either are seen by the adapter.
            callLogDatasToShow = missedCallLogDatas;


        callLogDetailAdapter.notifyDataSetChanged();
        // An empty result hides the list entirely instead of showing an empty ListView.
        if(callLogDatasToShow.size() > 0){
            lstCallLog.setVisibility(View.VISIBLE);
        }else{
            lstCallLog.setVisibility(View.GONE);
        }

        lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // Reuses the favorites dialog layout; its remove option is hidden further down.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fav_dialoge);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;

                // Stretches the dialog to the full screen width while its height wraps the
                // content.
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtname_dialog = (TextView) dialog.findViewById(R.id.fav_txtname_dialog);
                TextView txtnumber_dialog = (TextView) dialog.findViewById(R.id.fav_txtnumber_dialog);
                TextView txt_call_fav = (TextView) dialog.findViewById(R.id.txt_call_fav);
                TextView txt_sms_fav = (TextView) dialog.findViewById(R.id.txt_sms_fav);
                TextView txt_remove_fav = (TextView) dialog.findViewById(R.id.txt_remove_fav);
                TextView txt_cancel_fav = (TextView) dialog.findViewById(R.id.txt_cancel_fav);
                RoundedImageView img = (RoundedImageView) dialog.findViewById(R.id.fav_contact);
                // A null name hides the name line; an empty name still shows as a blank line.
                if(callLogDatasToShow.get(position).getName() == null){
                    txtname_dialog.setVisibility(View.GONE);
                }else
                    txtname_dialog.setText(""+callLogDatasToShow.get(position).getName());

                if(callLogDatasToShow.size()>0) {
                    String uri=callLogDatasToShow.get(position).getUri();
                    // A null or empty photo URI falls back to the placeholder person icon;
                    // otherwise the photo is loaded asynchronously into the dialog image.
                    if(uri != null){
                        if (uri.equalsIgnoreCase("")) {
                            img.setImageResource(R.drawable.icon_radar_person);
                        } else {
                            drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), img, true);
                        }
                    }else{
                        img.setImageResource(R.drawable.icon_radar_person);
                    }
                }


                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed for this path.
                txt_call_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(position).getNumber()));
                        startActivity(intent);
                    }
                });
                txt_cancel_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                txt_sms_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // The smsto: scheme with ACTION_SENDTO opens a messaging app's compose
                        // screen addressed to the number, with an empty body.
                        Uri uri = Uri.parse("smsto:" + callLogDatasToShow.get(position).getNumber());
                        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                        i.putExtra("sms_body", "");
                        startActivity(i);
                    }
                });

                // Removal only applies to favorites, so the option is hidden here.
                txt_remove_fav.setVisibility(View.GONE);

                txtnumber_dialog.setText(""+callLogDatasToShow.get(position).getNumber());

                dialog.show();
            }
        });

		return rootView;
	}

    //Format Time in format 00:00:00
    private String getDurationString(long secs) {

        // Splits seconds into parts; for example 3725 gives 1 hour, 2 minutes and 5 seconds,
        // returned as "01:02:05", and hours above 99 simply print more digits.
        long hours = secs / 3600;
        long minutes = (secs % 3600) / 60;
        long seconds = secs % 60;

        return (hours < 10 ? "0" + hours : "" + hours) + ":"
                + (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
                + (seconds < 10 ? "0" + seconds : "" + seconds);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted request acts on the entry at index pos of the displayed list; unknown codes
        // do nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_SMS:
                // grantResults can be empty when the request was interrupted, so length is checked
                // before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // This MIME type asks the messaging app to open a conversation for the
                    // "address" extra.
                    i.setType("vnd.android-dir/mms-sms");
                    i.putExtra("address", callLogDatasToShow.get(pos).getNumber());
                    i.putExtra("sms_body", "");
                    startActivity(i);
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_Call:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + callLogDatasToShow.get(pos).getNumber()));
                    startActivity(i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Renders callLogDatasToShow into call log rows, reading the outer fragment's fields directly.
     */
    private class CallLogDetailAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public CallLogDetailAdapter() {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return callLogDatasToShow.size();
        }

        @Override
        public Object getItem(int arg0) {
            // The click handler indexes callLogDatasToShow by position itself, so this method and
            // getItemId are not relied on by the shown code.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            ViewHolder viewHolder = new ViewHolder();
            View rowView = layoutInflater.inflate(R.layout.row_calllog, null);

            viewHolder.txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
            viewHolder.txtNumber = (TextView) rowView.findViewById(R.id.txtNumber);
            viewHolder.txtDateTime = (TextView) rowView.findViewById(R.id.txtDateTime);
            viewHolder.txtDuration = (TextView) rowView.findViewById(R.id.txtDuration);
            rowView.setTag(viewHolder);

            viewHolder.imgUser = (ImageView) rowView.findViewById(R.id.imgUser);
            // If loading the photo throws, the row falls back to the app icon; when contacts are
            // hidden or the URI is null, the layout's default image stays.
            try {
                if(showContact && callLogDatasToShow.get(position).getUri() != null){
                    drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), viewHolder.imgUser, false);
                }
            } catch (Exception e) {
                viewHolder.imgUser.setImageResource(R.drawable.icon);
            }

            viewHolder.imgIsIncoming = (ImageView) rowView.findViewById(R.id.imgIsIncoming);
            // Chooses the direction icon from the call type; any other type keeps the layout's
            // default image.
            if (callLogDatasToShow.get(position).getType() == Calls.INCOMING_TYPE) {
                viewHolder.imgIsIncoming.setImageResource(R.drawable.incoming_);
            } else if (callLogDatasToShow.get(position).getType() == Calls.OUTGOING_TYPE) {
                viewHolder.imgIsIncoming.setImageResource(R.drawable.outgoing_);
            } else if(callLogDatasToShow.get(position).getType() == Calls.MISSED_TYPE|| callLogDatasToShow.get(position).getType() == Calls.REJECTED_TYPE){
                viewHolder.imgIsIncoming.setImageResource(R.drawable.missed_call);
            }


            // The contact name is used only when contact display is on and the name is non-empty;
            // otherwise the number doubles as the title.
            if (showContact
                    && callLogDatasToShow.get(position).getName() != null
                    && callLogDatasToShow.get(position).getName().length() > 0) {
                viewHolder.txtTitle.setText(callLogDatasToShow.get(position).getName());
            } else {
                viewHolder.txtTitle.setText(callLogDatasToShow.get(position).getNumber());
            }

            // SimpleDateFormat.format accepts either a Date or a Number of epoch milliseconds, so
            // getDate may return either.
            viewHolder.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(position).getDate()).toString());
            viewHolder.txtNumber.setText(callLogDatasToShow.get(position).getNumber());
            // Duration seconds are parsed from their string form and shown as HH:MM:SS.
            viewHolder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow.get(position).getDuration())));

            return rowView;
        }

        public class ViewHolder {
            TextView txtTitle, txtNumber, txtDateTime, txtDuration;
            ImageView imgUser, imgIsIncoming;
        }
    }

    /**
     * Called when this page's visibility changes, for example when the user swipes to it in a
     * pager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {

            try {
                // The preference helper is obtained lazily because the fragment may not be
                // attached when it is created.
                if(clm_sharedPreference==null){
                    clm_sharedPreference = CLM_SharedPreference.getInstance(getActivity());
                }
                // The flag is reset first so that it ends up true only when one of the checks
                // below passes.
                ConstantData.ad_show_flag=false;

                long old_timestamp=clm_sharedPreference.getLong("Curr_Timestamp");
                long curr_timestamp= Calendar.getInstance().getTimeInMillis();

                // A stored timestamp of 0 is treated as "no ad shown yet", so the ad is allowed
                // straight away.
                if(old_timestamp==0){
                    ConstantData.ad_show_flag = true;
                }else {
                    // For example, an old value of 1,000,000 ms and a current value of 1,095,000
                    // ms give 95 seconds, which passes the 90-second check.
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(curr_timestamp-old_timestamp );
                    Log.e("curr_timestamp"," :: "+curr_timestamp);
                    Log.e("old_timestamp"," :: "+old_timestamp);
                    Log.e("diffInSec"," :: "+diffInSec);
                    if(diffInSec>=90){
                        ConstantData.ad_show_flag=true;
                    }
                }
                Log.e("ConstantData.ad_show_flag"," :: "+ConstantData.ad_show_flag);
                // The current time is saved only when the ad is shown, so the 90-second window is
                // measured from the last ad shown, not from the last visit.
                if (ConstantData.ad_show_flag){
                    ConstantData.ad_show_flag_OnNackPressd=false;
                    clm_sharedPreference.putLong("Curr_Timestamp",curr_timestamp);
                    ConstantData.interstitialAd_show();
                }
            }catch (Exception e){
                Log.e("facebook_ad_Show "," :: "+e.toString());
            }
        }
    }
}
