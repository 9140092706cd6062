/*
 * Shows counts, percentages and total talk time for the device call log, split into incoming,
 * outgoing and missed calls. Becoming visible runs an interstitial check that fires at most once
 * per 90 seconds, then calls onResume() directly to refresh the numbers. onResume either reads the
 * whole call log newest first or merges newer rows into a list cached as JSON in shared
 * preferences. getColumnData turns cursor rows into CallLogData objects in the shared callLogDatas
 * list. The totals are then written to the text and donut views, and displayStatistic builds the
 * pie chart arrays from the nonzero categories.
 */
package com.pridario.CallLog.Statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.CallNoteService;
import com.pridario.CallLog.R;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Statistic extends Fragment {
    /**
     * Per-type lists rebuilt from callLogDatas on each refresh that finds calls; they are filled
     * but only the counters feed the views.
     */
    private ArrayList<CallLogData> incomingCallLogDatas;
    private ArrayList<CallLogData> outgoingCallLogDatas;
    private ArrayList<CallLogData> missedCallLogDatas;


    /**
     * Scratch holder for the record being read or classified; getColumnData and onResume both
     * overwrite it.
     */
    private CallLogData callLogData;
    private String lastCallDate, timeValue;
    private TextView txttotal_statiastic, txtMissed_statiastic, txtoutgoing_statiastic
            , txtincoming_statiastic,txttotalhour_incoming,txttotalhour_outgoing;
    private DonutProgress donut_progress_txtincoming_statiastic,donut_progress_txtoutgoing_statiastic,donut_progress_txtMissed_statiastic,donut_progress_txttotal_statiastic;
    /**
     * Master list of call records, newest first, shared by onResume and getColumnData; it persists
     * between refreshes unless a full read replaces it.
     */
    private ArrayList<CallLogData> callLogDatas = new ArrayList<>();

    /**
     * Each _in/_out second field first holds a running sum of durations, then is cut down to the
     * leftover seconds after hours and minutes are taken out.
     */
    private long secondValue_in = 0, minuteValue_in = 0, hourValue_in = 0,secondValue_out = 0,minuteValue_out = 0,hourValue_out = 0;

    private SharedPreferences preferences;
    private ArrayList<Integer> colors = new ArrayList<Integer>();

    /**
     * Pie chart inputs, kept parallel by index; displayStatistic reallocates them to the number of
     * nonzero categories, so the initial length of 3 is only a default.
     */
    private int[] yValues = new int[3];
    private ArrayList<String> call_data_list = new ArrayList<String>();
    private String xValues[] = new String[3];
    /**
     * Fixed slice colours by category: index 0 incoming, 1 outgoing, 2 missed, as picked in
     * displayStatistic.
     */
    public static final int[] MY_COLORS = {
            Color.argb(255, 0, 114, 187),
            Color.argb(255, 0, 170, 161),
            Color.argb(255, 194, 91, 86)
    };
    private PieChart mChart;
    /**
     * Running counters that feed displayStatistic; onResume zeroes the three type counters before
     * each recount.
     */
    private int incoming = 0, outgoing = 0, missed = 0, totalCalls = 0;
    private long totalDuration = 0;
    CLM_SharedPreference clm_sharedPreference;

    public Statistic() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up every view that onResume writes to; onResume must not touch them before this
        // has run.
        View view = inflater.inflate(R.layout.fragment_statistic, container, false);
        txttotal_statiastic = (TextView) view.findViewById(R.id.txttotal_statiastic);
        txtMissed_statiastic = (TextView) view.findViewById(R.id.txtMissed_statiastic);
        txtoutgoing_statiastic = (TextView) view.findViewById(R.id.txtoutgoing_statiastic);
        txtincoming_statiastic = (TextView) view.findViewById(R.id.txtincoming_statiastic);


        txttotalhour_incoming = (TextView) view.findViewById(R.id.txttotalhour_incoming);
        txttotalhour_outgoing = (TextView) view.findViewById(R.id.txttotalhour_outgoing);

        donut_progress_txtincoming_statiastic = (DonutProgress) view.findViewById(R.id.donut_progress_txtincoming_statiastic);
        donut_progress_txtoutgoing_statiastic = (DonutProgress) view.findViewById(R.id.donut_progress_txtoutgoing_statiastic);
        donut_progress_txtMissed_statiastic = (DonutProgress) view.findViewById(R.id.donut_progress_txtMissed_statiastic);
        donut_progress_txttotal_statiastic = (DonutProgress) view.findViewById(R.id.donut_progress_txttotal_statiastic);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible does work; hiding the fragment only updates the superclass
        // state.
        if (isVisibleToUser) {
            try {
                try {
                    // The preference helper is fetched lazily once and reused on later visibility
                    // changes.
                    if (clm_sharedPreference == null) {
                        clm_sharedPreference = CLM_SharedPreference.getInstance(getActivity());
                    }
                    ConstantData.ad_show_flag = false;

                    long old_timestamp = clm_sharedPreference.getLong("Curr_Timestamp");
                    long curr_timestamp = Calendar.getInstance().getTimeInMillis();
                    long diffInSec = 0;
                    // A stored timestamp of 0 is treated as never shown, so the first visible
                    // change always sets the flag.
                    if (old_timestamp == 0) {
                        ConstantData.ad_show_flag = true;
                    } else {
                        diffInSec = TimeUnit.MILLISECONDS.toSeconds(curr_timestamp - old_timestamp);
                        Log.e("curr_timestamp", " :: " + curr_timestamp);
                        Log.e("old_timestamp", " :: " + old_timestamp);
                        Log.e("diffInSec", " :: " + diffInSec);
                        // Throttle window: with the stored time at t, becoming visible at t+60s
                        // gives diffInSec 60 and no call, while t+95s gives 95 and sets the flag.
                        if (diffInSec >= 90) {
                            ConstantData.ad_show_flag = true;
                        }
                    }
                    Log.e("ConstantData.ad_show_flag", " :: " + ConstantData.ad_show_flag);
                    if (ConstantData.ad_show_flag) {
                        ConstantData.ad_show_flag_OnNackPressd = false;
                        // The current time is stored only when the call is made, so the 90 second
                        // window counts from the last time the flag was set, not from the last
                        // time the fragment became visible.
                        clm_sharedPreference.putLong("Curr_Timestamp", curr_timestamp);
                        ConstantData.interstitialAd_show();
                    }
                } catch (Exception e2) {
                    Log.e("facebook_ad_Show ", " :: " + e2.toString());
                }
            } catch (Exception e) {
            }
            // Runs the refresh logic directly, because a fragment in a pager can become visible
            // without a new lifecycle resume.
            onResume();
        }
    }

    @Override
    public void onResume() {
        incoming = 0;
        outgoing = 0;
        missed = 0;
        secondValue_in = 0;
        minuteValue_in = 0;
        hourValue_in = 0;
        secondValue_out = 0;
        minuteValue_out = 0;
        hourValue_out = 0;
        try {
            // A null "LastCallLogDate" selects a full read of the call log; any stored value
            // selects an incremental read on top of the cached list.
            preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
            lastCallDate = preferences.getString("LastCallLogDate", null);

            Uri CALLOGS_CALL_URI = CallLog.Calls.CONTENT_URI;
            String column[] = {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.TYPE,
            };
            Cursor callLogCursor;
            // Full read: a fresh list plus DESC ordering means getColumnData's append mode
            // produces a newest-first list.
            if (lastCallDate == null) {
                callLogDatas = new ArrayList<>();
                callLogCursor = getActivity().getContentResolver().query(CALLOGS_CALL_URI, column, null, null, CallLog.Calls.DATE + " DESC");
                getColumnData(callLogCursor);
            } else {
                try {
                    Gson gson = new Gson();
                    String json = "";
                    Type type = new TypeToken<ArrayList<CallLogData>>() {
                    }.getType();
                    // If the stored JSON is absent or empty, callLogDatas keeps whatever it held
                    // before, and getColumnData decides between append and prepend from that.
                    json = preferences.getString("logDetailsArray", null);
                    if (json != null && json.length() > 0) {
                        callLogDatas = gson.fromJson(json, type);
                    }
                } catch (Exception e) {
                }
                // Long.parseLong makes sure the stored date is numeric; a non-numeric value
                // throws, the outer catch absorbs it and no query is run.
                String new_call_date_previous = String.valueOf(Long.parseLong(lastCallDate));
                String whereCondition = CallLog.Calls.DATE + " > ?";
                String[] whereParams = {new_call_date_previous};
                // New rows are read oldest first (ASC) because getColumnData inserts each at index
                // 0 in incremental mode. With cached [C3, C2, C1] and new rows C4 then C5, the
                // list becomes [C5, C4, C3, C2, C1].
                callLogCursor = getActivity().getContentResolver().query(CALLOGS_CALL_URI, column, whereCondition, whereParams, CallLog.Calls.DATE + " ASC");
                getColumnData(callLogCursor);
            }


        } catch (Exception e) {
        }

        // An empty list skips all view updates and displayStatistic, so the views keep their
        // earlier values.
        if (callLogDatas.size() > 0) {
            call_data_list = new ArrayList<>();
            incomingCallLogDatas = new ArrayList<>();
            outgoingCallLogDatas = new ArrayList<>();
            missedCallLogDatas = new ArrayList<>();
            totalDuration = 0;
            // The local _val counters drive the text and percentages while the fields
            // incoming/outgoing/missed feed the chart; both count the same calls.
            int incoming_val=0, outgoing_val=0, missed_val=0, total_calls_val=0;

                for (int i = 0; i < callLogDatas.size(); i++) {
                    callLogData = callLogDatas.get(i);
                    if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE) {
                        incomingCallLogDatas.add(callLogData);
                        incoming++;
                        incoming_val++;
                        // The text views are rewritten on every matching row, so after the loop
                        // they show the final count.
                        txtincoming_statiastic.setText("" + incoming_val);

                        // Duration is stored as a string; Long.parseLong converts it to seconds to
                        // sum.
                        secondValue_in += Long.parseLong(callLogData.getDuration());


                    } else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE) {
                        outgoing_val++;
                        txtoutgoing_statiastic.setText("" + outgoing_val);
                        secondValue_out += Long.parseLong(callLogData.getDuration());
                        outgoingCallLogDatas.add(callLogData);
                        outgoing++;
                    } else if (callLogData.getType() == CallLog.Calls.MISSED_TYPE) {
                        missed_val++;
                        txtMissed_statiastic.setText("" + missed_val);
                        missedCallLogDatas.add(callLogData);
                        missed++;
                    }
                    // The total is recomputed after each row, so the last value is the sum of the
                    // three counts only.
                    total_calls_val=incoming_val+outgoing_val+missed_val;
                    txttotal_statiastic.setText("" + total_calls_val);

                    try{
                        // Integer division truncates: 1 incoming out of 3 calls gives 33. If no
                        // counted row has been seen yet, total_calls_val is 0 and the
                        // ArithmeticException is swallowed, leaving the donuts unchanged for that
                        // row.
                        int total_incoming_percentage=(incoming_val*100)/total_calls_val;
                        int total_outgoing_percentage=(outgoing_val*100)/total_calls_val;
                        int total_missed_percentage=(missed_val*100)/total_calls_val;
                        donut_progress_txtincoming_statiastic.setProgress(total_incoming_percentage);
                        donut_progress_txtoutgoing_statiastic.setProgress(total_outgoing_percentage);
                        donut_progress_txtMissed_statiastic.setProgress(total_missed_percentage);
                    }catch (Exception e){

                    }

                }

                // Splits total seconds into hours, minutes and seconds: 3725 gives 1 h, 3725 %
                // 3600 = 125 then / 60 = 2 m, 3725 % 60 = 5 s, shown as "01h 02m 05s".
                hourValue_in = secondValue_in / 3600;
                minuteValue_in = secondValue_in % 3600 / 60;
                secondValue_in = secondValue_in % 60;
                // Zero-padding applies only to values under 10; hours of 100 or more print in
                // full.
                timeValue = "" + (hourValue_in < 10 ? "0" + hourValue_in : hourValue_in)
                        + "h "
                        + (minuteValue_in < 10 ? "0" + minuteValue_in : minuteValue_in)
                        + "m "
                        + (secondValue_in < 10 ? "0" + secondValue_in : secondValue_in)
                        + "s";
                txttotalhour_incoming.setText("" + timeValue);

                hourValue_out = secondValue_out / 3600;
                minuteValue_out = secondValue_out % 3600 / 60;
                secondValue_out = secondValue_out % 60;
                timeValue = "" + (hourValue_out < 10 ? "0" + hourValue_out : hourValue_out)
                        + "h "
                        + (minuteValue_out < 10 ? "0" + minuteValue_out : minuteValue_out)
                        + "m "
                        + (secondValue_out < 10 ? "0" + secondValue_out : secondValue_out)
                        + "s";
                txttotalhour_outgoing.setText("" + timeValue);

                // totalCalls uses the field counters, which match the _val locals here because
                // both are zeroed or created at the start of this pass.
                totalCalls = incoming + outgoing + missed;
                displayStatistic();

        }
        super.onResume();
    }

    /**
     * Adds a label only for each category whose count is nonzero, in the order incoming, outgoing,
     * missed. This keeps zero slices out of the chart. call_data_list must be cleared beforehand,
     * as onResume does, or labels repeat.
     */
    private void displayStatistic() {

        if (incoming != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.incoming));
        }
        if (outgoing != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.outgoing));
        }
        if (missed != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.missed_call));
        }

        // Counts labels that match one of the three strings; since only those strings were added,
        // this equals call_data_list.size().
        int number = 0;
        for (int i = 0; i < call_data_list.size(); i++) {
            String type = call_data_list.get(i);
            if (type.equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                number = number + 1;
            } else if (type.equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                number = number + 1;
            } else if (type.equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                number = number + 1;
            }
        }

        yValues = new int[number];
        xValues = new String[number];
        colors = new ArrayList<>();
        // Fills the parallel arrays by list position. For example, incoming 5, outgoing 0, missed
        // 2 gives xValues [incoming, missed], yValues [5, 2] and colors [MY_COLORS[0],
        // MY_COLORS[2]].
        for (int i = 0; i < call_data_list.size(); i++) {
            //Y Values
            String type_of_list = call_data_list.get(i);

            if (type_of_list.equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                yValues[i] = incoming;
                xValues[i] = getActivity().getResources().getString(R.string.incoming);
                colors.add(MY_COLORS[0]);

            } else if (type_of_list.equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                yValues[i] = outgoing;
                xValues[i] = getActivity().getResources().getString(R.string.outgoing);
                colors.add(MY_COLORS[1]);

            } else if (type_of_list.equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                yValues[i] = missed;
                xValues[i] = getActivity().getResources().getString(R.string.missed_call);
                colors.add(MY_COLORS[2]);
            }
        }
    }

    /**
     * Needs mChart set and displayStatistic already run, since it reads yValues, xValues and
     * colors as they stand. Each Entry's x index is its array position, which ties it to the
     * matching label in xVals.
     */
    public void setDataForPieChart() {
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        for (int i = 0; i < yValues.length; i++) {
            yVals.add(new Entry(yValues[i], i));
        }

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < xValues.length; i++) {
            xVals.add(xValues[i]);
        }

        // The empty label leaves the data set unnamed; the legend entries come from the xVals
        // labels.
        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);

        // Values are drawn with MyValueFormatter, so slice values show as whole numbers.
        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);


        // undo all highlights
        mChart.highlightValues(null);
        // Redraws the chart after the new data and the cleared highlights are applied.
        mChart.invalidate();
        mChart.setDescription("");
        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);
    }

    /**
     * Formats slice values with grouping and no decimals: 1234.6 is shown as "1,235".
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "" + mFormat.format(value);
        }
    }
    /**
     * Turns every row of the cursor into a CallLogData in callLogDatas and always closes the
     * cursor, even if reading throws. An empty cursor adds nothing and leaves the list as it was.
     */
    private void getColumnData(Cursor currentCursor) {
        try {
            if (currentCursor.moveToFirst()) {
                int nameColumn = currentCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberColumn = currentCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int dateColumn = currentCursor.getColumnIndex(CallLog.Calls.DATE);
                int durationColumn = currentCursor.getColumnIndex(CallLog.Calls.DURATION);
                int typeColumn = currentCursor.getColumnIndex(CallLog.Calls.TYPE);


                // Mode is chosen from the list state: an empty or null list means a first load
                // that appends in cursor order, and a non-empty list means new rows are prepended.
                boolean incrementalRead = false;
                if (callLogDatas == null || callLogDatas.size() == 0) {
                    callLogDatas = new ArrayList<CallLogData>();
                } else {
                    incrementalRead = true;
                }
                System.out.println("Reading Call Details: ");
                do {
                    String callerName = currentCursor.getString(nameColumn);
                    String callNumber = currentCursor.getString(numberColumn);
                    long callDate = currentCursor.getLong(dateColumn);
                    String callDuration = currentCursor.getString(durationColumn);
                    int call_type = currentCursor.getInt(typeColumn);
                    callLogData = new CallLogData();

                    // On API 23 and up the name comes from CallNoteService.getContactName by
                    // number; on earlier versions the CACHED_NAME column is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        callLogData.setName(CallNoteService.getContactName(getActivity(), callNumber));
                    } else {
                        callLogData.setName(callerName);
                    }
                    callLogData.setNumber(callNumber);
                    callLogData.setDate(callDate);
                    callLogData.setDuration(callDuration);
                    callLogData.setType(call_type);
                    // The contact URI is looked up per row from the number through ConstantData,
                    // once for each record read.
                    callLogData.setUri(ConstantData.getContactURIFromNumber(getActivity(),callNumber));

                    // Prepending in incremental mode keeps the list newest first, provided the
                    // query returned rows in ascending date order.
                    if (incrementalRead) {
                        callLogDatas.add(0, callLogData);
                    } else {
                        callLogDatas.add(callLogData);
                    }
                } while (currentCursor.moveToNext());
            }
        } finally {
            currentCursor.close();
        }
    }


}
