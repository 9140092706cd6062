/*
 * Keeps a copy of the device call log and shows it in a list next to a seven-tab pager of contact,
 * favourite, keypad, backup and statistics fragments. RetrieveData reads either the whole system
 * call log or, once a last call date is saved, the saved list plus only the newer calls.
 * setCallLogData then stores the merged list as Gson JSON in the "CallLogPreference" file and
 * binds it to CallLogAdapter. The shared list callLogDatas feeds display, search filtering and the
 * Excel and CSV exports. The exports write fixed-name files into a callLog folder on external
 * storage and open a share chooser. Back presses go through a one-time rating prompt and then an
 * interstitial ad, and permission results resume an export that was waiting for storage access.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appaspect.rateapp.ratinglibrary.LaterListener;
import com.appaspect.rateapp.ratinglibrary.NoThanksListener;
import com.appaspect.rateapp.ratinglibrary.RateAppListener;
import com.appaspect.rateapp.ratinglibrary.RateAppPopUp;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.Dialer.DialFragment_ApiLOw;
import com.pridario.CallLog.Dialer.DialpadFragment;
import com.pridario.CallLog.Favorite.Favorite;
import com.pridario.CallLog.Statistics.Statistic;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.DrawableManager;
import com.ironsource.mediationsdk.IronSource;
import com.opencsv.CSVWriter;

import io.fabric.sdk.android.Fabric;
import io.huq.sourcekit.HISourceKit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * The lifecycle methods split the work. onCreate builds the views and starts the background load.
 * onResume applies changes made on other screens, which arrive through ConstantData flags and the
 * default preferences. onBackPressed chooses between the rating prompt, an ad and leaving.
 */
public class MainActivity extends AppCompatActivity {
    public static final String CONTACT_IDENTITY = "ContactIdentity";
    /**
     * Preference key for the text form of the millisecond date of the newest call in the saved
     * list; refreshData asks the system only for calls after it.
     */
    public static final String LAST_CALL_DATE = "LastCallLogDate";
    /**
     * Preference key for the whole saved list as Gson JSON. setCallLogData writes it, and
     * refreshData and onResume read it back.
     */
    public static final String LOG_DETAILS_ARRAY = "logDetailsArray";
    /**
     * Intent extra key under which a row click passes one entry, serialised as JSON, to the detail
     * screen.
     */
    public static final String LOG_NUMBER = "Log Number";
    /**
     * Name of the preferences file that holds the two keys above; onCreate points the preferences
     * field at this file.
     */
    public static final String SharedPrefName = "CallLogPreference";
    private final int REQUEST_CODE_ASK_PERMISSIONS_OneAudience = 122;
    /**
     * Request code shared by both export actions; isCsv records which format to write once the
     * permission is granted.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 123;
    /**
     * Handled in onRequestPermissionsResult by running the Excel export directly when granted,
     * with no isCsv check.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL = 1234;
    /**
     * Handled in onRequestPermissionsResult by running the CSV export directly when granted.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV = 1235;
    private static final String LOG_TAG = "InterstitialSample";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Copy of the stored "Is_RATING" flag; onBackPressed and rate_dailog read it again each time
     * rather than trusting this value.
     */
    private boolean rating_flag;
    /**
     * When true, rows show the contact name and photo instead of only the number; onResume
     * refreshes it from the "contactIdentity" default preference.
     */
    private boolean showContact = true;

    /**
     * Scratch holder for the entry being built, exported or clicked; each loop and the row click
     * handler overwrite it.
     */
    private CallLogData callLogData;
    /**
     * Kept newest first, because refreshData reads in descending order on first run and
     * getColumnData puts later additions in front; setCallLogData relies on index 0 being the
     * newest call.
     */
    private ArrayList<CallLogData> callLogDatas;

    private CallLogAdapter callLogAdapter;
    private DrawableManager drawableManager;

    private ListView lstCallLog;
    /**
     * Set only below Lollipop in setupViewPager and null otherwise, so the two dial click
     * forwarders do nothing on newer devices.
     */
    private DialFragment_ApiLOw dialFragment_apiLOw;
    private TextView txtNoLogs;
    /**
     * Shared by row display and both exports. The ", " after the year lets the exports split off
     * the date as the first ten characters and the time as everything after the space.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");

    /**
     * These three fields are scratch space for splitting a duration in seconds, overwritten by
     * every getView call and every exported row.
     */
    private long secondValue = 0l;
    private long minuteValue = 0l;
    private long hourValue = 0l;

    /**
     * True only when no last call date was saved, so the blocking progress dialog appears just for
     * the first full read of the call log.
     */
    private boolean dialogFlag = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ConnectivityManager connMgr_bsmain;
    private EditText edtSearch;
    private ImageView img_all_contact;
    private CLM_SharedPreference clm_sharedPreference;


