/*
 * Shows the device call log in a searchable RecyclerView list, with a null entry standing for an
 * ad row before every ten calls, and can export the loaded calls to a CSV or Excel file and share
 * it. onCreateView checks or requests permissions and starts a background load; refreshData
 * queries the call log provider, either fully or only for calls newer than the last saved date. It
 * merges the result into callLogDatas, and setCallLogData then saves that list as JSON in shared
 * preferences and builds the adapter. The adapter's Filter and onResume rebuild the list from
 * callLogDatas, so every display path starts from that one field.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.Favorite.RoundedImageView;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.DrawableManager;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class Fragment_Call_logs extends Fragment {

    /**
     * Adapter attached to lstCallLog; it stays null until a load task's onPostExecute has run
     * setCallLogData, which is why the search watcher and onResume check it before use.
     */
    private CallLogAdapter callLogAdapter;
    private CallLogData callLogData;
    private DrawableManager drawableManager;
    /**
     * Call entries held newest first and with no null items; they are the source for search,
     * export and the JSON cache.
     */
    private ArrayList<CallLogData> callLogDatas;
    /**
     * Copy of callLogDatas with null ad slots inserted; only the adapter built in setCallLogData
     * uses it.
     */
    private ArrayList<CallLogData> callLogDatas_Ads;
    private TextView txtNoLogs;

    private RecyclerView lstCallLog;
    private EditText edtSearch;
    public static final String SharedPrefName = "CallLogPreference";
    /**
     * Key for the epoch-millisecond date of the newest loaded call, stored as a String; its
     * presence switches refreshData to incremental loading.
     */
    public static final String LAST_CALL_DATE = "LastCallLogDate";
    /**
     * Key for the Gson JSON array of every loaded CallLogData, read back by refreshData and by
     * onResume.
     */
    public static final String LOG_DETAILS_ARRAY = "logDetailsArray";
    /**
     * Intent extra key under which a clicked row's CallLogData is passed to the detail screen as
     * JSON.
     */
    public static final String LOG_NUMBER = "Log Number";
    public static final String CONTACT_IDENTITY = "ContactIdentity";
    private String lastCallDate;
    private boolean showContact = true;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Produces text such as "05-03-2020, 14:07:09"; the export code splits it at the single space
     * into date and time parts.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
    /**
     * Scratch values for splitting a duration into hours, minutes and seconds; each binding or
     * export step overwrites them, so they only hold meaning within one call.
     */
    private long secondValue = 0, minuteValue = 0, hourValue = 0;
    private boolean dialogFlag = false;

    private LinearLayout adView;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ActionBar actionBar;
    private ImageView img_all_contact;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private final int REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG=121;
    private final int REQUEST_CODE_ASK_PERMISSIONS_OneAudience = 122;
    private final int REQUEST_CODE_ASK_PERMISSIONS_READ_EXTERNAL_STORAGE = 123;

    /**
     * Export target folder "callLog" on external storage; both export methods write their
     * fixed-name files here.
     */
    private File dir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
    private String path_CSV, path_Excel;
    /**
     * Chooses which export runs once the storage permission request returns: true for CSV, false
     * for Excel.
     */
    private boolean isCsv = false;

    /**
     * Mirrors the persisted "once_call_permission" flag, which is false until the first load task
     * finishes and decides whether the one-time blocking progress dialog is shown.
     */
    private boolean once_call_permission=false;
    private CLM_SharedPreference clm_sharedPreference;
    private ProgressDialog dialog_permission;
    private SharedPreferences sp;


    /**
     * Inflates the layout, reads preferences, wires up search and starts the first load. On
     * Android M and above the load waits for a granted contacts permission, otherwise it starts at
     * once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_logs, container, false);

        // preferences first points to the default store but is replaced below by the private
        // "CallLogPreference" store, which is the one the cache keys are read from and written to;
        // sp keeps the default store for the contact-identity setting.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();
        clm_sharedPreference = CLM_SharedPreference.getInstance(getActivity());
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showContact = sp.getBoolean("contactIdentity", true);
        txtNoLogs = (TextView) rootView.findViewById(R.id.txtNoLogs);
        edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        lstCallLog = (RecyclerView) rootView.findViewById(R.id.lstCallLog);
        drawableManager = new DrawableManager();
        preferences = getActivity().getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        lastCallDate = preferences.getString(LAST_CALL_DATE, null);

        // An empty query rebuilds a plain adapter from callLogDatas, while any other text goes
        // through the adapter's Filter.
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    if (callLogDatas != null) {
                        callLogAdapter = new CallLogAdapter(getActivity(), callLogDatas);
                        lstCallLog.setHasFixedSize(true);
                        // The list keeps the one divider it got when first loaded.
                        if (lstCallLog.getItemDecorationCount() == 0)
                            lstCallLog.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
                        mLayoutManager = new LinearLayoutManager(getActivity());
                        lstCallLog.setLayoutManager(mLayoutManager);
                        lstCallLog.setAdapter(callLogAdapter);
                    }
                } else if (callLogAdapter != null) {
                    // callLogAdapter exists only once a load task has finished; until then there
                    // is nothing to search.
                    callLogAdapter.getFilter().filter(s);
                }
            }
        });

        // Runtime permissions only exist from Android M; earlier versions grant them at install
        // time, so that branch loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                // The result arrives in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG, where only the first result
                // (READ_CONTACTS) is checked before RetrieveData_first_time is started.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG);
            } else {
                try {
                    RetrieveData task_call = new RetrieveData();
                    task_call.execute();
                } catch (Exception e) {
                    Log.e("OneAudience", e.toString() + "");
                }
            }
        } else {
            // On the very first run a non-cancelable progress dialog blocks the screen until
            // RetrieveData's onPostExecute dismisses it and sets the flag to true.
            once_call_permission = clm_sharedPreference.getBoolean("once_call_permission");
            if (!once_call_permission) {
                dialog_permission = new ProgressDialog(getActivity());
                dialog_permission.setTitle(getString(R.string.dialog_title));
                dialog_permission.setMessage(getString(R.string.dialog_text));
                dialog_permission.setCancelable(false);
                dialog_permission.show();
            }
            RetrieveData task_call = new RetrieveData();
            task_call.execute();
        }
        Log.e("oncreate", "");
        return rootView;
    }

    /**
     * Runs each time the pager makes this page visible or hidden, possibly before onCreateView,
     * which is why the preference helper may still need creating here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            try {
                if (clm_sharedPreference == null) {
                    clm_sharedPreference = CLM_SharedPreference.getInstance(getActivity());
                }
                ConstantData.ad_show_flag = false;
                long old_timestamp = clm_sharedPreference.getLong("Curr_Timestamp");
                long current_timestamp = Calendar.getInstance().getTimeInMillis();
                // A zero stored timestamp means no interstitial has been shown yet, so the first
                // visit always qualifies.
                if (old_timestamp == 0) {
                    ConstantData.ad_show_flag = true;
                } else {
                    // Example: stored 1,000,000 ms and now 1,095,000 ms give a diff of 95,000 ms,
                    // i.e. 95 s, which is at least 90, so the ad flag is set.
                    long diff = current_timestamp - old_timestamp;
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);

                    Log.e("curr_timestamp", " :: " + current_timestamp);
                    Log.e("old_timestamp", " :: " + old_timestamp);
                    Log.e("diffInSec", " :: " + diffInSec);

                    // show the interstitial at most once every 90 seconds
                    if (diffInSec >= 90) {
                        ConstantData.ad_show_flag = true;
                    }
                }

                Log.e("ConstantData.ad_show_flag", " :: " + ConstantData.ad_show_flag);

                if (ConstantData.ad_show_flag) {
                    ConstantData.ad_show_flag_OnNackPressd = false;
                    // The timestamp is saved only when an ad is actually shown, so the 90-second
                    // window counts from the last shown ad and not from the last visit.
                    clm_sharedPreference.putLong("Curr_Timestamp", current_timestamp);
                    ConstantData.interstitialAd_show();
                }
            } catch (Exception e) {
                Log.e("facebook_ad_Show ", " :: " + e.toString());
            }
        }
    }

    /**
     * Re-reads the "contactIdentity" setting, which may have changed on another screen, and
     * reloads from the cache when ConstantData.deleteFlag is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "");
        // showContact is read by onBindViewHolder, so a change only needs a rebind of the visible
        // rows, not a reload.
        boolean flag = sp.getBoolean("contactIdentity", true);
        if (flag != showContact) {
            showContact = flag;

            if (callLogDatas != null && callLogAdapter != null) {
                callLogAdapter.notifyDataSetChanged();
            }
        }
        // When ConstantData.deleteFlag is set, the list is reloaded from the cached JSON in
        // CallLogPreference and given to a new adapter. The flag is not cleared here.
        if (ConstantData.deleteFlag) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<CallLogData>>() {
                }.getType();
                String jsonCall = preferences.getString(LOG_DETAILS_ARRAY, null);
                if (jsonCall != null) {
                    if (jsonCall.length() > 0) {
                        callLogDatas = gson.fromJson(jsonCall, type);
                    }
                }
            } catch (Exception e) {
            }

            // The adapter is replaced only if one already exists; the new one is given
            // callLogDatas, which holds no ad slots.
            if (callLogDatas != null && callLogAdapter != null) {
                callLogAdapter = new CallLogAdapter(getActivity(), callLogDatas);
                lstCallLog.setAdapter(callLogAdapter);
            }
            // Toggles between the "no logs" text and the list so that exactly one of them is
            // visible.
            if (callLogDatas.size() == 0) {
                txtNoLogs.setVisibility(View.VISIBLE);
                lstCallLog.setVisibility(View.GONE);
            } else {
                txtNoLogs.setVisibility(View.GONE);
                lstCallLog.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the search result from callLogDatas, not from the adapter's current list, so each
     * query searches all calls and the result holds no ad slots. Example: "an" matches a call
     * named "Anna", and "555" matches a nameless call with number "+1 555 0100".
     */
    protected ArrayList<CallLogData> getFilteredResults(CharSequence constraint) {
        ArrayList<CallLogData> filteredList = new ArrayList<CallLogData>();
        String name = null;
        try {
            // Any exception ends the scan early but still returns the matches found so far.
            for (int i = 0; i < callLogDatas.size(); i++) {
                CallLogData callLogData_search = callLogDatas.get(i);

                name = callLogData_search.getName();
                String number = callLogData_search.getNumber();
                // Matching is a case-insensitive substring test on the name, then on the number,
                // so calls without a name are found by their number.
                if (name != null && name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    filteredList.add(callLogData_search);
                } else if (number != null && !number.equals("")) {
                    if (number.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(callLogData_search);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Story Name", name + "");
            Log.e("get Filter Result()", e.toString());
        }
        return filteredList;
    }

    /**
     * Queries the provider for calls in a date window and merges them into callLogDatas through
     * getColumnData, which prepends them when the list already has entries.
     */
    private void filterCallLog_Date(long startDate, long endDate) {
        Uri callLogUri = CallLog.Calls.CONTENT_URI;
        String[] projection = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE};
        Calendar cal = Calendar.getInstance();
        cal.set(2014, Calendar.JANUARY, 20);
        long filterDate = cal.getTimeInMillis();
        Log.e("Fitered Date:- ", simpleDateFormat.format(filterDate) + "");
        // startDate is the lower bound and endDate the upper, both inclusive and in epoch
        // milliseconds.
        String[] selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate)};
        ContentResolver contentResolver = getActivity().getContentResolver();
        // No sort order is given, so rows come in the provider's default order.
        Cursor cursor_filter = contentResolver.query(callLogUri, projection, CallLog.Calls.DATE + " >= ? and " +
                CallLog.Calls.DATE + " <= ?", selectionArgs, null);
        getColumnData(cursor_filter);
    }

    /**
     * Loads calls into callLogDatas on the worker thread. Without a saved last date it reads the
     * whole log newest first. With one it first restores the JSON cache and then fetches only
     * newer calls in ascending order, so prepending each puts the newest on top.
     */
    private void refreshData() {
        Uri callLogUri = CallLog.Calls.CONTENT_URI;
        String[] projection = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE};
        // A null lastCallDate means nothing was cached yet, so the full log is read; the DESC
        // order fits getColumnData appending to an empty list.
        if (lastCallDate == null) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor cursor = contentResolver.query(callLogUri, projection, null, null, CallLog.Calls.DATE + " DESC");
            getColumnData(cursor);
        } else {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<CallLogData>>() {
                }.getType();
                // A missing or empty cache leaves callLogDatas unchanged; a JSON parse error is
                // swallowed the same way.
                String jsonCall = preferences.getString(LOG_DETAILS_ARRAY, null);
                if (jsonCall != null) {
                    if (jsonCall.length() > 0) {
                        callLogDatas = gson.fromJson(jsonCall, type);
                    }
                }
            } catch (Exception e) {
            }
            // Example: cache [t=300, t=200] and provider rows t=400, t=500 in ASC order;
            // prepending 400 then 500 yields [500, 400, 300, 200], newest first.
            long milliSeconds = Long.parseLong(lastCallDate);
            String[] selectionArgs = new String[]{String.valueOf(milliSeconds)};
            ContentResolver contentResolver = getActivity().getContentResolver();

            // The strict ">" keeps the call at exactly lastCallDate, which is already cached, from
            // being added twice.
            Cursor cursor = contentResolver.query(callLogUri, projection, CallLog.Calls.DATE + " > ?", selectionArgs, CallLog.Calls.DATE + " ASC");
            getColumnData(cursor);
        }
    }

    /**
     * Runs on the UI thread after a load. It persists the newest date and the full list, derives
     * the ad-slotted list and binds it to a new adapter. It shows the empty-state text when there
     * is nothing to list.
     */
    public void setCallLogData() {
        // A failed or empty first load leaves callLogDatas null; an empty list lets the code below
        // run and show the empty state without saving anything.
        if (callLogDatas == null) {
            callLogDatas = new ArrayList<CallLogData>();
        } else if (callLogDatas.size() > 0) {
            // Index 0 holds the newest call (refreshData's order rules), so its date becomes the
            // lower bound for the next incremental query.
            lastCallDate = String.valueOf(callLogDatas.get(0).getDate());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LAST_CALL_DATE, lastCallDate);
            //store data in Shared preference
            Gson gson = new Gson();
            String jsonCall = gson.toJson(callLogDatas);
            editor.putString(LOG_DETAILS_ARRAY, jsonCall);
            editor.commit();
        }

        Log.e("callLogDatas.size ", callLogDatas.size() + "");
        callLogDatas_Ads = new ArrayList<>();
        Log.e("callLogDatas.size ", callLogDatas.size() + "");
        // a null entry marks an ad slot before every 10 log entries
        for (int i = 0; i < callLogDatas.size(); i++) {
            // Example: 25 calls give nulls before indexes 0, 10 and 20, so 28 items, with
            // positions 0, 11 and 22 as ad rows.
            if (i % 10 == 0) {
                Log.e("i ", i + "");
                callLogDatas_Ads.add(null);
            }
            callLogDatas_Ads.add(callLogDatas.get(i));
        }

        Log.e("callLogDatas_Ads.size ", callLogDatas_Ads.size() + "");
        // The adapter gets callLogDatas_Ads, so the adapter's row positions do not line up with
        // callLogDatas indexes.
        callLogAdapter = new CallLogAdapter(getActivity(), callLogDatas_Ads);
        lstCallLog.setHasFixedSize(true);
        lstCallLog.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(getActivity());
        lstCallLog.setLayoutManager(mLayoutManager);
        lstCallLog.setAdapter(callLogAdapter);
        callLogAdapter.notifyDataSetChanged();

        // With no calls the list gets no ad slots either, so a size of zero here means no calls at
        // all.
        if (callLogDatas_Ads.size() == 0) {
            txtNoLogs.setVisibility(View.VISIBLE);
            lstCallLog.setVisibility(View.GONE);
        } else {
            txtNoLogs.setVisibility(View.GONE);
            lstCallLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns each cursor row into a CallLogData and adds it to callLogDatas, always closing the
     * cursor in the finally block. The list is appended to when it starts null or empty, and each
     * row is inserted at index 0 otherwise.
     */
    private void getColumnData(Cursor managedCursor) {
        try {
            // An empty cursor adds nothing and leaves callLogDatas as it was, including null.
            if (managedCursor.moveToFirst()) {
                int nameCol = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberCol = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int dateCol = managedCursor.getColumnIndex(CallLog.Calls.DATE);
                int durationCol = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
                int typeCol = managedCursor.getColumnIndex(CallLog.Calls.TYPE);

                // new entries go to the front when appending to existing data
                boolean prependRows = true;
                if (callLogDatas == null || callLogDatas.size() == 0) {
                    callLogDatas = new ArrayList<CallLogData>();
                    prependRows = false;
                }

                System.out.println("Reading Call Details: ");
                do {
                    String nameP = managedCursor.getString(nameCol);
                    String numberP = managedCursor.getString(numberCol);
                    long dateP = managedCursor.getLong(dateCol);
                    String durationP = managedCursor.getString(durationCol);
                    int typeP = managedCursor.getInt(typeCol);

                    callLogData = new CallLogData();
                    // From Android M the name comes from a live contact lookup by number instead
                    // of the provider's cached name column.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String contectName = CallNoteService.getContactName(getActivity(), numberP);
                        callLogData.setName(contectName);
                    } else {
                        callLogData.setName(nameP);
                    }

                    callLogData.setNumber(numberP);
                    callLogData.setDate(dateP);
                    callLogData.setDuration(durationP);
                    callLogData.setType(typeP);

                    // Stores the contact URI for the number on each entry so the adapter can load
                    // the contact photo without another lookup.
                    String uri = ConstantData.getContactURIFromNumber(getActivity(), numberP);
                    callLogData.setUri(uri);
                    // Prepending relies on the incremental query's ascending order to end with the
                    // newest call at index 0.
                    if (prependRows) {
                        callLogDatas.add(0, callLogData);
                    } else {
                        callLogDatas.add(callLogData);
                    }
                } while (managedCursor.moveToNext());
            }
        } finally {
            managedCursor.close();
        }
    }

    /**
     * Writes callLogDatas to an .xls sheet: a header row, then one row per call with name, number,
     * date, time, duration and call type. It asks the media scanner to index the file and opens a
     * share chooser. Every exception is caught and only printed.
     */
    private void exportToExcel() {
        WritableWorkbook workbook;

        try {
            // path_Excel records a temporary file created in the app cache directory; the workbook
            // itself is written to excelPath in the export folder.
            File file = File.createTempFile("callLog_Excel", ".xls", getActivity().getCacheDir());
            path_Excel = file.getAbsolutePath();
            Log.e("XLS Path:",path_Excel);
            String excelPath = dir.getAbsolutePath() + "/" + "callLog_Excel" + ".xls";
            Log.e("XLS File Path 2:",excelPath);
            // The fixed file name means each export replaces the previous one.
            workbook = Workbook.createWorkbook(new File(excelPath));
            WritableSheet sheet = workbook.createSheet("First Sheet", 0);
            Label label = null;
            // Columns 0 to 5 in this order must match the per-row loop below so each value sits
            // under its header.
            for (int col = 0; col <= 5; col++) {
                if (col == 0) {
                    label = new Label(col, 0, "Name");
                } else if (col == 1) {
                    label = new Label(col, 0, "Number");
                } else if (col == 2) {
                    label = new Label(col, 0, "Date");
                } else if (col == 3) {
                    label = new Label(col, 0, "Time");
                } else if (col == 4) {
                    label = new Label(col, 0, "Call Duration");
                } else if (col == 5) {
                    label = new Label(col, 0, "type");
                }
                sheet.addCell(label);
            }

            String type = "", dateS, timeS, duration, time_stamp;
            for (int row = 0; row < callLogDatas.size(); row++) {
                callLogData = callLogDatas.get(row);
                // Example: "05-03-2020, 14:07:09" has its space at index 11, so the time is
                // "14:07:09" and substring(0, 10) gives the date "05-03-2020" without the comma.
                time_stamp = simpleDateFormat.format(callLogData.getDate()).toString();
                timeS = time_stamp.substring(time_stamp.indexOf(" ") + 1);
                dateS = time_stamp.substring(0, time_stamp.indexOf(" ") - 1);

                // Missed and rejected calls share the "Miss call" label; any other type gets an
                // empty cell.
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE) {
                    type = "Incoming";
                } else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE) {
                    type = "Outgoing";
                } else if (callLogData.getType() == CallLog.Calls.MISSED_TYPE || callLogData.getType() == CallLog.Calls.REJECTED_TYPE) {
                    type = "Miss call";
                } else {
                    type = "";
                }
                // Duration is stored in seconds as a String. Example: "3725" gives 1 hour, 3725 %
                // 3600 / 60 = 2 minutes and 5 seconds, shown as "01:02:05".
                secondValue = Long.parseLong(callLogData.getDuration());
                hourValue = secondValue / 3600;
                minuteValue = secondValue % 3600 / 60;
                secondValue = secondValue % 60;

                String hour, minute, second;
                hour = hourValue < 10 ? "0" + hourValue : hourValue + "";
                minute = (minuteValue < 10 ? "0" + minuteValue : minuteValue + "");
                second = secondValue < 10 ? "0" + secondValue : secondValue + "";
                duration = hour + ":" + minute + ":" + second;

                for (int col = 0; col <= 5; col++) {
                    if (col == 0) {
                        label = new Label(col, row + 1, callLogData.getName());
                    } else if (col == 1) {
                        label = new Label(col, row + 1, callLogData.getNumber());
                    } else if (col == 2) {
                        label = new Label(col, row + 1, dateS);
                    } else if (col == 3) {
                        label = new Label(col, row + 1, timeS);
                    } else if (col == 4) {
                        label = new Label(col, row + 1, duration);
                    } else if (col == 5) {
                        label = new Label(col, row + 1, type);
                    }
                    sheet.addCell(label);
                }
            }
            // write must come before close for the workbook to be written to disk.
            workbook.write();
            workbook.close();

            // From KitKat a scan of the single file is requested; older versions get a
            // mounted-media broadcast instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(excelPath);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + excelPath)));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("application/vnd.ms-excel");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + excelPath));
            startActivity(Intent.createChooser(sharingIntent, "Send email..."));
        } catch (RowsExceededException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same six columns as exportToExcel to a CSV in the export folder, then scans and
     * shares it like the Excel export. Only IOException is caught here.
     */
    private void exportToCSV() {
        String type = "", dateS, timeS, duration, time_stamp;
        try {
            String csvPath = dir.getAbsolutePath() + "/" + "callLog_csv" + ".csv";
            CSVWriter csvWriter = null;
            // The fixed path means each export replaces the previous CSV.
            csvWriter = new CSVWriter(new FileWriter(csvPath));
            String[] recods = new String[]{"Name", "Number", "Date", "Time", "Call Duration", "type"};
            csvWriter.writeNext(recods);

            String hour, minute, second;
            List<String[]> allRow = new ArrayList<String[]>();

            for (int row = 0; row < callLogDatas.size(); row++) {
                callLogData = callLogDatas.get(row);

                time_stamp = simpleDateFormat.format(callLogData.getDate()).toString();
                timeS = time_stamp.substring(time_stamp.indexOf(" ") + 1);
                dateS = time_stamp.substring(0, time_stamp.indexOf(" ") - 1);
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE) {
                    type = "Incoming";
                } else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE) {
                    type = "Outgoing";
                } else if (callLogData.getType() == CallLog.Calls.MISSED_TYPE || callLogData.getType() == CallLog.Calls.REJECTED_TYPE) {
                    type = "Miss call";
                } else {
                    type = "";
                }
                secondValue = Long.parseLong(callLogData.getDuration());
                hourValue = secondValue / 3600;
                minuteValue = secondValue % 3600 / 60;
                secondValue = secondValue % 60;

                hour = hourValue < 10 ? "0" + hourValue : hourValue + "";
                minute = (minuteValue < 10 ? "0" + minuteValue : minuteValue + "");
                second = secondValue < 10 ? "0" + secondValue : secondValue + "";
                duration = hour + ":" + minute + ":" + second;
                // The value order must match the header array written above.
                String[] rowData = new String[]{callLogData.getName(), callLogData.getNumber(), dateS, timeS, duration, type};
                allRow.add(rowData);
            }

            // All data rows are written in one call after the header, and close flushes them to
            // the file.
            csvWriter.writeAll(allRow);
            csvWriter.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(csvPath);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + csvPath)));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/csv");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + csvPath));
            startActivity(Intent.createChooser(sharingIntent, "Send email..."));
        } catch (IOException e) {
            Log.e("Exception Exporting CSV file.", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Binds either the ad-slotted list or a plain or filtered list; a null item becomes an ad row
     * and any other item a call row. It reads showContact, drawableManager and simpleDateFormat
     * from the enclosing fragment.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        private ArrayList<CallLogData> callLog_list_adpt;
        private Activity activity;
        private LayoutInflater layoutInflater;

        /**
         * Leaves the list null, so getItemCount would fail until a list is set; the load and
         * search paths use the two-argument constructor.
         */
        public CallLogAdapter() {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public CallLogAdapter(Activity activity, ArrayList<CallLogData> callLog_list_adpt) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.callLog_list_adpt = callLog_list_adpt;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            // Counts ad slots too when the list came from callLogDatas_Ads.
            return callLog_list_adpt.size();
        }

        // 2 = ad row, 0 = call log row
        @Override
        public int getItemViewType(int position) {
            return callLog_list_adpt.get(position) == null ? 2 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Ad rows are inflated but given no data here.
            if (holder.getItemViewType() == 0) {
                MyViewHolder myHolder = (MyViewHolder) holder;

                try {
                    // The photo is loaded only when contact identity is on and a contact URI was
                    // found for the number.
                    if (showContact) {
                        if (callLog_list_adpt.get(position).getUri() != null) {
                            drawableManager.fetchDrawablefromURI(getActivity(), callLog_list_adpt.get(position).getUri(), myHolder.imgUser, false);
                        }
                    }
                    Log.e("Image_uri", "" + callLog_list_adpt.get(position).getUri());
                } catch (Exception e) {
                    Log.e("Error DrawableManager", "" + e.toString());
                }
                try {
                    int type = callLog_list_adpt.get(position).getType();
                    if (type == CallLog.Calls.INCOMING_TYPE) {
                        myHolder.imgIsIncoming.setImageResource(R.drawable.incoming_);
                    } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                        myHolder.imgIsIncoming.setImageResource(R.drawable.outgoing_);
                    } else if (type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE) {
                        myHolder.imgIsIncoming.setImageResource(R.drawable.missed_call);
                    }

                    // With contact identity off, or with no name, the number is shown as the
                    // title.
                    if (showContact) {
                        if (callLog_list_adpt.get(position).getName() == null || callLog_list_adpt.get(position).getName().length() <= 0) {
                            myHolder.txtTitle.setText(callLog_list_adpt.get(position).getNumber());
                        } else {
                            myHolder.txtTitle.setText(callLog_list_adpt.get(position).getName());
                        }
                    } else {
                        myHolder.txtTitle.setText(callLog_list_adpt.get(position).getNumber());
                    }

                    myHolder.txtDateTime.setText(simpleDateFormat.format(callLog_list_adpt.get(position).getDate()).toString());
                    // Spaces are removed from the displayed number only; the stored number is
                    // unchanged.
                    String phonenumber = callLog_list_adpt.get(position).getNumber().replace(" ", "");
                    myHolder.txtNumber.setText(phonenumber);
                    secondValue = Long.parseLong(callLog_list_adpt.get(position).getDuration());
                    hourValue = secondValue / 3600;
                    minuteValue = secondValue % 3600 / 60;
                    secondValue = secondValue % 60;

                    String hour, minute, second;
                    hour = hourValue < 10 ? "0" + hourValue : hourValue + "";
                    minute = (minuteValue < 10 ? "0" + minuteValue : minuteValue + "");
                    second = secondValue < 10 ? "0" + secondValue : secondValue + "";
                    myHolder.txtDuration.setText(hour + ":" + minute + ":" + second);

                    // The position is kept in the tag so the shared click listener can find the
                    // item; it indexes callLog_list_adpt, whether that list is slotted or
                    // filtered.
                    myHolder.ll_main.setTag(position);
                    myHolder.ll_main.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View mView) {
                            // The full entry is sent to new_CallLogDetail as Gson JSON under
                            // LOG_NUMBER.
                            int pos = Integer.parseInt(mView.getTag().toString());

                            callLogData = callLog_list_adpt.get(pos);
                            Gson gson = new Gson();
                            String jsonCalllogData = gson.toJson(callLogData);

                            Intent detailIntent = new Intent(getActivity(), new_CallLogDetail.class);
                            detailIntent.putExtra(LOG_NUMBER, jsonCalllogData);
                            startActivity(detailIntent);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

        /**
         * Holder for an ad row; it only looks up the container that the ad view goes into.
         */
        public class MyViewHolderAds extends RecyclerView.ViewHolder {
            public LinearLayout medium_rectangle_view;

            public MyViewHolderAds(View itemView) {
                super(itemView);
                medium_rectangle_view = (LinearLayout) itemView.findViewById(R.id.medium_rectangle_view);
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtTitle, txtNumber, txtDateTime, txtDuration;
            RoundedImageView imgUser;
            ImageView imgIsIncoming;
            LinearLayout ll_main;

            public MyViewHolder(View itemView) {
                super(itemView);

                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtNumber = (TextView) itemView.findViewById(R.id.txtNumber);
                txtDateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
                txtDuration = (TextView) itemView.findViewById(R.id.txtDuration);
                ll_main = (LinearLayout) itemView.findViewById(R.id.ll_main);

                imgUser = (RoundedImageView) itemView.findViewById(R.id.imgUser);
                imgIsIncoming = (ImageView) itemView.findViewById(R.id.imgIsIncoming);
            }
        }

        /**
         * Picks the layout by getItemViewType: 0 for a call row, 2 for an ad row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_calllog, parent, false);
                    Log.e("onCreateViewHolder", "");
                    return new MyViewHolder(v);
                case 2:
                    View adds_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.medium_rectangle_ad, parent, false);
                    return new MyViewHolderAds(adds_view);
            }
            // Reached only for a view type other than 0 or 2, which getItemViewType never returns.
            return null;
        }

        /**
         * Each call makes a new Filter. Android runs performFiltering on a worker thread and
         * publishResults on the UI thread.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("PUBLISHING RESULTS for: ", constraint + "");

                    // The adapter's list is replaced by the result, so the view drops ad slots
                    // until a reload or a cleared search rebuilds it.
                    callLog_list_adpt = (ArrayList<CallLogData>) results.values;
                    callLogAdapter.notifyDataSetChanged();
                    Log.e("search::", callLog_list_adpt.size() + "");
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Log.d("**** PERFORM FILTERING for: ", constraint + "");

                    // An empty constraint yields an empty list, but the search watcher never
                    // filters on empty text and rebuilds the adapter instead.
                    if (constraint.length() > 0) {
                        ArrayList<CallLogData> filteredResults = getFilteredResults(constraint);
                        FilterResults results = new FilterResults();
                        results.values = filteredResults;
                        return results;
                    } else {
                        ArrayList<CallLogData> list = new ArrayList<CallLogData>();
                        FilterResults results = new FilterResults();
                        results.values = list;
                        return results;
                    }
                }
            };
        }
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter URI and reports whether at least
     * one contact matches; the cursor is closed in finally.
     */
    public boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Handles three request codes: the storage request after loading, the contacts request from
     * onCreateView, and the storage request that comes before an export.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Both entries start as granted, so a cancelled request with empty arrays leaves
                // them granted in this map.
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                } else {
                    // Permission Denied
                }
            }
            break;
            case REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The first dialog shows only on the first successful load;
                    // RetrieveData_first_time dismisses it and sets the flag.
                    once_call_permission = clm_sharedPreference.getBoolean("once_call_permission");
                    if (!once_call_permission) {
                        dialog_permission = new ProgressDialog(getActivity());
                        dialog_permission.setTitle(getString(R.string.dialog_title));
                        dialog_permission.setMessage(getString(R.string.dialog_text));
                        dialog_permission.setCancelable(false);
                        dialog_permission.show();
                    }
                    // permission was granted
                    try {
                        // The first-time task also reads the cached state, so a denied request
                        // leaves the list unloaded.
                        RetrieveData_first_time task_call = new RetrieveData_first_time();
                        task_call.execute();
                    } catch (Exception e) {
                        Log.e("OneAudience", e.toString() + "");
                    }
                } else {
                    Log.e("Exception", "Exception");
                    // Permission Denied
                }
            }
            break;
            case REQUEST_CODE_ASK_PERMISSIONS_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // isCsv must be set before the request is made, because it alone picks the
                    // export format.
                    if (isCsv) {
                        exportToCSV();
                    } else {
                        exportToExcel();
                    }
                }
            }
            break;
        }
    }

    /**
     * Collects the storage permissions that are not yet granted and requests them together under
     * ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS.
     */
    private void check_read_write_storage_permission() {
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("READ EXTERNAL STORAGE");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("WRITE EXTERNAL STORAGE");

        // Either branch requests every permission in permissionsList, so permissionsNeeded has no
        // effect on what is asked for.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(
                        new String[permissionsList.size()]),
                        ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS);
                return;
            } else {
                ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(
                        new String[permissionsList.size()]),
                        ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS);
                return;
            }
        }
    }

    /**
     * Adds a missing permission to the list and returns false when no rationale is expected; a
     * granted permission, or one with a rationale expected, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        return true;
    }

    /**
     * True only if every given permission is granted; an empty argument list returns true.
     */
    public boolean hasPermissions(@NonNull String... perms) {
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(getActivity(), perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load task started once the contacts permission is granted. It runs refreshData on a worker
     * thread and then setCallLogData on the UI thread. It closes the first-run dialog and checks
     * storage permissions.
     */
    class RetrieveData_first_time extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            if (dialogFlag) {
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setMessage(getString(R.string.dialog_text));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Errors are only logged, so onPostExecute still runs and shows whatever callLogDatas
            // holds, or the empty state.
            try {
                refreshData();
            } catch (Exception e) {
                Log.e("Retrieving Data", "Error " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            if (dialogFlag) {
                dialog.dismiss();
            }
            // Must run on the UI thread because it creates the adapter and changes view
            // visibility.
            setCallLogData();

            // Here dialog_permission is only non-null when onRequestPermissionsResult showed it,
            // which happens exactly when this flag is false.
            once_call_permission = clm_sharedPreference.getBoolean("once_call_permission");
            if (!once_call_permission) {
                dialog_permission.dismiss();
                clm_sharedPreference.putBoolean("once_call_permission", true);
            }

            // Storage permissions are checked only from Android M on, where they are granted at
            // runtime.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!hasPermissions(ConstantData.READ_WRITE_EXTERNAL_STORAGE_requiredPermissions)) {
                    check_read_write_storage_permission();
                }
            }
            super.onPostExecute(unused);
        }
    }


    /**
     * Same load flow as RetrieveData_first_time, started from onCreateView both when permission is
     * already granted and on pre-M devices.
     */
    class RetrieveData extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            if (dialogFlag) {
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setMessage(getString(R.string.dialog_text));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                refreshData();
            } catch (Exception e) {
                Log.e("Retrieving Data", "Error " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            if (dialogFlag) {
                dialog.dismiss();
            }
            setCallLogData();

            once_call_permission = clm_sharedPreference.getBoolean("once_call_permission");
            if (!once_call_permission) {
                // Null when the M+ path started this task with permission already granted, since
                // no first-run dialog was created there.
                if (dialog_permission != null) {
                    dialog_permission.dismiss();
                }
                clm_sharedPreference.putBoolean("once_call_permission", true);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!hasPermissions(ConstantData.READ_WRITE_EXTERNAL_STORAGE_requiredPermissions)) {
                    check_read_write_storage_permission();
                }
            }
            super.onPostExecute(unused);
        }
    }
}
