package com.pridario.CallLog.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * On every start, reads the contacts that have a number in the background, with their starred
 * flag, saves them sorted as JSON under CONTACT_ARRAY, and reports the count to the listener. It
 * schedules its own restart when destroyed or when its task is removed.
 */
public class ContactService  extends Service {
    private final Handler mHandler = new Handler();
    private CLM_SharedPreference clm_sharedPreference;
    private ArrayList<ContactData> contactDatas;
    private String fileName;

    @Override
    public void onCreate() {
        super.onCreate();
        clm_sharedPreference = CLM_SharedPreference.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start runs a fresh read. The start mode comes from Service's default.
        new readContactsAsyncClass().execute();
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Rebuilds contactDatas from scratch, in a new list that replaces it only when read, as an
     * earlier read's onPostExecute may be sorting and saving it on the main thread meanwhile. If
     * the contacts query throws, or returns a null cursor, the list stays empty. An exception
     * mid-loop keeps only the contacts read so far.
     */
    public void readContacts(){
        ContentResolver cr;
        Cursor cur;
        ArrayList<ContactData> readDatas = new ArrayList<>();
        try {
            cr = this.getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
        }catch (Exception e){
            contactDatas = readDatas;
            Log.e("No Contact Are saved",""+e.toString());
            return;
        }
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    String photo_uri = cur.getString(cur.getColumnIndex
                            (ContactsContract.Contacts.PHOTO_URI));
                    ContactData contactData = new ContactData();
                    System.out.println("name : " + name + ", ID : " + id);
                    // get the phone number
                    contactData.setName(name);
                    // Phone rows are linked to the contact by CONTACT_ID through a bound argument.
                    // setNumber is called once per row, in cursor order.
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                    " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phone = pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contactData.setNumber(phone);
                        System.out.println("phone" + phone);
                    }
                    pCur.close();

                    // PHOTO_URI is null for contacts without a photo, so the image is left unset
                    // for them.
                    if (photo_uri != null) {
                        System.out.println(Uri.parse(photo_uri));
                        Log.e("imguri", "" + photo_uri);

                        try {
                            contactData.setImage(Uri.parse(photo_uri).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // As Contact_Tab caches them: only contacts with a number, starred ones as favourites.
                    contactData.setFav(cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED)) > 0);
                    if (!TextUtils.isEmpty(contactData.getNumber())) {
                        readDatas.add(contactData);
                    }

                }
            }

        }catch (Exception ignore){
        }
        contactDatas = readDatas;
        cur.close();
    }

    private class readContactsAsyncClass extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                readContacts();
            }catch (Exception e){

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(contactDatas!=null) {

                try {

                    // Sorts case-insensitively by name; a contact without a name sorts as "".
                    Collections.sort(contactDatas, new Comparator<ContactData>() {
                        public int compare(ContactData v1, ContactData v2) {
                            int compareN1N2 = 0;
                            try {
                                compareN1N2 = (v1.getName() == null ? "" : v1.getName().toLowerCase())
                                        .compareTo(v2.getName() == null ? "" : v2.getName().toLowerCase());
                            } catch (Exception e) {
                            }
                            return compareN1N2;
                        }
                    });

                    // Overwrites the previously stored array. The listener is notified only after
                    // the save.
                    String strContacts = new Gson().toJson(contactDatas);
                    clm_sharedPreference.putString(ConstantData.CONTACT_ARRAY,strContacts);
                    if(myListener!=null){
                        myListener.onContactFatch(contactDatas.size());
                    }
                }catch (Exception ignore){}
            }
        }
    }

    /**
     * This matches DISPLAY_NAME exactly. It returns the first match's PHOTO_URI, "" when nothing
     * matches, or null when that contact has no photo.
     */
    public String getpic(String name)
    {
        String result = "";
        try{
            ContentResolver cr = this.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "DISPLAY_NAME = ?", new String[]{name}, null);
            if (cursor.moveToFirst())
            {
                result = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            }
            cursor.close();
        }catch (Exception e){
        }
        return result;
    }

    /**
     * Schedules a restart 800 ms later. Request code 3 and an equal intent give the same
     * PendingIntent as onTaskRemoved, so the later set replaces the earlier alarm. RTC does not
     * wake a sleeping device.
     */
    @Override
    public void onDestroy() {
        Log.d("", "RecordService onDestroy");
        try {
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 800,
                    PendingIntent.getService(this, 3, new Intent(this, ContactService.class), 0));
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 10,
                    PendingIntent.getService(this, 3, new Intent(this, ContactService.class), 0));
        } catch (Exception ignore) {
        }
    }

    /**
     * Iterative depth-first walk that returns only plain files, in stack-pop order. Every
     * directory reached must be listable, since listFiles() is iterated directly.
     */
    public static ArrayList<File> getAllFilesInDir(File dir) {
        // returns null if the input directory is null
        if (dir == null) return null;
        // init return value (an instance of an ArrayList)
        ArrayList<File> list = new ArrayList<File>();
        // init the stack
        Stack<File> stack = new Stack<File>();
        // clear the stack
        stack.clear();
        // push the input folder as the first stack element
        stack.push(dir);
        while (!stack.isEmpty()) {
            // pop the directory at the head of the stack and walk its entries
            for (File f : stack.pop().listFiles()) {
                // subdirectories are pushed to the stack
                if (f.isDirectory()) {
                    stack.push(f);
                }
                // plain files are added to the return list
                else {
                    list.add(f);
                }
            }
        }
        return list;
    }
    /**
     * Only one listener is held. Each setContactFatch call replaces it, and null disables
     * notification.
     */
    private static MyListener myListener;

    public static void setContactFatch(MyListener myListener1){
        myListener=myListener1;
    }

    public interface MyListener {
        public void onContactFatch(int sizecontact);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
