/*
 * Central static holder for preference key names, analytics and interstitial-ad state, and helpers
 * for MD5 hashing, contact lookups by phone number, .vcf backup discovery, file copying and date
 * formatting. Several helpers share mutable statics: tracker is filled by initialiseAnalytics and
 * read by AnalyticsView, interstitialAd is created by interstitialAd_loadAd and read by
 * interstitialAd_show, and the two ad flags are toggled between the ad listener and showAlert's
 * buttons. Callers must run initialiseAnalytics before AnalyticsView, interstitialAd_loadAd before
 * interstitialAd_show, and assign cLM_sharedPreference before listing backups. Backups are
 * gathered by listFiles, which runs listDir2 over two folders and merges the results.
 */
package com.pridario.CallLog.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.pridario.CallLog.Backup;
import com.pridario.CallLog.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ConstantData {

    public static InterstitialAd interstitialAd;
    public static final String oneAudienceKey = "YOUR_ONEAUDIENCE_KEY";

    public static final int REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS = 102;
    public static final String[] READ_WRITE_EXTERNAL_STORAGE_requiredPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    /**
     * Read by listDir2 for the user's date pattern but never assigned in this class, so it must be
     * set elsewhere before backups are listed; while it is null every backup file is skipped by
     * listDir2's per-file catch.
     */
    public static CLM_SharedPreference cLM_sharedPreference;
    private static final String PREFERENCE_NAME = "CallReminder_app_SharedPreference";
    public static final String SharedPrefName = "CallReminder_SharedPreference";
    public static final String SharedPreference_Key_PastReminders = "call_Past Reminders";
    /**
     * Holds the result of the last direct_sd_create_folder call and stays null until that method
     * runs.
     */
    public static File direct_sd;

    public static final int STATE_INCOMING_NUMBER = 1;
    public static final int STATE_CALL_START = 2;
    public static final int STATE_CALL_END = 3;

    public static final String Curr_Timestamp = "Curr_Timestamp";
    public static final String LastBackUpTime = "lastbackuptime";
    public static final String LastBackUpTimeSwitch = "lastbackuptimeswitch";
    public static final String DatePosition = "dateposition";
    public static final String PhotoEnable = "photoenable";
    public static final String once_call_permission = "once_call_permission";
    public static final String  LISTEN_ENABLED= "ListenEnabled";


    public  static  boolean  deleteFlag = false;
    public  static  boolean  send_mail_Flag = false;
    public  static String possibleEmail;

    public static final String CONTACT_ARRAY = "ContactArray";

    public static int infocounter = 0;
    public static int detailcounter = 0;

    public static String Google_Analytic_ID = "UA-XXXXXXXX-X";


    public enum TrackerName {
        APP_TRACKER,        GLOBAL_TRACKER,        ECOMMERCE_TRACKER,    }

    /**
     * Only APP_TRACKER is ever stored, so the map acts as a one-slot cache for
     * initialiseAnalytics.
     */
    public static HashMap<TrackerName, Tracker> mTrackers = new HashMap< TrackerName,Tracker >();
    public static Tracker tracker;

    /**
     * Builds the tracker on the first call only and returns the cached one afterwards, so a
     * different id passed on later calls is ignored; synchronized so two first calls cannot create
     * two trackers.
     */
    public static synchronized Tracker initialiseAnalytics( String id, Context mainActivityContext ){

        if (!mTrackers.containsKey(TrackerName.APP_TRACKER)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mainActivityContext);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            // With dry run off, hits are really dispatched to Analytics rather than discarded
            // locally.
            analytics.setDryRun(false);
            tracker = analytics.newTracker(id);

            mTrackers.put(TrackerName.APP_TRACKER, tracker);
        }
        return mTrackers.get(TrackerName.APP_TRACKER);
    }

    /**
     * Uses the static tracker directly, so calling this before initialiseAnalytics throws a
     * NullPointerException that is not caught here.
     */
    public static void AnalyticsView( String ScreenToView ) {
        tracker.setScreenName( ScreenToView );
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    //----------------------------------------------------
    //------------Admob Interstitial code-----------------

    public static boolean ad_show_flag = true;
    /**
     * While true, every ad close ends in the exit-confirmation dialog; only the Yes button on
     * Lollipop and later clears it.
     */
    public static boolean ad_show_flag_OnNackPressd = true;


    /**
     * Creates a fresh interstitial, requests an ad and attaches a listener that reloads after each
     * close and then asks whether to leave the app; any exception during setup is only logged,
     * leaving interstitialAd possibly unset or unloaded.
     */
    public static void interstitialAd_loadAd(final Activity activity, final Context context) {
        try {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.GOOGLE_Admob_INTERSTITIAL_KEY));
            final AdRequest adRequest_interstitialAd = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("DF4D5B2B284D7F9C580BF54784AC94F4")
                    .addTestDevice("5400D5A7A1BD9285B900FE2A6D1883CC")
                    .addTestDevice("053DC1474C047D701BA097A3DE1C4E2B")
                    .addTestDevice("0C13158AB7E6BE4C34971D04C3D5269C")
                    .addTestDevice("1B145163BA2CB1B9E3D2510974266301")
                    .build();
            interstitialAd.loadAd(adRequest_interstitialAd);

            // reloads the ad and asks for confirmation once an ad is closed
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    Log.e("onAdLoaded", ":::");

                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("onAdFailedToLoad", ":::");
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {

                    // Requests the next ad straight away so a later interstitialAd_show finds one
                    // already loaded.
                    interstitialAd.loadAd(adRequest_interstitialAd);
                    try {
                        ad_show_flag = false;
                        // ad_show_flag was set false on the line above, so this test reduces to
                        // ad_show_flag_OnNackPressd and the dialog appears whenever that flag is
                        // still true.
                        if (ad_show_flag_OnNackPressd && !ad_show_flag) {
                            ConstantData.showAlert(activity, context);
                        } else {
                            ad_show_flag = false;
                        }
                    } catch (Exception ignore) {
                    }
                }

            });
            // A second request, built without the test-device list, is made after the listener is
            // attached, so its load result reaches onAdLoaded or onAdFailedToLoad.
            interstitialAd.loadAd(new AdRequest.Builder().build());

        } catch (Exception e) {

            Log.e("interstitialAd_loadAd:", e.toString() + "");

        }

    }

    public static void interstitialAd_show() {

        try {

            // Shows nothing when no ad has finished loading; if interstitialAd_loadAd never ran,
            // the null reference is caught and logged below.
            if (interstitialAd.isLoaded()) {

                interstitialAd.show();

            }

        } catch (Exception e) {

            Log.e("interstitialAd.show", e.toString());

        }

    }

    /**
     * Asks whether to leave; both buttons clear ad_show_flag, and only Yes ends the activity.
     */
    public static void showAlert(final Activity activity, final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        // Not cancelable, so the back key or a tap outside cannot dismiss it and the user must
        // pick a button.
        builder.setMessage(context.getString(R.string.confirm_dailog_message))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.confirm_delete_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ConstantData.ad_show_flag = false;
                                // finishAndRemoveTask exists only from API 21, so older devices
                                // just finish the activity and keep ad_show_flag_OnNackPressd set.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ad_show_flag_OnNackPressd = false;
                                    activity.finishAndRemoveTask();

                                } else {
                                    activity.finish();
                                }

                            }
                        })
                .setNegativeButton(activity.getResources().getString(R.string.confirm_delete_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No explicit dismiss is needed; the dialog closes itself after a
                                // button click.
                                ConstantData.ad_show_flag = false;
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

    }
    //------------Admob Interstitial code End-----------------
    //----------------------------------------------------

    public final static String md5(final String s) {
        // Returns the MD5 of s as 32 lowercase hex characters, or "" when hashing throws,
        // including when s is null.
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes differently if
            // that charset differs.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 gives "ff"
                // rather than a negative value, and 0x0A gives "a", padded below to "0a" to keep
                // two digits per byte.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            Log.e("md5 Exception: ", e.toString());
        }
        return "";
    }

    /**
     * Looks the number up through PhoneLookup and returns the full photo of the first matching
     * contact as raw bytes.
     */
    public static byte[] getContactPhotoFromNumber(Context context, String number) {
        // encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
        if (cursor != null) {
            try {
                // Only the first matching contact is used when several share the number.
                if (cursor.moveToFirst()) {
                    long contactId = cursor.getLong(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    Uri contactIdUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, contactId);
                    InputStream input = ContactsContract.Contacts
                            .openContactPhotoInputStream(
                                    context.getContentResolver(), contactIdUri);

                    // Null here means the contact exists but has no photo stored.
                    if (input == null) {
                        return null;
                    }

                    // Reading photo

                    try {
                        byte[] buffer = new byte[8192];
                        int len = 0;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        while ((len = input.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        // The buffer grows with the data, so a photo of any size is read whole in
                        // 8192-byte chunks.
                        return baos.toByteArray();

                    } catch (IOException e) {
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }

                }
            } finally {
                cursor.close();
            }
        }
        // Also reached with no cursor, no matching contact, or an IOException while reading, in
        // which case the partial bytes are dropped.
        return null;
    }


    /**
     * Same lookup as getContactPhotoFromNumber, but returns the contact's content URI as a string,
     * or null when nothing matches or the query fails.
     */
    public static String getContactURIFromNumber(Context context, String number) {
        // encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long contactId = cursor.getLong(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    Uri contactIdUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, contactId);
                    return contactIdUri.toString();
                }
            } catch (Exception ignore) {
            } finally {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Returns backups from the external app folder followed by those in the app's private files
     * directory; if an exception occurs part-way, the entries gathered so far are returned.
     */
    public static ArrayList<Backup> listFiles(Activity activity) {
        ArrayList<Backup> listBackup = new ArrayList<>();
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();


            // Builds external-storage root, then the app_name_folder string, then a trailing
            // slash, the same folder that direct_sd_create_folder creates.
            filePath = filePath + "/" + activity.getString(R.string.app_name_folder) + "/";
            File file = new File(filePath);
            listBackup = listDir2(file, activity); // listing all vcf backups

            String filePath2 = activity.getFilesDir().getAbsolutePath();
            File file2 = new File(filePath2);
            ArrayList<Backup> listBackup2 = listDir2(file2, activity);

            listBackup.addAll(listBackup2);

        } catch (Exception ignore) {
        }
        return listBackup;
    }

    /**
     * Scans only the top level of dir; a null or unreadable dir gives an empty list.
     */
    public static ArrayList<Backup> listDir2(File dir, Activity activity) {
        ArrayList<Backup> listBackup = new ArrayList<>();
        try {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {

                    // contains, not endsWith, so a name such as "a.vcf.bak" also passes and then
                    // relies on the timestamp parse below.
                    if (f.getName().contains(".vcf")) {
                        String backupName = f.getName();
                        try {
                            // The timestamp is taken between the first underscore and the last
                            // dot, so "backup_1500000000000.vcf" yields 1500000000000; a name with
                            // no underscore starts at index 0, "contacts.vcf" gives "contacts",
                            // the parse fails and that file is logged and skipped.
                            String timestampPart = backupName.substring(backupName.indexOf("_") + 1, backupName.lastIndexOf("."));
                            long timestamp = Long.parseLong(timestampPart);
                            Date date = new Date(timestamp);

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
                            // A saved pattern under DatePosition replaces the default; an invalid
                            // one throws here and skips the file.
                            String dateposition = cLM_sharedPreference.getString(ConstantData.DatePosition);
                            if (dateposition != null) {
                                simpleDateFormat = new SimpleDateFormat(dateposition);
                            }
                            String p_date = simpleDateFormat.format(date);

                            Backup backup = new Backup();
                            backup.setStr_Name(activity.getResources().getString(R.string.str_BackupTitle));
                            backup.setStr_Time(p_date);

                            backup.setStr_path(f.getAbsolutePath());
                            backup.setTime_stamp(timestamp);
                            backup.setStr_File_Name(backupName);
                            backup.setIsDeleted(0);

                            backup.setInLocal(true);
                            backup.setSync_Id("0");

                            Log.e(" setTime_stamp", timestamp + "");
                            // Empty files are parsed but never listed.
                            if (f.length() > 0) {
                                listBackup.add(backup);
                            }
                        } catch (Exception e) {
                            Log.e(" listDir2", e.toString());
                        }

                    }
                }
            }
        } catch (Exception ignore) {
        }
        return listBackup;
    }

    /**
     * Copies src over dst byte for byte, truncating any existing dst. Both streams are closed even
     * when the copy fails.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                // Loops until read reports end of stream with -1, writing only the bytes actually
                // read so the last partial buffer is not padded.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the external app folder, creating it if absent; the folder is returned even when
     * creation fails.
     */
    public static File direct_sd_create_folder(Activity activity) {
        try {
            direct_sd = new File(Environment.getExternalStorageDirectory(), activity.getResources().getString(R.string.app_name_folder));
            if (!direct_sd.exists()) {
                // mkdir creates only the last path level, so it fails if the storage root is
                // unavailable.
                boolean isDirectoryCreated = direct_sd.mkdir();
                if (isDirectoryCreated) {
                    Log.e("direct_sd created", "created");
                }
            }
        } catch (Exception ignore) {
        }
        // If building the File throws, this returns whatever direct_sd held before, possibly null.
        return direct_sd;
    }

    /**
     * Formats epoch milliseconds with pattern, returning "" when the pattern is null or invalid;
     * for example 0 with "yyyy" gives the year at the epoch in the device's time zone.
     */
    public static String get_date_with_formats(long convertedintWithGetCurrentDateAndTime, String pattern) {
        String convertedDate = "";
        try {
            Date date = new Date(convertedintWithGetCurrentDateAndTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            convertedDate = simpleDateFormat.format(date);
        } catch (Exception ignore) {
        }

        return convertedDate;
    }

}
