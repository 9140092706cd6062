/*
 * Keeps a copy of the phone's call log in app preferences, and runs as a foreground service on
 * Android 8 and later. Each phone-state or outgoing-call broadcast reloads the last saved call
 * date and, when contacts may be read, starts a background task. refreshData queries either every
 * call or only calls newer than that date. getColumnData merges the rows into callLogDatas so the
 * newest stays at index 0, and setCallLogData writes the list as JSON together with that newest
 * date. The receiver and the task share lastCallDate and callLogDatas, and each later read
 * continues from the list saved in preferences.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CallNoteService extends Service implements Runnable {
    private String INCOMING_CALL_ACTION = "android.intent.action.PHONE_STATE";
    private String OUTGOING_CALL_ACTION = "android.intent.action.NEW_OUTGOING_CALL";
    /**
     * phone_number holds the broadcast's number, then the matched contact name or null;
     * lastCallDate is the newest saved call's date in milliseconds as text, null before any save.
     */
    private String phone_number, lastCallDate;
    private CallLogData callLogData;
    /**
     * Newest call at index 0; null until calls are read or restored.
     */
    private ArrayList<CallLogData> callLogDatas;

    private SharedPreferences preferences;
    /**
     * Prevents registering the receiver more than once.
     */
    private boolean receiverRegistered;
    private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACT = 8103;


    private final BroadcastReceiver myCallStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-read on every broadcast so the task starts from where the last save stopped.
            lastCallDate = preferences.getString("LastCallLogDate", null);

            String action = intent.getAction();
            Log.e("Action for Receiver:- ", "" + action);
            if (action.equalsIgnoreCase(OUTGOING_CALL_ACTION)) {
                phone_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Without READ_CONTACTS on Android 6 and later, the broadcast is ignored and the
                // call log is not read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasReadContactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                    if (hasReadContactPermission == PackageManager.PERMISSION_GRANTED) {
                        phone_number = getContactName(getApplicationContext(), phone_number);
                        new readCallLogAsyncClass().execute();
                    }
                } else {
                    phone_number = getContactName(getApplicationContext(), phone_number);
                    new readCallLogAsyncClass().execute();
                }
            } else if (action.equalsIgnoreCase(INCOMING_CALL_ACTION)) {
                // Only the ringing state sets the number; other states keep the previous value of
                // phone_number.
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    phone_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasReadContactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                    if (hasReadContactPermission == PackageManager.PERMISSION_GRANTED) {
                        phone_number = getContactName(getApplicationContext(), phone_number);
                        new readCallLogAsyncClass().execute();
                    }
                } else {
                    phone_number = getContactName(getApplicationContext(), phone_number);
                    new readCallLogAsyncClass().execute();

                }
            }
        }
    };

    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Always in 1..10000, as startForeground refuses id 0. Example: 1,700,000,012,345 ms
        // gives 2346.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
        // Below Android 8 the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = createNotificationChannel();
            startForeground(notificationId, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.app_name)).setContentText("Message").setAutoCancel(true).build());
        }
        // Set here, before onStartCommand registers the receiver, because onReceive reads it.
        preferences = getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
        readSavedCalls();
    }

    //  Restore the saved call log data from preferences
    private void readSavedCalls() {
        try {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();
            String logDetailsArray = preferences.getString("logDetailsArray", null);
            // Null or empty stored text leaves callLogDatas as it was; a parse failure is
            // swallowed and also leaves it unchanged.
            if (logDetailsArray != null && logDetailsArray.length() > 0) {
                callLogDatas = gson.fromJson(logDetailsArray, collectionType);
            }
        } catch (Exception e) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelName = getString(R.string.app_name);
        // IMPORTANCE_NONE keeps the foreground notification from being shown. Creating a channel
        // whose id already exists does not add a second one, so running this on each onCreate is
        // harmless.
        NotificationChannel chan = new NotificationChannel("SmartCallLog", channelName, NotificationManager.IMPORTANCE_NONE);

        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        // Must equal the id given to the channel above.
        return "SmartCallLog";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        Log.e("onStartCommand:- ", "onStartCommand Called");
        try {
            IntentFilter filterIn = new IntentFilter();
            filterIn.addAction(INCOMING_CALL_ACTION);
            filterIn.addAction(OUTGOING_CALL_ACTION);
            // The handler was created on the main thread, so onReceive runs on the main looper.
            // Registered once, however often the service is started.
            if (!receiverRegistered) {
                registerReceiver(myCallStateReceiver, filterIn, null, mHandler);
                receiverRegistered = true;
            }
            Log.e("onStartCommand:- ", "registered Call Receiver");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error Phone Listener", "Call Receiver not Registered");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        Looper.myLooper();
        Looper.prepare();
    }

    public void setCallLogData() {
        try {
            // A null list becomes empty and nothing is saved; an empty list also saves nothing, so
            // preferences keep their previous values.
            if (callLogDatas == null) {
                callLogDatas = new ArrayList<>();
            } else if (callLogDatas.size() > 0) {
                // Remember the most recent call so only newer calls are read next time
                lastCallDate = String.valueOf(callLogDatas.get(0).getDate());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("LastCallLogDate", lastCallDate);
                // One commit writes the date and the list together, so neither is saved without
                // the other.
                //  pushing to preference
                Gson gson = new Gson();
                String json = gson.toJson(callLogDatas);
                editor.putString("logDetailsArray", json);
                // commit writes synchronously, which here happens on the task's background thread.
                editor.commit();
            }
        } catch (Exception ex) {
            Log.e("exception in service", "" + ex.toString());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
//        Restart the service shortly after the task is removed
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // A one-shot RTC alarm 10 ms ahead; RTC does not wake the device, so on a sleeping device
        // it fires after the device wakes.
        alarm.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 10,
                PendingIntent.getService(this, 3, new Intent(this, CallNoteService.class), 0));
    }

    /**
     * The call log is read and saved off the main thread, in one step, so tasks started by
     * broadcasts in quick succession each start from the list and date the one before saved. A
     * failed read still triggers the save with whatever rows were added.
     */
    private class readCallLogAsyncClass extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                refreshData();
            } catch (Exception e) {
            }
            setCallLogData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private void refreshData() {
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        Uri allCalls = CallLog.Calls.CONTENT_URI;

        Cursor c;
        // Read all calls the first time, afterwards only the calls newer than the last one read
        if (lastCallDate == null) {
            String sortOrder = CallLog.Calls.DATE + " DESC";
            c = getContentResolver().query(allCalls, projection, null, null, sortOrder);
        } else {
            String[] mProjection =
                    {
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.DATE,
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.DURATION,
                            CallLog.Calls.TYPE
                    };

            // The newer calls go onto the saved list, which the app's own loads may have grown since onCreate.
            readSavedCalls();
            //  Call Log details greater then latest date
            String[] mSelectionArgs = {String.valueOf(Long.parseLong(lastCallDate))};
            // Only rows strictly newer than the saved date match, so the saved newest call is not
            // read twice; a non-numeric stored date makes parseLong throw, which ends the read
            // before any query.
            String mSelectionClause = CallLog.Calls.DATE + " > ?";  // Call Log detailsSelection clause
            // Ascending order, together with inserting each row at index 0, leaves the newest
            // first: saved [500, 300] plus new rows 600 and 700 becomes [700, 600, 500, 300], and
            // 700 is then saved as the last date.
            String sortOrder = CallLog.Calls.DATE + " ASC";
            c = getContentResolver().query(allCalls, mProjection, mSelectionClause, mSelectionArgs, sortOrder);
        }

        // A cursor with no rows leaves callLogDatas unchanged.
        getColumnData(c);
    }

    private void getColumnData(Cursor c) {
        try {
            if (c.moveToFirst()) {
                int nameColumn = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
                int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
                int durationColumn = c.getColumnIndex(CallLog.Calls.DURATION);
                int typeColumn = c.getColumnIndex(CallLog.Calls.TYPE);
                boolean addAtFirst = false;
                // Into an empty list, rows are appended in the query's newest-first order; into an
                // existing list, each row goes to the front.
                if (callLogDatas == null || callLogDatas.size() == 0) {
                    callLogDatas = new ArrayList<>();
                    addAtFirst = false;
                } else addAtFirst = true;
                System.out.println("Reading Call Details: ");
                do {
                    String name = c.getString(nameColumn);
                    String num = c.getString(numberColumn);
                    long timeDate = c.getLong(dateColumn);
                    String callDuration = c.getString(durationColumn);
                    int callType = c.getInt(typeColumn);


                    Log.e("Call Log Name : ", "" + name);
                    Log.e("Call Log Number : ", "" + num);
                    callLogData = new CallLogData();
                    // A call with no cached name is listed under its number.
                    if (name == null) callLogData.setName(num);
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            callLogData.setName(name);
                        } else callLogData.setName(name);
                    }
                    callLogData.setNumber(num);
                    callLogData.setDate(timeDate);
                    callLogData.setDuration(callDuration);
                    callLogData.setType(callType);
                    callLogData.setUri(ConstantData.getContactURIFromNumber(CallNoteService.this, num));
                    if (addAtFirst) {
                        callLogDatas.add(0, callLogData);
                    } else {
                        callLogDatas.add(callLogData);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Closed even when reading a row fails; the failure still reaches doInBackground,
            // which then saves the rows added so far.
            c.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws, and the exception is logged, if the receiver was never registered.
            unregisterReceiver(myCallStateReceiver);
            Log.e("OnDestroy:- ", "Unregistered Receiver");
        } catch (Exception e) {
            Log.e("OnDestroy:- ", "Issue in OnDestroy: " + e.toString());
        }
    }

    public static String getContactName(Context context, String phoneNumber)
    {
        ContentResolver cr = context.getContentResolver();
        // Uri.encode escapes the number so characters such as + or spaces stay within the path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (cursor == null) {
            return null;
        }

        String contactName = null;
        // Only the first match's name is used; no match or a null cursor gives null, which then
        // replaces phone_number in the receiver.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactName;
    }
}