    private boolean isCsv = false;
    /**
     * Export folder created in onCreate; both exports write their fixed-name files here, replacing
     * any earlier export.
     */
    private File dir;
    private String path_Excel, path_CSV;
    /**
     * Index i is the icon of tab i, so this order must match the order of addFragment calls in
     * setupViewPager.
     */
    private int[] tabIcons = {R.drawable.contacts, R.drawable.favourites_tab, R.drawable.keypad, R.drawable.backup, R.drawable.list, R.drawable.call_logs_tab, R.drawable.statistics_tab};
    private String lastCallDate;
    /**
     * Stays empty when ANDROID_ID is null or hashing throws.
     */
    private String str_deviceId_md5 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

         MobileAds.initialize(this, getString(R.string.GOOGLE_Admob_API_KEY));

        final Context context = this;
        // Crash reporting setup errors are swallowed so they cannot stop the activity from
        // starting.
        try {
            final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
            Fabric.with(context, new Crashlytics.Builder().core(core).build());
        } catch (Exception e) {
            // do nothing.
        }

        // Holds the "Is_RATING" flag that the back button and the rating prompt read and set.
        clm_sharedPreference = CLM_SharedPreference.getInstance(this);
        // This field points at the default preferences only until it is reassigned to the named
        // call log file further down.
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        editor = preferences.edit();
        connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final Intent intent = new Intent(this, CallNoteService.class);
        // From Android O a background start must go through startForegroundService, which obliges
        // the service to call startForeground shortly after starting.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        try {
            HISourceKit.getInstance().recordWithAPIKey ( "YOUR_HUQ_API_KEY", getApplication());
        }
        catch (Exception ex){
            Log.e("OpenSignalNdcSdk.startDataCollection ", ""+ex.toString());
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.icon_name));

        ConstantData.interstitialAd_loadAd(MainActivity.this, this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // setupViewPager sets the limit to 1 after attaching the adapter, and that later value is
        // the one that stays.
        viewPager.setOffscreenPageLimit(0);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Needs the tabs that setupWithViewPager just created from the adapter; called any
        // earlier, getTabAt would return null.
        setupTabIcons();
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        // Resets the two ConstantData counters each time this activity is created.
        ConstantData.infocounter = 0;
        ConstantData.detailcounter = 0;

        try {
            ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID, MainActivity.this);
            Log.e("str_name", getClass().getSimpleName());
            ConstantData.AnalyticsView("Main Activity");
        } catch (Exception e) {
            Log.e("AnalyticsView", e.toString());

        }

        // Both exports write into this folder, so it is created up front; the result of mkdirs is
        // not checked.
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
        if (!dir.exists()) {
            // create new directory
            dir.mkdirs();
        }

        // The device id string is the ANDROID_ID alone, hashed with ConstantData.md5 and
        // upper-cased.
        try {
            String deviceId_info = "";
            String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            if (ANDROID_ID != null) {
                deviceId_info = deviceId_info + ANDROID_ID;

                str_deviceId_md5 = ConstantData.md5(deviceId_info).toUpperCase();

            }


        } catch (Exception ex) {

            Log.e("ANDROID_ID", ex.toString());
        }

        // Changes the locale only after the toolbar title and tab titles have been read, so it
        // affects only resources loaded from here on.
        setLanguage();
        drawableManager = new DrawableManager();
        // From here on the field points at the named call log file. LAST_CALL_DATE and
        // LOG_DETAILS_ARRAY are read and written only there, including in onResume.
        preferences = getSharedPreferences(MainActivity.SharedPrefName, MODE_PRIVATE);
        this.lastCallDate = preferences.getString(MainActivity.LAST_CALL_DATE, null);

        // A missing date means no list was ever saved, so the first load reads the whole call log
        // and shows the progress dialog.
        if (lastCallDate == null) dialogFlag = true;

        // Starts empty; refreshData may replace it with the saved list before adding new calls.
        callLogDatas = new ArrayList<CallLogData>();
        lstCallLog = (ListView) findViewById(R.id.lstCallLog);
        lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

        });

        txtNoLogs = (TextView) findViewById(R.id.txtNoLogs);

        edtSearch = (EditText) findViewById(R.id.edtSearch);
        img_all_contact = (ImageView) findViewById(R.id.img_all_contact);

        ImageView imgInfo = (ImageView) findViewById(R.id.imgInfo);
        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConstantData.deleteFlag = false;
                Intent intSettings = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intSettings);
            }
        });

        // Each option in the export dialog closes it first. From Android M a missing write
        // permission is requested, and the chosen format is kept in isCsv for
        // onRequestPermissionsResult. Below M permissions are granted at install, so the export
        // runs at once.
        ImageView imgExport = (ImageView) findViewById(R.id.imgExport);
        imgExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.dialog_export);

                TextView txtExportExcel = (TextView) dialog.findViewById(R.id.txtExportExcel);
                TextView txtExportCSV = (TextView) dialog.findViewById(R.id.txtExportCSV);

                txtExportExcel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                isCsv = false;
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                            } else {
                                exportToExcel(MainActivity.this);
                            }
                        } else {
                            exportToExcel(MainActivity.this);
                        }
                    }
                });

                txtExportCSV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                isCsv = true;
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                            } else {
                                exportToCSV();
                            }
                        } else {
                            exportToCSV();
                        }
                    }
                });
                dialog.setTitle(getString(R.string.export));
                dialog.show();
            }
        });

        // Initial value of the contact display setting; onResume picks up later changes made in
        // settings.
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        showContact = sharedpreferences.getBoolean("contactIdentity", true);

        // Started last because onPostExecute binds to lstCallLog and txtNoLogs, which must already
        // be looked up.
        new RetrieveData().execute();
    }

    /**
     * Assumes the seven tabs added in setupViewPager, in the same order as tabIcons.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);
        tabLayout.getTabAt(4).setIcon(tabIcons[4]);
        tabLayout.getTabAt(5).setIcon(tabIcons[5]);
        tabLayout.getTabAt(6).setIcon(tabIcons[6]);
    }


    /**
     * Tab positions follow the call order here: 0 contacts, 1 favourites, 2 keypad, 3 backup, 4
     * backup list, 5 call logs, 6 statistics. The keypad tab uses DialpadFragment from Lollipop
     * and the older dial fragment below it, which is kept in a field so the click forwarders can
     * reach it.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Contact_Tab(), getResources().getString(R.string.call_Contacts));
        adapter.addFragment(new Favorite(), getResources().getString(R.string.call_Favourites));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            adapter.addFragment(new DialpadFragment(), getResources().getString(R.string.call_Keypad));
        else {
            dialFragment_apiLOw = new DialFragment_ApiLOw();
            adapter.addFragment(dialFragment_apiLOw, getResources().getString(R.string.call_Keypad));
        }
        adapter.addFragment(new Contacts_Backup_Fragment(), getResources().getString(R.string.contact_backup));
        adapter.addFragment(new Backup_List_Fragment(), getResources().getString(R.string.backup_list));
        adapter.addFragment(new Fragment_Call_logs(), getResources().getString(R.string.call_logs));
        adapter.addFragment(new Statistic(), getResources().getString(R.string.Statistics));
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Two parallel lists, where index i holds both the fragment and the title of page i; getCount
     * follows the fragment list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Must be called before the adapter is set on the pager, because the pager reads the count
         * and titles when the adapter is attached.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }



    /**
     * Maps the device language to one of the supported codes and falls back to "en" for any other.
     * For example, "fr" stays "fr", "nl" becomes "en" and "zh" becomes "zh_CN".
     */
    private void setLanguage() {
        String language_code = "en";
        Locale locale = Locale.getDefault();
        Log.e("Language code:- ", locale.getLanguage());

        if (locale.getLanguage().equals("ar")) {
            language_code = "ar";
        } else if (locale.getLanguage().equals("de")) {
            language_code = "de";
        } else if (locale.getLanguage().equals("en")) {
            language_code = "en";
        } else if (locale.getLanguage().equals("es")) {
            language_code = "es";
        } else if (locale.getLanguage().equals("fr")) {
            language_code = "fr";
        } else if (locale.getLanguage().equals("he")) {
            language_code = "he";
        } else if (locale.getLanguage().equals("iw")) {
            language_code = "iw";
        } else if (locale.getLanguage().equals("it")) {
            language_code = "it";
        } else if (locale.getLanguage().equals("ja")) {
            language_code = "ja";
        } else if (locale.getLanguage().equals("ko")) {
            language_code = "ko";
        } else if (locale.getLanguage().equals("pt")) {
            language_code = "pt";
        } else if (locale.getLanguage().equals("ru")) {
            language_code = "ru";
        } else if (locale.getLanguage().equals("zh_CN") || locale.getLanguage().equals("zh")) {
            language_code = "zh_CN";
        } else if (locale.getLanguage().equals("zh_TW")) {
            language_code = "zh_TW";
        } else {
            language_code = "en";
        }

        Log.i("Default Locale: ", language_code);

        // Locale.setDefault changes default formatting, and updateConfiguration makes strings
        // loaded from the base context resources use the chosen locale.
        locale = new Locale(language_code);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);

        // An export sets this flag before sharing; the next resume, usually on return from the
        // chooser, clears it.
        if (ConstantData.send_mail_Flag) {
            connMgr_bsmain = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo_bsmain = connMgr_bsmain.getActiveNetworkInfo();

            if (networkInfo_bsmain != null && networkInfo_bsmain.isAvailable()) {
                connMgr_bsmain.getActiveNetworkInfo().isConnected();
            }

            ConstantData.send_mail_Flag = false;
        }

        // The contact setting may have changed on the settings screen. The new value reaches rows
        // as they are rebuilt; the adapter is not notified here.
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showContact_new = sharedpreferences.getBoolean(
                "contactIdentity", true);

        if ((showContact_new != showContact)) {
            showContact = showContact_new;
        }

        // When deleteFlag is set, the saved list is reloaded from LOG_DETAILS_ARRAY, bound to a
        // new adapter, and the empty-state views are updated. Unreadable JSON keeps the current
        // list.
        if (ConstantData.deleteFlag) {
            try {

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<CallLogData>>() {
                }.getType();

                String listObject = preferences.getString(LOG_DETAILS_ARRAY, null);
                if ((listObject != null) && (listObject.length() > 0))
                    callLogDatas = gson.fromJson(listObject, type);
            } catch (Exception e) {
            }
            callLogAdapter = new CallLogAdapter(callLogDatas);
            lstCallLog.setAdapter(callLogAdapter);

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
     * Paired with the ad SDK resume call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_contacts_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_export) {
            return true;
        } else if (id == R.id.action_info) {
            ConstantData.deleteFlag = false;
            Intent intAbout = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intAbout);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground reads the call log off it,
     * and onPostExecute binds the result on the UI thread. The dialog is created and dismissed
     * under the same dialogFlag test.
     */
    class RetrieveData extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected String doInBackground(String... params) {
            try {

                // Errors are only logged, so onPostExecute still runs and shows whatever list was
                // built before the failure.
                refreshData();
            } catch (Exception e) {
                Log.e("Retrieving Data", "Error " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialogFlag)
                dialog.dismiss();

            setCallLogData();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if (dialogFlag) {
                dialog = new ProgressDialog(MainActivity.this);
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setMessage(getString(R.string.dialog_text));
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * Two paths. On first run every call is read newest first. Later the saved list is restored
     * and only newer calls are read oldest first, then prepended by getColumnData. For example,
     * with a saved list of dates 300 and 200 and new calls 400 and 500, inserting 400 and then 500
     * at index 0 gives 500, 400, 300, 200.
     */
    private void refreshData() {
        String strOrder = "";
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE};
        Uri UriCallLog = android.provider.CallLog.Calls.CONTENT_URI;

        Cursor calls;

        if (lastCallDate == null) {
            strOrder = CallLog.Calls.DATE + " DESC";

            calls = getContentResolver().query(UriCallLog, projection, null,
                    null, strOrder);

            getColumnData(calls);
        } else {
            try {

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<CallLogData>>() {
                }.getType();

                // If the JSON is missing or cannot be parsed, the list keeps its current value and
                // new calls are merged into that instead.
                String listObject = preferences.getString(LOG_DETAILS_ARRAY, null);
                if ((listObject != null) && (listObject.length() > 0))
                    callLogDatas = gson.fromJson(listObject, type);
            } catch (Exception e) {
            }

            strOrder = CallLog.Calls.DATE + " ASC";
            String strQuery = CallLog.Calls.DATE + " > ?";
            // Parsing and re-printing keeps the value as digits only; a non-numeric stored date
            // throws NumberFormatException, which doInBackground catches.
            String val = "" + Long.parseLong("" + lastCallDate);

            String[] strArgs = {val}; // one argument for the single ?

            calls = getContentResolver().query(UriCallLog, projection, strQuery,
                    strArgs, strOrder);

            getColumnData(calls);
        }
    }

    /**
     * Saves the date of index 0 and the whole list in one commit, then binds a fresh adapter. A
     * null list becomes empty and an empty list saves nothing, so the next run repeats the full
     * first-time read.
     */
    public void setCallLogData() {
        if (callLogDatas == null) {
            callLogDatas = new ArrayList<CallLogData>();
        } else if (callLogDatas.size() > 0) {
            lastCallDate = String.valueOf(callLogDatas.get(0).getDate());

            /**
             * date first getting , because arrangement of data is in date way ..
             * so first index must be the latest one
             */

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LAST_CALL_DATE, lastCallDate);

            Gson gson = new Gson();
            editor.putString(LOG_DETAILS_ARRAY, gson.toJson(callLogDatas));
            // commit writes synchronously on the UI thread, so both keys are stored before the
            // list is shown.
            editor.commit();
        }

        callLogAdapter = new CallLogAdapter(callLogDatas);
        lstCallLog.setAdapter(callLogAdapter);
        callLogAdapter.notifyDataSetChanged();

        // Shows the "no logs" text instead of the list when there is nothing to display.
        if (callLogDatas.size() == 0) {
            txtNoLogs.setVisibility(View.VISIBLE);
            lstCallLog.setVisibility(View.GONE);
        } else {
            txtNoLogs.setVisibility(View.GONE);
            lstCallLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads each cursor row into a CallLogData and adds it to callLogDatas. Into an empty or null
     * list rows are appended in cursor order. Into a non-empty list each row is inserted at index
     * 0, so an ascending query ends with the newest call first. An empty cursor adds nothing.
     */
    private void getColumnData(Cursor calls) {
        try {
            if (calls.moveToFirst()) {
                int nameCol = calls.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberCol = calls.getColumnIndex(CallLog.Calls.NUMBER);
                int dateCol = calls.getColumnIndex(CallLog.Calls.DATE);
                int durationCol = calls.getColumnIndex(CallLog.Calls.DURATION);
                int typeCol = calls.getColumnIndex(CallLog.Calls.TYPE);

                int position = 0;

                if ((callLogDatas == null) || (callLogDatas.size() == 0)) {
                    callLogDatas = new ArrayList<CallLogData>();
                } else {
                    position = 1;
                }

                System.out.println("Reading Call Details: ");
                do {
                    String CallerName = calls.getString(nameCol);
                    String CallerNumber = calls.getString(numberCol);
                    long CallAtTime = calls.getLong(dateCol);
                    String CallDuration = calls.getString(durationCol);
                    int CallType = calls.getInt(typeCol);

                    callLogData = new CallLogData();

                    // As in Fragment_Call_logs, which shows this saved list: from M on the name is the contact's.
                    callLogData.setName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? CallNoteService.getContactName(MainActivity.this, CallerNumber) : CallerName);
                    callLogData.setNumber(CallerNumber);
                    callLogData.setDate(CallAtTime);
                    callLogData.setDuration(CallDuration);
                    callLogData.setType(CallType);
                    // The contact URI is looked up for every row here, at read time, rather than
                    // when the row is drawn.
                    callLogData.setUri(ConstantData.getContactURIFromNumber(MainActivity.this, CallerNumber));

                    if (position == 1)
                        callLogDatas.add(0, callLogData);
                    else
                        callLogDatas.add(callLogData);

                } while (calls.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            calls.close();
        }
    }

    /**
     * Queries calls whose date lies in the inclusive range StartDate to EndDate and hands them to
     * getColumnData, which merges them into callLogDatas under its append or prepend rule.
     */
    private void filterCallLog_Date(long StartDate, long EndDate) {
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        Uri UriCallLog = android.provider.CallLog.Calls.CONTENT_URI;

        Cursor calls;

        Calendar cal = Calendar.getInstance();
        cal.set(2014, Calendar.JANUARY, 20);

        long filterDate = cal.getTimeInMillis();

        Log.e("Fitered Date:- ", "" + simpleDateFormat.format(filterDate));

        String strQuery = CallLog.Calls.DATE + " >= ? and "
                + CallLog.Calls.DATE + " <= ?";
        String[] strArgs = {String.valueOf(StartDate),
                String.valueOf(EndDate)};

        calls = getContentResolver().query(UriCallLog, projection, strQuery,
                strArgs, null);
        getColumnData(calls);

    }

    /**
     * Writes callLogDatas to callLog/CallLogMonitor.xls in the export folder, asks the media
     * scanner to index it, and opens a share chooser with its file URI. Setting send_mail_Flag
     * lets onResume clear it on return. Errors are printed and nothing is shared.
     */
    private void exportToExcel(MainActivity mainActivity) {
        ConstantData.send_mail_Flag = true;
        try {
            path_Excel = File.createTempFile("CallLogMonitor", ".xls", getCacheDir()).getAbsolutePath();
            Log.e("XLS Path:", path_Excel);

            String excelSheetFile = dir.getAbsolutePath() + "/CallLogMonitor.xls";
            Log.e("XLS File Path 2:", excelSheetFile);

            WritableWorkbook workbook;

            // The fixed name means each export replaces the previous spreadsheet.
            workbook = Workbook.createWorkbook(new File(excelSheetFile));
            WritableSheet sheet = workbook.createSheet("First Sheet", 0);

            Label label = null;

            // Row 0 holds the six column headers; each data row below keeps the same column order.
            for (int i = 0; i <= 5; i++) {
                if (i == 0)
                    label = new Label(i, 0, "Name");
                else if (i == 1)
                    label = new Label(i, 0, "Number");
                else if (i == 2)
                    label = new Label(i, 0, "Date");
                else if (i == 3)
                    label = new Label(i, 0, "Time");
                else if (i == 4)
                    label = new Label(i, 0, "Call Duration");
                else if (i == 5)
                    label = new Label(i, 0, "type");

                sheet.addCell(label);
            }

            String DateVal = "", TimeVal = "", DurationVal = "", TypeVal = "";

            for (int i = 0; i < callLogDatas.size(); i++) {
                callLogData = callLogDatas.get(i);

                // With the shared pattern the space sits at index 11, so TimeVal is "HH:mm:ss" and
                // DateVal is the first ten characters, "dd-MM-yyyy", with the comma dropped.
                DateVal = simpleDateFormat.format(callLogData.getDate()).toString();
                TimeVal = DateVal.substring((DateVal.indexOf(" ") + 1));
                DateVal = DateVal.substring(0, (DateVal.indexOf(" ") - 1));

                // Types follow CallLog.Calls: 1 is incoming, 2 outgoing, 3 missed and 5 rejected,
                // and the last two are both written as missed. Any other type is written empty.
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE)
                    TypeVal = "Incoming";
                else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE)
                    TypeVal = "Outgoing";
                else if ((callLogData.getType() == CallLog.Calls.MISSED_TYPE)
                        || (callLogData.getType() == CallLog.Calls.REJECTED_TYPE))
                    TypeVal = "Miss call";
                else
                    TypeVal = "";

                // The duration is stored as text seconds and padded to two digits per part. For
                // example, 3725 gives hour 1, minute 2 and second 5, written "01:02:05". Hours of
                // 100 or more print all their digits.
                secondValue = Long.parseLong(callLogData.getDuration());
                hourValue = secondValue / 3600;
                minuteValue = ((secondValue % 3600) / 60);
                secondValue = secondValue % 60;

                String hourVal, minuteVal, secondVal;
                hourVal = (hourValue < 10) ? ("0" + hourValue)
                        : ("" + hourValue);
                minuteVal = (minuteValue < 10) ? ("0" + minuteValue)
                        : ("" + minuteValue);
                secondVal = (secondValue < 10) ? ("0" + secondValue)
                        : ("" + secondValue);

                DurationVal = hourVal + ":" + minuteVal + ":" + secondVal;

                // Data goes in row i + 1 because row 0 is the header.
                for (int j = 0; j <= 5; j++) {
                    if (j == 0)
                        label = new Label(j, (i + 1), callLogData.getName());
                    else if (j == 1)
                        label = new Label(j, (i + 1), callLogData.getNumber());
                    else if (j == 2)
                        label = new Label(j, (i + 1), DateVal);
                    else if (j == 3)
                        label = new Label(j, (i + 1), TimeVal);
                    else if (j == 4)
                        label = new Label(j, (i + 1), DurationVal);
                    else if (j == 5)
                        label = new Label(j, (i + 1), TypeVal);

                    sheet.addCell(label);

                }
            }

            workbook.write();
            workbook.close();

            // From KitKat a single file is indexed with the scanner broadcast; older versions get
            // a media-mounted broadcast for the file URI instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(excelSheetFile));
                intent.setData(contentUri);
                sendBroadcast(intent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + excelSheetFile)));
            }


            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.ms-excel");

            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + excelSheetFile));
            startActivity(Intent.createChooser(intent, "Send email..."));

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
     * ============================================================
     * Description : Method to Export the Log to CSV file
     * ============================================================
     */
    private void exportToCSV() {
        ConstantData.send_mail_Flag = true;
        try {
            String csvSheetFile = dir.getAbsolutePath() + "/CallLogMonitor.csv";

            CSVWriter writer = new CSVWriter(new FileWriter(csvSheetFile));

            String[] heading = {"Name", "Number", "Date", "Time", "Call Duration", "type"};
            writer.writeNext(heading);

            List<String[]> data = new ArrayList<String[]>();

            String DateVal = "", TimeVal = "", DurationVal = "", TypeVal = "";

            for (int i = 0; i < callLogDatas.size(); i++) {
                callLogData = callLogDatas.get(i);

                DateVal = simpleDateFormat.format(callLogData.getDate()).toString();
                TimeVal = DateVal.substring((DateVal.indexOf(" ") + 1));
                DateVal = DateVal.substring(0, (DateVal.indexOf(" ") - 1));

                // Same type mapping as the Excel export: missed and rejected calls are both
                // written as "Miss call", and unknown types as an empty cell.
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE)
                    TypeVal = "Incoming";
                else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE)
                    TypeVal = "Outgoing";
                else if ((callLogData.getType() == CallLog.Calls.MISSED_TYPE)
                        || (callLogData.getType() == CallLog.Calls.REJECTED_TYPE))
                    TypeVal = "Miss call";
                else
                    TypeVal = "";

                secondValue = Long.parseLong(callLogData.getDuration());
                hourValue = secondValue / 3600;
                minuteValue = ((secondValue % 3600) / 60);
                secondValue = secondValue % 60;

                String hourVal, minuteVal, secondVal;
                hourVal = (hourValue < 10) ? ("0" + hourValue)
                        : ("" + hourValue);
                minuteVal = (minuteValue < 10) ? ("0" + minuteValue)
                        : ("" + minuteValue);
                secondVal = (secondValue < 10) ? ("0" + secondValue)
                        : ("" + secondValue);

                DurationVal = hourVal + ":" + minuteVal + ":" + secondVal;

                String row[] = new String[6];

                row[0] = callLogData.getName();
                row[1] = callLogData.getNumber();
                row[2] = DateVal;
                row[3] = TimeVal;
                row[4] = DurationVal;
                row[5] = TypeVal;

                data.add(row);
                row = null;
            }

            // Rows are collected first and written in one call, so nothing but the header reaches
            // the file if a row fails to build.
            writer.writeAll(data);
            writer.close();

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(csvSheetFile);
                Uri contentUri = Uri.fromFile(file);
                intent.setData(contentUri);
                sendBroadcast(intent);
            }
            else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + csvSheetFile)));
            }


            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + csvSheetFile));

            startActivity(Intent.createChooser(intent, "Send email..."));

        } catch (IOException e) {
            Log.e("Exception Exporting CSV file.", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Binds CallLogData entries to row_calllog views. Filtering replaces the list this adapter
     * holds, but the search itself always runs over the activity's full callLogDatas.
     */
    private class CallLogAdapter extends BaseAdapter implements Filterable {
        private ArrayList<CallLogData> callLog_list_adpt;
        private LayoutInflater layoutInflater;

        public class ViewHolder {
            public TextView txtTitle, txtNumber, txtDateTime, txtDuration;
            public ImageView imgUser, imgIsIncoming;
            LinearLayout ll_main;
        }

        public CallLogAdapter() {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the given list by reference, so changes to callLogDatas show here until a filter
         * result replaces it.
         */
        public CallLogAdapter(ArrayList<CallLogData> callLog_list_adpt) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.callLog_list_adpt = callLog_list_adpt;
        }

        @Override
        public int getCount() {
            return callLog_list_adpt.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and the passed-in convertView is never reused.
            ViewHolder holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.row_calllog, null);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
            holder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
            holder.ll_main = (LinearLayout) convertView.findViewById(R.id.ll_main);
            convertView.setTag(holder);

            holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);

            // A photo is fetched only when contact display is on and the entry has a contact URI.
            // Failures are logged so the row still renders with its default image.
            try {
                if ((showContact)
                        && (callLog_list_adpt.get(position).getUri() != null)) {
                    drawableManager.fetchDrawablefromURI(MainActivity.this,callLog_list_adpt
                            .get(position).getUri(), holder.imgUser, false);
                }
            } catch (Exception e) {
                Log.e("Error DrawableManager", e.toString());
            }

            holder.imgIsIncoming = (ImageView) convertView.findViewById(R.id.imgIsIncoming);
            int CallType = callLog_list_adpt.get(position).getType();

            // Types other than incoming, outgoing, missed and rejected keep the image set in the
            // row layout.
            if (CallType == CallLog.Calls.INCOMING_TYPE)
                holder.imgIsIncoming.setImageResource(R.drawable.incoming_);
            else if (CallType == CallLog.Calls.OUTGOING_TYPE)
                holder.imgIsIncoming.setImageResource(R.drawable.outgoing_);
            else if ((CallType == CallLog.Calls.MISSED_TYPE) || (CallType == CallLog.Calls.REJECTED_TYPE))
                holder.imgIsIncoming.setImageResource(R.drawable.missed_call);

            // Falls back to the number when contact display is off or the name is null or empty.
            if ((showContact)
                    && (callLog_list_adpt.get(position).getName() != null)
                    && (callLog_list_adpt.get(position).getName().length() > 0))
                holder.txtTitle.setText(callLog_list_adpt.get(position).getName());
            else
                holder.txtTitle.setText(callLog_list_adpt.get(position).getNumber());

            holder.txtDateTime.setText(simpleDateFormat.format(callLog_list_adpt.get(position).getDate()).toString());
            holder.txtNumber.setText(callLog_list_adpt.get(position).getNumber());

            // Same hour, minute and second split as the exports, written into the shared scratch
            // fields.
            secondValue = Long.parseLong(callLog_list_adpt.get(position).getDuration());
            hourValue = secondValue / 3600;
            minuteValue = ((secondValue % 3600) / 60);
            secondValue = secondValue % 60;

            String hourVal, minuteVal, secondVal;
            hourVal = (hourValue < 10) ? ("0" + hourValue) : ("" + hourValue);
            minuteVal = (minuteValue < 10) ? ("0" + minuteValue)
                    : ("" + minuteValue);
            secondVal = (secondValue < 10) ? ("0" + secondValue)
                    : ("" + secondValue);

            holder.txtDuration.setText(hourVal + ":" + minuteVal + ":" + secondVal);

            // The row position is stored in the tag so the click handler can find its entry; the
            // handler parses it back from the tag's text.
            holder.ll_main.setTag(position);
            holder.ll_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());

                    // Reads from the adapter's current list, so after a search the clicked
                    // position refers to the filtered entries.
                    callLogData = callLog_list_adpt.get(pos);

                    Gson gson = new Gson();
                    String callLogJson = gson.toJson(callLogData);

                    Intent intent = new Intent(MainActivity.this,
                            new_CallLogDetail.class);
                    intent.putExtra(LOG_NUMBER, callLogJson);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * performFiltering runs on the filter's worker thread and publishResults on the UI thread,
         * where the adapter's list is swapped and the list redrawn.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("PUBLISHING RESULTS for: ", "" + constraint);
                    callLog_list_adpt = (ArrayList<CallLogData>) results.values;
                    // Notifies through the activity's callLogAdapter field, which is this adapter
                    // only while it is the one last created in setCallLogData or onResume.
                    callLogAdapter.notifyDataSetChanged();
                    Log.e("search::", "" + callLog_list_adpt.size());
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Log.d("**** PERFORM FILTERING for: ", "" + constraint);

                    // A non-empty query searches the full list. An empty query yields an empty
                    // list, so clearing the search shows no rows rather than every entry.
                    if (constraint.length() > 0) {
                        ArrayList<CallLogData> FilteredArrList = getFilteredResults(constraint);

                        FilterResults results = new FilterResults();

                        results.values = FilteredArrList;
                        return results;

                    } else {

                        ArrayList<CallLogData> FilteredArrList = new ArrayList<CallLogData>();
                        FilterResults results = new FilterResults();
                        results.values = FilteredArrList;
                        return results;

                    }

                }
            };
        }

        /**
         * Scans callLogDatas in order and keeps entries whose name, or failing that whose number,
         * contains the query, ignoring case. The number is checked only when the name is
         * non-empty, so entries without a name never match. For example, the query "ann" matches
         * the name "Joanna".
         */
        protected ArrayList<CallLogData> getFilteredResults(
                CharSequence constraint) {

            ArrayList<CallLogData> FilteredArrList = new ArrayList<CallLogData>();
            String str_name = null;

            try {
                for (int i = 0; i < callLogDatas.size(); i++) {

                    CallLogData callLogEntry = callLogDatas.get(i);

                    str_name = callLogEntry.getName();
                    String str_number = callLogEntry.getNumber();

                    if ((str_name != null) && (!str_name.equals(""))) {
                        if (str_name.toLowerCase().contains(
                                constraint.toString().toLowerCase())) {
                            FilteredArrList.add(callLogEntry);
                        } else if ((str_number != null)
                                && (!str_number.equals(""))) {
                            if (str_number.toLowerCase().contains(
                                    constraint.toString().toLowerCase())) {
                                FilteredArrList.add(callLogEntry);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any error stops the scan, and the matches found so far are still returned.
                Log.e("Story Name", "" + str_name);
                Log.e("get Filter Result()", e.toString());
            }

            return FilteredArrList;
        }

    }

    /**
     * Until "Is_RATING" is stored the back key shows the rating prompt. After that it shows the
     * interstitial when ConstantData allows it and the ad has loaded, and otherwise performs the
     * normal back action.
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public void onBackPressed() {
        rating_flag = clm_sharedPreference.getBoolean("Is_RATING");

        if (!rating_flag) {
            rate_dailog();
        } else {
            if (ConstantData.ad_show_flag_OnNackPressd && ConstantData.interstitialAd.isLoaded()) {
                ConstantData.ad_show_flag = false;
                ConstantData.interstitialAd_show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Reads the flag again, so a rating stored since the last check goes straight to the normal
     * back action.
     */
    private void rate_dailog() {
        rating_flag = clm_sharedPreference.getBoolean("Is_RATING");
        if (rating_flag == true) {
            super.onBackPressed();
        } else {

            RateAppPopUp rateAppPopUp = new RateAppPopUp(this, "");

            rateAppPopUp
                    .setTitle(getResources().getString(R.string.app_name))
                    .setHeader_Background_Color(
                            getResources().getColor(R.color.colorPrimary))
                    .setHeader_Text_Color(
                            getResources().getColor(R.color.text_color_white))
                    .setTheme(11)
                    .setRatingRestriction(3).showAfter(1);

            // Rating and "no thanks" both store "Is_RATING" and close the activity, so later back
            // presses skip the prompt.
            rateAppPopUp.setRateAppListener(new RateAppListener() {

                @Override
                public void onRateApp() {
                    clm_sharedPreference.putBoolean("Is_RATING", true);
                    finish();
                }
            });

            rateAppPopUp.setLaterListener(new LaterListener() {

                // "Later" closes the activity without storing the flag, so the prompt shows again
                // on the next back press.
                @Override
                public void onLater() {
                    finish();
                }
            });

            rateAppPopUp.setNoThanksListener(new NoThanksListener() {

                @Override
                public void onNoThanks() {
                    clm_sharedPreference.putBoolean("Is_RATING", true);

                    finish();
                }
            });

        }
    }

    /**
     * Collects whichever of the four storage and contact permissions are not yet granted and
     * requests them all under one code. Both branches make the same request; nothing is requested
     * when all four are granted.
     */
    private void check_read_write_storage_permission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();

        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("READ EXTERNAL STORAGE");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("WRITE EXTERNAL STORAGE");
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsNeeded.add("READ_CONTACTS");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS))
            permissionsNeeded.add("WRITE_CONTACTS");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                        ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS);
                return;
            }
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS);
            return;
        }

    }

    /**
     * Adds the permission to the list whenever it is not granted. Returns false only when it is
     * missing and the system says no rationale should be shown; it returns true when the
     * permission is granted or a rationale is due.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) { // Check for permissions
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Every permission starts as granted, so any of the four left out of this request
            // counts as granted. Real results then overwrite the defaults by index.
            case ConstantData.REQUEST_CODE_ASK_READ_WRITE_EXTERNAL_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all permissions
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    perms.get(Manifest.permission.WRITE_CONTACTS);
                }
            }
            break;
            // Resumes the export the user picked before the prompt, using isCsv; a denial or an
            // empty result, as when the prompt is cancelled, leaves the export undone.
            case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCsv)
                        exportToCSV();
                    else
                        exportToExcel(MainActivity.this);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    exportToExcel(MainActivity.this);
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    exportToCSV();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * True only when every named permission is granted; with no arguments the loop never runs and
     * it returns true.
     */
    public boolean hasPermissions(@NonNull String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Forwards keypad view clicks to the pre-Lollipop dial fragment, and does nothing when that
     * fragment was not created.
     */
    public void buttonPhone_click(View v) {
        if (dialFragment_apiLOw != null)
            dialFragment_apiLOw.buttonPhone_click(v);
    }

    public void dialButtonClick(View v) {
        v.getId();

        if (dialFragment_apiLOw != null)
            dialFragment_apiLOw.dialButtonClick(v);
    }

    /**
     * A single callback that passes the current dialpad query text as a String.
     */
    public interface OnDialpadQueryChangedListener {
        void onDialpadQueryChanged(String query);
    }
}
