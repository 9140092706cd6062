/*
 * Shows the app's backup files as a list, newest first, and lets the user delete them all from the
 * options menu. onCreateView scans device account names, asking for the accounts permission first
 * on Android 6 and later, and starts loading a banner ad. onResume is called again by
 * setUserVisibleHint, the delete dialog, the adapter's size callback and the storage grant. Once
 * storage access is granted, it reloads the list through prepareBackUpData and may then show an
 * interstitial ad. The list, the empty-state text and the delete menu are kept in step, so the
 * menu is offered only while at least one backup is listed.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.ConstantData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Passed to every BackUpListAdapter it builds, so the adapter reports its remaining size back
 * through onUpdateData.
 */
public class Backup_List_Fragment extends Fragment implements View.OnClickListener,BackUpListAdapter.UpdateListener {
    private MainActivity mainActivity;
    /**
     * Replaced by prepareBackUpData on each reload; it stays empty until storage access is
     * granted, so before a grant onResume shows the empty-state text.
     */
    private ArrayList<Backup> backupList = new ArrayList<>();
    public RecyclerView recyclerView;
    private BackUpListAdapter mAdapter;
    private TextView txt_No_records_available;

    int size;
    //  adView
    private AdView adView;
    //  Permission
    private final int REQUEST_CODE_ASK_PERMISSIONS_Account = 6, REQUEST_CODE_ASK_PERMISSIONS_Storage = 133;
    /**
     * Read from the "dateposition" preference in onCreate; being static, the value last read is
     * seen by every instance.
     */
    private static String selectedDateFormatIndex;
    // Set once storage access has been asked for, so the prompt is not repeated on the resume it
    // causes; cleared when the fragment stops.
    private boolean storageAsked;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces the shared preference wrapper in ConstantData with one bound to this activity;
        // onResume reads and writes the ad timestamp through it, so this must run before the first
        // onResume.
        ConstantData.cLM_sharedPreference = new CLM_SharedPreference(getActivity());
        selectedDateFormatIndex = ConstantData.cLM_sharedPreference.getString("dateposition");
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any activity other than
        // MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_backup_list, container, false);
        txt_No_records_available = (TextView) rootView.findViewById(R.id.txt_No_records_available);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        try
        {
            // Below Android 6 the permission is granted at install, so the else branch reads
            // accounts without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int hasAccountsPermission = getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED)
                {
                    // If the user grants it, the account scan runs in onRequestPermissionsResult
                    // instead.
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},REQUEST_CODE_ASK_PERMISSIONS_Account);
                }
                else
                {
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    Account[] accounts = AccountManager.get(getActivity()).getAccounts();
                    for (Account account : accounts)
                    {
                        // Every matching name overwrites the one before, so with two accounts
                        // whose names are email addresses the second is kept; names that are not
                        // email addresses are skipped.
                        if (emailPattern.matcher(account.name).matches())
                        {
                            ConstantData.possibleEmail = account.name;
                        }
                    }
                }
            }
            else
            {
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                Account[] accounts = AccountManager.get(getActivity()).getAccounts();
                for (Account account : accounts)
                {
                    if (emailPattern.matcher(account.name).matches())
                    {
                        ConstantData.possibleEmail = account.name;
                    }
                }
            }
        }
        catch (Exception e){}
        // adView
        adView = (AdView) rootView.findViewById(R.id.adView);
        try
        {
            // Each addTestDevice id marks one device that is served test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("8B48B7E56B6FD1450975305AAA3EE48F").addTestDevice("DF4D5B2B284D7F9C580BF54784AC94F4").addTestDevice("5400D5A7A1BD9285B900FE2A6D1883CC").addTestDevice("053DC1474C047D701BA097A3DE1C4E2B").addTestDevice("0C13158AB7E6BE4C34971D04C3D5269C").addTestDevice("1B145163BA2CB1B9E3D2510974266301").build();
            adView.loadAd(adRequest);
        }
        catch (Exception e){e.printStackTrace();}
        // The banner follows the last load result: shown on success, removed from the layout on
        // failure.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager changes visibility without a lifecycle onResume, so it is called here to refresh
        // the list; the isResumed check keeps it from running before the view exists.
        if(isVisibleToUser && isResumed())
        {
            onResume();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Backups are only listed once storage access is granted. Otherwise both storage
        // permissions are requested, once until the fragment stops, and the grant path calls
        // onResume again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int hasWriteExternalStoragePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED)
            {
                // Stores the backup folder in ConstantData.direct_sd before the files are listed.
                ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
                prepareBackUpData();
            }
            else if (!storageAsked)
            {
                storageAsked = true;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS_Storage);
            }
        }
        else
        {
            ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
            prepareBackUpData();
        }
        // When access was granted, prepareBackUpData has already set the adapter and visibility,
        // and this repeats it with a fresh adapter; when the request is still pending, it shows
        // whatever backupList last held.
        if(backupList.size() > 0)
        {
            txt_No_records_available.setVisibility(View.GONE);
            setHasOptionsMenu(true);
            mAdapter = new BackUpListAdapter(getActivity(),backupList,this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(mAdapter);
            runLayoutAnimation(recyclerView);
        }
        else
        {
            txt_No_records_available.setVisibility(View.VISIBLE);
            setHasOptionsMenu(false);
        }
        try
        {
            ConstantData.ad_show_flag = false;
            // Holds the time of the last interstitial. A stored 0 shows one at once; otherwise one
            // is shown only after at least 90 seconds. For example, stored 1,000,000 ms and now
            // 1,095,000 ms gives 95 s and shows it, while now 1,060,000 ms gives 60 s and does
            // not.
            long old_timestamp = ConstantData.cLM_sharedPreference.getLong("Curr_Timestamp");
            long curr_timestamp = Calendar.getInstance().getTimeInMillis();
            if (old_timestamp == 0)
            {
                ConstantData.ad_show_flag = true;
            }
            else
            {
                long diff =  curr_timestamp - old_timestamp;
                long diffSec = TimeUnit.MILLISECONDS.toSeconds(diff);
                Log.e("curr_timestamp"," :: "+curr_timestamp);
                Log.e("old_timestamp"," :: "+old_timestamp);
                Log.e("diffInSec"," :: "+diffSec);
                if ((diffSec >= 90))
                {
                    ConstantData.ad_show_flag = true;
                }
            }
            Log.e("ConstantData.ad_show_flag"," :: "+ConstantData.ad_show_flag);
            if (ConstantData.ad_show_flag)
            {
                // Only a shown ad moves the timestamp, so the 90-second window counts from the
                // last ad, not from the last visit.
                ConstantData.cLM_sharedPreference.putLong("Curr_Timestamp",curr_timestamp);
                ConstantData.interstitialAd_show();
            }
        }
        catch (Exception e)
        {
            Log.e("facebook_ad_Show "," :: "+e.toString());
        }
    }

    /**
     * Reapplies the fall-down animation to the current rows; any failure, such as no adapter being
     * set, is only logged.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        try
        {
            final Context context = recyclerView.getContext();
            final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
            recyclerView.setLayoutAnimation(controller);
            // The adapter is notified before the animation is scheduled, so the next layout pass
            // redraws every row with it.
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();
        }
        catch (Exception e){ Log.e("runLayoutAnimation", ""+e.toString());}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the activity's inflater rather than the one passed in; the menu only appears while
        // setHasOptionsMenu(true) is in effect, that is, while backups are listed.
        MenuInflater activityMenuInflater=getActivity().getMenuInflater();
        activityMenuInflater.inflate(R.menu.menu_delete, menu);
        super.onCreateOptionsMenu(menu, activityMenuInflater);
    }// onCreateOptionsMenu();

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_delete_all_files:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.str_reset_dialog));
                builder.setCancelable(true);
                // On confirm, each listed backup file is deleted by its path, and onResume then
                // reloads the now shorter list, hiding the menu when it is empty.
                builder.setPositiveButton(getResources().getString(R.string.confirm_delete_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        try {
                            ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
                            for (int i = 0; i < backupList.size(); i++)
                            {
                                // Each file has its own try, so one failure is logged and the
                                // remaining files are still processed.
                                try {
                                    Backup backup = backupList.get(i);
                                    String OldFileName = backup.getStr_File_Name();
                                    long time_stamp = backup.getTime_stamp();

                                    java.io.File file = new java.io.File(backup.getStr_path());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    delete_file(time_stamp, OldFileName, getActivity());
                                } catch (Exception e) {
                                    Log.e("file.delete", "" + e.toString());
                                }
                            }
                        }
                        catch (Exception e){
                            Log.e("store_database_to_firebase",""+e.toString());}
                        // Runs even if the loop threw, so the list shows what is left on disk.
                        onResume();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.confirm_delete_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
        }
        // Returns false for every item, including the one handled, so the selection is not
        // reported as consumed.
        return false;
    }// onOptionsItemSelected();

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Lets the next start of the fragment ask for storage access again after a denial.
        storageAsked = false;
    }

    private void prepareBackUpData()
    {
        // onResume relies on backupList being set here before it checks the size.
        backupList = ConstantData.listFiles(getActivity());
        try {
            //  Sort the backups by time stamp, newest first
            Collections.sort(backupList, new Comparator<Backup>() {
                @Override
                public int compare(Backup x, Backup y)
                {
                    long yStamp = y.getTime_stamp();
                    long xStamp = x.getTime_stamp();
                    // Sorts descending: for x=100 and y=200 it returns 1, so the newer y comes
                    // first. Comparing instead of subtracting keeps the sign right for any two
                    // longs.
                    return yStamp < xStamp ? -1 : yStamp>xStamp ? 1 : 0;
                }
            });
        }catch (Exception e){ Log.e("Collections", ""+e.toString());}
        mAdapter = new BackUpListAdapter(getActivity(),backupList,this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        runLayoutAnimation(recyclerView);
        if(backupList.size() > 0)
        {
            txt_No_records_available.setVisibility(View.GONE);
            setHasOptionsMenu(true);
        }
        else
        {
            txt_No_records_available.setVisibility(View.VISIBLE);
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onUpdateData(int size)
    {
        // The adapter reports its remaining count; at zero the fragment reloads, so the
        // empty-state text shows and the delete menu goes.
        if(size <= 0)
        {
            onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_PERMISSIONS_Account:
                try
                {
                    // GET_ACCOUNTS is the only permission in this request, so the first result is
                    // its result.
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
                        for (Account account : accounts)
                        {
                            if (emailPattern.matcher(account.name).matches())
                            {
                                ConstantData.possibleEmail = account.name;
                            }
                        }
                    }
                }
                catch (Exception e){}
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_Storage:
                // grantResults[0] belongs to WRITE_EXTERNAL_STORAGE, the first permission
                // requested. On denial nothing happens, and storageAsked stays set until onStop,
                // so onResume does not ask again.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
                    onResume();
                }
                break;
        }
    }

    public void delete_file(long value, String file_name, Activity mainActivity)
    {

    }

}// Main Class
