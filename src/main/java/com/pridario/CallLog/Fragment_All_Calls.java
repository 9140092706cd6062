/*
 * Shows call statistics for the one number picked in the hosting activity. onCreateView reads that
 * entry as JSON from the activity's intent and reads the full stored call list from private shared
 * preferences. It keeps the entries with the same number, counts incoming, outgoing and missed
 * calls, and sums their talk seconds. displayStatistic then fills the header, the counts and the
 * donut percentages, and builds the parallel label, value and colour arrays that
 * setDataForPieChart turns into pie slices. Tapping the call row opens a dialog to dial or text
 * the number.
 */
package com.pridario.CallLog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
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
import com.pridario.CallLog.Favorite.RoundedImageView;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Fragment_All_Calls extends Fragment {


    private PieChart mChart;
    private TextView txtIncoming, txtoutgoing, txtMissed, txtTotalCalls, txttotalhour_incoming, txttotalhour_outgoing, txtName, txtNumber;
    private SharedPreferences preferences;
    private Gson gson;
    /**
     * Starts empty, so the tally loop runs zero times when preferences hold no stored list.
     */
    private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>();
    /**
     * The entry whose number is summarized; it stays null when the "Log Number" extra is missing
     * or empty.
     */
    private CallLogData callLogData;
    /**
     * These three lists collect the matching entries of each type during the tally in
     * onCreateView.
     */
    private ArrayList<CallLogData> incomingCallLogDatas;
    private ArrayList<CallLogData> outgoingCallLogDatas;
    private ArrayList<CallLogData> missedCallLogDatas;
    private ArrayList<CallLogData> callLogDatasToShow;
    private RoundedImageView img_photo;
    /**
     * Mirrors the "contactIdentity" default preference, true when unset; it decides whether the
     * contact photo and stored name are shown or only the number.
     */
    private boolean showContact = true;
    private LinearLayout ll_call, linearStatic;

    private int totalCalls = 0;
    private int incoming = 0;
    private int outgoing = 0;
    private int missed = 0;
    /**
     * The two second fields first hold the summed seconds per direction, then are overwritten with
     * the leftover seconds after hours and minutes are split off.
     */
    private long secondValue_in = 0, minuteValue_in = 0, hourValue_in = 0, secondValue_out = 0, minuteValue_out = 0, hourValue_out = 0;

    private long totalDuration = 0;

    /**
     * Index 0 colours incoming, 1 outgoing and 2 missed; displayStatistic picks by this index so a
     * category keeps its colour when others are dropped.
     */
    public static final int[] MY_COLORS = {Color.argb(255, 0, 114, 187), Color.argb(255, 0, 170, 161), Color.argb(255, 194, 91, 86)};
    private ArrayList<Integer> colors = new ArrayList<Integer>();

    /**
     * yValues, xValues and colors are parallel: index i in each describes the same slice. The
     * size-3 defaults are replaced by displayStatistic.
     */
    private int[] yValues = new int[3];
    /**
     * Ordered labels of the categories with a nonzero count, always in incoming, outgoing, missed
     * order.
     */
    private ArrayList<String> call_data_list = new ArrayList<String>();
    private String xValues[] = new String[3];

    private DonutProgress donut_progress_IncomingValue, donut_progress_OutgoingValue, donut_progress_MissedValue, donut_progress_TotalCallsValue;


    /**
     * Fills default labels and colours in category order; displayStatistic later replaces both
     * with arrays sized to the nonzero categories.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xValues[0] = getActivity().getResources().getString(R.string.incoming);
        xValues[1] = getActivity().getResources().getString(R.string.outgoing);
        xValues[2] = getActivity().getResources().getString(R.string.missed_call);
        for (int c : MY_COLORS) {
            colors.add(c);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_calls, container, false);

        img_photo = (RoundedImageView) view.findViewById(R.id.img_photo);
        txtName = (TextView) view.findViewById(R.id.txtName);
        txtNumber = (TextView) view.findViewById(R.id.txtNumber);

        txtIncoming = (TextView) view.findViewById(R.id.txtIncomingValue);
        txtoutgoing = (TextView) view.findViewById(R.id.txtOutgoingValue);
        txtMissed = (TextView) view.findViewById(R.id.txtMissedValue);
        txtTotalCalls = (TextView) view.findViewById(R.id.txtTotalCallsValue);
        txttotalhour_incoming = (TextView) view.findViewById(R.id.txttotalhour_incoming);
        txttotalhour_outgoing = (TextView) view.findViewById(R.id.txttotalhour_outgoing);
        ll_call = (LinearLayout) view.findViewById(R.id.ll_call);
        linearStatic = (LinearLayout) view.findViewById(R.id.linearStatic);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showContact = sharedPref.getBoolean("contactIdentity", true);

        donut_progress_IncomingValue = (DonutProgress) view.findViewById(R.id.donut_progress_IncomingValue);
        donut_progress_OutgoingValue = (DonutProgress) view.findViewById(R.id.donut_progress_OutgoingValue);
        donut_progress_MissedValue = (DonutProgress) view.findViewById(R.id.donut_progress_MissedValue);
        donut_progress_TotalCallsValue = (DonutProgress) view.findViewById(R.id.donut_progress_TotalCallsValue);

        gson = new Gson();
        String logData = getActivity().getIntent().getStringExtra("Log Number");
        if (logData != null && logData.length() > 0) {
            callLogData = gson.fromJson(logData, CallLogData.class);
        }
        // The stored list is a JSON array under "logDetailsArray" in the private
        // "CallLogPreference" file.
        preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
        // If parsing throws, the exception is dropped and callLogDatas keeps its previous
        // contents, which is the empty list on the first view.
        try {
            // A TypeToken is needed so Gson knows the element type of the generic list, which
            // erasure would otherwise hide.
            Type listType = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();
            String callLogDataList = preferences.getString("logDetailsArray", null);
            if (callLogDataList != null && callLogDataList.length() > 0) {
                callLogDatas = gson.fromJson(callLogDataList, listType);
            }
        } catch (Exception e) {
        }

        // Rebuilt on each view creation so displayStatistic appends to a fresh label list rather
        // than to labels from an earlier view.
        call_data_list = new ArrayList<String>();
        incomingCallLogDatas = new ArrayList<CallLogData>();
        outgoingCallLogDatas = new ArrayList<CallLogData>();
        missedCallLogDatas = new ArrayList<CallLogData>();
        totalDuration = 0;
        // The view can be made again without onCreate, so the counts start over here.
        incoming = 0;
        outgoing = 0;
        missed = 0;
        secondValue_in = 0;
        secondValue_out = 0;
        // The loop expects the selected entry to have been parsed above.
        for (int i = 0; i < callLogDatas.size(); i++) {
            // Numbers match by case-insensitive string equality, and each duration is parsed from
            // a decimal string of seconds.
            if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
                // Every matching entry adds to totalDuration, including types the branches below
                // do not count.
                totalDuration = totalDuration + Long.parseLong(callLogDatas.get(i).getDuration());
                if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                    incomingCallLogDatas.add(callLogDatas.get(i));
                    incoming = incoming + 1;
                    secondValue_in = secondValue_in + Long.parseLong(callLogDatas.get(i).getDuration());
                } else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
                    outgoingCallLogDatas.add(callLogDatas.get(i));
                    outgoing = outgoing + 1;
                    secondValue_out = secondValue_out + Long.parseLong(callLogDatas.get(i).getDuration());
                } else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
                    missedCallLogDatas.add(callLogDatas.get(i));
                    missed = missed + 1;
                }
            }
        }

        // Worked example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "01h 02m
        // 05s"; hours of 100 or more print in full.
        hourValue_in = secondValue_in / 3600;
        minuteValue_in = (secondValue_in % 3600) / 60;
        secondValue_in = secondValue_in % 60;
        String incoming_value = "";
        incoming_value += (hourValue_in < 10 ? "0" + hourValue_in : hourValue_in + "") + "h ";
        incoming_value += (minuteValue_in < 10 ? "0" + minuteValue_in : minuteValue_in + "") + "m ";
        incoming_value += (secondValue_in < 10 ? "0" + secondValue_in : secondValue_in + "") + "s";
        txttotalhour_incoming.setText("" + incoming_value);
        // Same split and zero-padding as the incoming total, applied to outgoing seconds.
        hourValue_out = secondValue_out / 3600;
        minuteValue_out = (secondValue_out % 3600) / 60;
        secondValue_out = secondValue_out % 60;
        String outgoing_value = "";
        outgoing_value += (hourValue_out < 10 ? "0" + hourValue_out : hourValue_out + "") + "h ";
        outgoing_value += (minuteValue_out < 10 ? "0" + minuteValue_out : minuteValue_out + "") + "m ";
        outgoing_value += (secondValue_out < 10 ? "0" + secondValue_out : secondValue_out + "") + "s";
        txttotalhour_outgoing.setText("" + outgoing_value);
        // Only the three counted categories make up the total, so entries of other types are left
        // out.
        totalCalls = incoming + outgoing + missed;
        displayStatistic();

        ll_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fav_dialoge);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenHeight = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;
                // The dialog spans the full screen width and is as tall as its content.
                dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                TextView txtdiloge_name_fav = (TextView) dialog.findViewById(R.id.fav_txtname_dialog);
                TextView txtdialog_num = (TextView) dialog.findViewById(R.id.fav_txtnumber_dialog);
                TextView txt_call_fav = (TextView) dialog.findViewById(R.id.txt_call_fav);
                TextView txt_sms_fav = (TextView) dialog.findViewById(R.id.txt_sms_fav);
                TextView txt_remove_fav = (TextView) dialog.findViewById(R.id.txt_remove_fav);
                TextView txt_cancel_fav = (TextView) dialog.findViewById(R.id.txt_cancel_fav);
                RoundedImageView dialog_img = (RoundedImageView) dialog.findViewById(R.id.fav_contact);

                // The name is copied from the header view, so it follows the same name-or-number
                // choice made in displayStatistic.
                txtdiloge_name_fav.setText("" + txtName.getText().toString());
                if (showContact) {
                    // The contact photo is looked up only when contact identity is on; without a
                    // photo the dialog image is left as laid out.
                    byte conImage[] = ConstantData.getContactPhotoFromNumber(getActivity(), callLogData.getNumber());
                    if (conImage != null)
                        dialog_img.setImageBitmap(BitmapFactory.decodeByteArray(conImage, 0, conImage.length));
                }
                txt_call_fav.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        // ACTION_DIAL opens the dialer with the number filled in instead of
                        // placing the call.
                        Intent call = new Intent(Intent.ACTION_DIAL);
                        call.setData(Uri.parse("tel:" + callLogData.getNumber()));
                        startActivity(call);
                    }
                });
                txt_cancel_fav.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                txt_sms_fav.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // The smsto URI addresses a new message to the number, started with an
                        // empty body.
                        Uri uri = Uri.parse("smsto:" + callLogData.getNumber());
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", "");
                        startActivity(it);
                    }
                });

                // The remove option is hidden, leaving call, SMS and cancel.
                txt_remove_fav.setVisibility(View.GONE);
                txtdialog_num.setText("" + callLogData.getNumber());
                dialog.show();
            }
        });

        return view;
    }

    /**
     * Formats a second count as HH:MM:SS with two-digit padding, for example 3725 gives
     * "01:02:05".
     */
    private String getDurationString(long secondValue) {
        long hourValue = secondValue / 3600;
        long minuteValue = (secondValue % 3600) / 60;
        secondValue = secondValue % 60;
        String outText = "";
        outText += (hourValue < 10 ? "0" + hourValue : hourValue + "") + ":";
        outText += (minuteValue < 10 ? "0" + minuteValue : minuteValue + "") + ":";
        outText += (secondValue < 10 ? "0" + secondValue : secondValue + "");
        return outText;
    }

    /**
     * Expects callLogData to be set; it fills the header, the counts and the donuts, and builds
     * the chart arrays from the tallies.
     */
    private void displayStatistic() {
        if (showContact) {
            byte conImage[] = ConstantData.getContactPhotoFromNumber(getActivity(), callLogData.getNumber());
            if (conImage != null)
                img_photo.setImageBitmap(BitmapFactory.decodeByteArray(conImage, 0, conImage.length));
        }
        if (showContact && callLogData.getName() != null && callLogData.getName().length() > 0) {
            txtName.setText(callLogData.getName());
        } else
            txtName.setText(callLogData.getNumber());
        txtNumber.setText(callLogData.getNumber());

        txtIncoming.setText("" + incoming);
        txtoutgoing.setText("" + outgoing);
        txtMissed.setText("" + missed);
        // A label is added only for a nonzero count, so empty categories get no pie slice.
        if (incoming != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.incoming));
        }
        if (outgoing != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.outgoing));
        }
        if (missed != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.missed_call));
        }

        // Every label in the list matches one of the three strings, so cnt ends equal to the list
        // size.
        int cnt = 0;
        for (int i = 0; i < call_data_list.size(); i++) {
            if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                cnt = cnt + 1;
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                cnt = cnt + 1;
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                cnt = cnt + 1;
            }
        }

        // Example: incoming 4, outgoing 0 and missed 2 give labels [incoming, missed], yValues [4,
        // 2] and colours [MY_COLORS[0], MY_COLORS[2]].
        yValues = new int[cnt];
        xValues = new String[cnt];
        colors = new ArrayList<Integer>();
        for (int i = 0; i < call_data_list.size(); i++) {
            if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                yValues[i] = incoming;
                xValues[i] = getActivity().getResources().getString(R.string.incoming);
                colors.add(MY_COLORS[0]);
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                yValues[i] = outgoing;
                xValues[i] = getActivity().getResources().getString(R.string.outgoing);
                colors.add(MY_COLORS[1]);
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                yValues[i] = missed;
                xValues[i] = getActivity().getResources().getString(R.string.missed_call);
                colors.add(MY_COLORS[2]);
            }
        }
        // The total is written as plain text; only the three category donuts receive a percentage
        // below.
        txtTotalCalls.setText("" + totalCalls);

        // no percentages when no call of a counted type exists
        int incoming_data = totalCalls != 0 ? (incoming * 100) / totalCalls : 0;
        int outgoing_data = totalCalls != 0 ? (outgoing * 100) / totalCalls : 0;
        int missed_data = totalCalls != 0 ? (missed * 100) / totalCalls : 0;

        // Integer division truncates, so with 4 incoming and 2 missed of 6 the donuts show 66 and
        // 33, which sums to 99.
        donut_progress_IncomingValue.setProgress(incoming_data);
        donut_progress_OutgoingValue.setProgress(outgoing_data);
        donut_progress_MissedValue.setProgress(missed_data);
    }

    /**
     * Pairs each yValues count with its x-index i and each xValues label in the same order, so
     * labels, slices and colours line up by index.
     */
    public void setDataForPieChart() {
        ArrayList<Entry> yVals1 = new ArrayList<>();
        for (int i = 0; i < yValues.length; i++) {
            yVals1.add(new Entry(yValues[i], i));
        }
        ArrayList<String> xVals = new ArrayList<>();

        for (int i = 0; i < xValues.length; i++) {
            xVals.add(xValues[i]);
        }


        PieDataSet dataSet = new PieDataSet(yVals1, "");
        // Slices are drawn with 3 units of gap between them, and a selected slice moves out by 5.
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        // Slice values are drawn as whole numbers in white at size 11.
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);

        // Clearing highlights before invalidate keeps a slice chosen earlier from staying selected
        // after the new data is drawn.
        mChart.highlightValues(null);
        mChart.invalidate();

        // An empty description keeps any description text off the chart.
        mChart.setDescription("");

        Legend l = mChart.getLegend();
        // The legend sits centred under the chart, with 7 units between entries across and 5 down.
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);

    }

    /**
     * Formats slice values as whole numbers with grouped thousands, so 1234.0 shows as "1,234" in
     * a locale that groups with commas.
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return "" + mFormat.format(value);
        }
    }
}
