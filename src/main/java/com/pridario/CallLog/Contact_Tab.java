/*
 * Shows the device's contacts that have a phone number in an alphabetic RecyclerView, with a
 * search box, a favourite toggle on each row and a dialog to dial or text a contact. The full list
 * lives in contactDatas and is cached as Gson JSON under "ContactArray" in SharedPreferences. It
 * is loaded from that cache in onCreateView and onResume, and read again from ContactsContract by
 * readContactsAsyncClass when the cache is empty or the refresh item is chosen. Rows show the
 * static mContactDatas, which each new ContactsAdapter and each filter pass replace. readContacts
 * marks favourites from the static starredNumbers, so getFavoriteContacts must fill it before a
 * read, while selectFav and unselectFav write the starred column, the cache and the row icon.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.Favorite.RoundedImageView;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.ContactData;
import com.pridario.CallLog.data.DrawableManager;
import com.pridario.CallLog.indexablelistview.DividerItemDecoration;
import com.pridario.CallLog.indexablelistview.util.StringMatcher;
import com.pridario.CallLog.indexablelistview.widget.IndexableRecylerView;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Both search paths match names case-insensitively: the search box's TextWatcher runs the
 * adapter's ItemFilter, while onQueryTextChange, the SearchView listener method, sets the shown
 * list directly from contactDatas.
 */
public class Contact_Tab extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Request codes matched in onRequestPermissionsResult; onResume asks for contacts access with
     * the contacts code.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACt = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_CALL = 121;
    private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 122;
    private final int REQUEST_CODE_ASK_PERMISSIONS_FAV = 2017;
    /**
     * Phone numbers of starred contacts as the provider returns them. readContacts compares each
     * read number with ArrayList.contains, so a match needs the exact same string; a number stored
     * with spaces does not match the same digits stored without them.
     */
    public static ArrayList<String> starredNumbers = new ArrayList<>();
    /**
     * This is the list currently shown by the adapter. It is static and is replaced by the adapter
     * and its filter.
     */
    public static ArrayList<ContactData> mContactDatas;
    /**
     * Opened from the "CallReminder_SharedPreference" file in onCreateView and onResume; its
     * "ContactArray" key holds contactDatas as Gson JSON.
     */
    private SharedPreferences preferences;
    private String deviceId_md5;
    private DrawableManager drawableManager;
    private Gson gson;
    private TextView search;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Index into mContactDatas that the SMS and call branches of onRequestPermissionsResult use to
     * pick the number.
     */
    private int positionContact;
    private boolean isSelected = false;
    private IndexableRecylerView rvContacts;
    private ContactsAdapter contactsAdapter;
    /**
     * Full, unfiltered contact list: loaded from the cache, replaced by readContacts on a
     * background thread, and saved back to the cache after each read and each favourite change.
     * Each adapter copies it into mContactDatas, so a replaced list reaches the rows only through
     * a new adapter.
     */
    private ArrayList<ContactData> contactDatas;
    /**
     * Fetched on first visibility; it keeps the "Curr_Timestamp" of the last time the ad flag
     * fired.
     */
    CLM_SharedPreference clm_sharedPreference;
    private AdView adView;

    /**
     * Enables this fragment's options menu, which routes the home and refresh items to
     * onOptionsItemSelected.
     */
    @Nullable
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Builds the list view and its adapter, fills contactDatas from the cache or starts a contacts
     * read when the cache holds nothing, then wires the search box, analytics and the banner ad.
     * The adapter is created at once, even over an empty list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.contact_tab, container, false);
        try {
            search = (TextView) convertView.findViewById(R.id.inputSearch);
            drawableManager = new DrawableManager();
            contactDatas = new ArrayList<>();
            rvContacts = (IndexableRecylerView) convertView.findViewById(R.id.lstCallLOG);
            // The RecyclerView's size does not depend on adapter content, so it can skip
            // re-measuring itself when items change.
            rvContacts.setHasFixedSize(true);
            rvContacts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvContacts.getContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_divider));
            rvContacts.addItemDecoration(dividerItemDecoration);
            mLayoutManager = new LinearLayoutManager(getActivity());
            rvContacts.setLayoutManager(mLayoutManager);
            gson = new Gson();
            preferences = getActivity().getSharedPreferences("CallReminder_SharedPreference", Context.MODE_PRIVATE);
            Type listType = new TypeToken<ArrayList<ContactData>>() {
            }.getType();
            // Null when the key was never written; an empty string is also skipped, leaving the
            // empty list made above.
            String json = preferences.getString("ContactArray", null);
            if (json != null) {
                if (json.length() > 0) {
                    // Gson builds new ContactData objects from the JSON, keeping the sorted order
                    // and the fav flags last saved.
                    contactDatas = gson.fromJson(json, listType);
                }
            }
            try {
                if (contactDatas == null || contactDatas.size() == 0) {
                    // The starred numbers are looked up first, as the refresh does, so the read
                    // marks favourites.
                    getFavoriteContacts();
                    // execute returns at once and the read runs in the background, so the size
                    // logged next is the list before the read, and onPostExecute later replaces
                    // the adapter built below.
                    new readContactsAsyncClass().execute();
                    Log.e("Contact Data Size", "" + contactDatas.size());
                } else {
                    Log.e("Contact Data Size", "" + contactDatas.size());
                }
            } catch (Exception e) {
                Log.e("there is no Conatact", "" + e.toString());
            }
            contactsAdapter = new ContactsAdapter(contactDatas);
            rvContacts.setAdapter(contactsAdapter);
            rvContacts.setFastScrollEnabled(true);
        } catch (Exception e) {
            // Any failure above skips the rest of this block, so the fragment can be left without
            // an adapter; the listener and ad steps below still run.
            Toast.makeText(getActivity(), "Something Wrong", Toast.LENGTH_LONG).show();
        }
        /*
         * Google Analytics
         */
        try {
            // Analytics failures are only logged, so they do not stop the view from being
            // returned.
            ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID, getActivity());
            Log.e("str_name", this.getClass().getSimpleName());
            ConstantData.AnalyticsView("contactTab  view");
        } catch (Exception e) {
            Log.e("AnalyticsView", e.toString());
        }

        try {
            search.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // contactsAdapter is read on each keystroke, so after onPostExecute or
                    // onResume install a new adapter, typing filters that one. The Filter runs
                    // performFiltering on a worker thread and publishResults on the main thread,
                    // and a new request drops older ones not yet run.
                    contactsAdapter.getFilter().filter(s);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("there nocharacter match", "" + e.toString());
        }

        adView=(AdView)convertView.findViewById(R.id.adView);


        AdRequest adRequest = null;
        // Devices listed by their hashed IDs receive test ads instead of live ones; a failure
        // while building or loading the request is only printed.
        try {
            adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("8B48B7E56B6FD1450975305AAA3EE48F")
                    .addTestDevice("DF4D5B2B284D7F9C580BF54784AC94F4")
                    .addTestDevice("5400D5A7A1BD9285B900FE2A6D1883CC")
                    .addTestDevice("053DC1474C047D701BA097A3DE1C4E2B")
                    .addTestDevice("0C13158AB7E6BE4C34971D04C3D5269C")
                    .addTestDevice("1B145163BA2CB1B9E3D2510974266301")
                    .build();
            adView.loadAd(adRequest);
        }catch (Exception e){
            e.printStackTrace();
        }



        // The banner becomes visible only once an ad has loaded and is removed from the layout
        // when loading fails, so the list keeps no empty ad space.
        adView.setAdListener(new AdListener(){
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



        return convertView;
    }

    /**
     * Filters contactDatas, the full list, by a case-insensitive substring of the name and
     * installs the result as the shown list. Unlike ItemFilter it keeps the same ContactData
     * objects, so favourite toggles on matches also change contactDatas. For example "an" keeps
     * "Anna" and "Dan" and drops "Bob".
     */
    @Override
    public boolean onQueryTextChange(String newText) {


        try {

            if (contactDatas != null) {

                final List<ContactData> filteredModelList = new ArrayList<>();
                for (ContactData model : contactDatas) {
                    newText = newText.toLowerCase();
                    // A null name throws here; the catch then leaves the previously shown list in
                    // place.
                    final String text = model.getName().toLowerCase();
                    Log.e("NAME", "" + text);
                    if (text.contains(newText)) {
                        filteredModelList.add(model);
                    }
                }
                contactsAdapter.setContactsData(filteredModelList);
                contactsAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("Nodata avalible", "" + e.toString());
        }
        // false lets the SearchView carry on with its default handling of the change.
        return false;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false lets the SearchView do its default submit action; every change is
        // already filtered as it is typed.
        return false;
    }

    /**
     * Adapter over the static mContactDatas rather than a list of its own: binding, counting, the
     * section index and the row click handlers all read that field, which the constructor,
     * setContactsData and publishResults replace.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder>
            implements Filterable, SectionIndexer {

        /**
         * One filter per adapter; a new adapter brings a new filter and a fresh copy of the full
         * list.
         */
        private ItemFilter mFilter = new ItemFilter();
        /**
         * The 26 letters are the section labels; getPositionForSection reads index 0 as the digit
         * section, not as "A".
         */
        private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private TextView textView;

        /**
         * originalData holds the full list the adapter was built with and is the source of every
         * ItemFilter pass, so deleting characters widens the result again: after "mar", typing
         * "ma" searches all entries, not only the "mar" matches.
         */
        private List<ContactData> originalData = null;
        private List<ContactData> filteredData = null;

        public ContactsAdapter(List<ContactData> data) {
            // This constructor points the shared static mContactDatas at a new copy of the data.
            // Building a new adapter (in onCreateView, onPostExecute or onResume) therefore resets
            // what every holder and the fav handlers index into. originalData keeps the full list
            // as the source for every filter pass.
            mContactDatas = new ArrayList<>(data);
            this.filteredData = new ArrayList<>();
            this.originalData = new ArrayList<>();
            this.filteredData.addAll(mContactDatas);
            this.originalData.addAll(mContactDatas);
        }

        /**
         * Finds the first shown row for a section by scanning mContactDatas from the top for a
         * name whose first character StringMatcher.match pairs with the section letter. If none
         * matches, it tries each earlier section in turn, and section 0 matches a first character
         * from 0 to 9. For section 2 ("C") on a list with no C names whose first B name is at row
         * 4, the C pass fails and the B pass returns 4; if nothing matches down to section 0, row
         * 0 is returned.
         */
        @Override
        public int getPositionForSection(int section) {

            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < mContactDatas.size(); j++) {
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(mContactDatas.get(j).getName().charAt(0)), String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(mContactDatas.get(j).getName().charAt(0)), String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        /**
         * Every row maps to section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_contact, parent, false);
            return new ViewHolder(itemLayout);
        }

        /**
         * Fills a row from mContactDatas at that position, so rows reflect the latest list the
         * filter or a new adapter installed. A null image shows the placeholder, any other value
         * goes to DrawableManager, and the star icon follows isFav. If a step throws, the recycled
         * row keeps whatever the views not yet reached showed before.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            try {
                holder.txtName.setText(mContactDatas.get(position).getName());
                holder.txtNumber.setText(mContactDatas.get(position).getNumber());
                Log.e("Image URL: ", "" + mContactDatas.get(position).getImage());
                if (mContactDatas.get(position).getImage() != null) {
                    drawableManager.fetchDrawablefromURI(getActivity(), mContactDatas.get(position).getImage(), holder.imgUser,true);
                } else {
                    holder.imgUser.setImageResource(R.drawable.icon_radar_person);
                }
                if (mContactDatas.get(position).isFav()) {
                    holder.imgfav.setImageResource(R.drawable.favorite);
                } else {
                    holder.imgfav.setImageResource(R.drawable.unfavorite);
                }
            } catch (Exception e) {
                Log.e("Exception : ", e.toString());
            }
        }

        @Override
        public int getItemCount() {
            // Counts the same static list onBindViewHolder reads, so the two stay in step when a
            // filter replaces it.
            return mContactDatas.size();
        }


        /**
         * Installs a copy of the given list as the shown one without notifying; the caller must
         * call notifyDataSetChanged, as onQueryTextChange does.
         */
        public void setContactsData(List<ContactData> contacts) {
            mContactDatas = new ArrayList<>(contacts);
        }


        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty constraint gives "", which every name contains, so clearing the box
                // shows the whole list again.
                final String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                List<ContactData> list = originalData;
                int count = list.size();
                final ArrayList<ContactData> nlist = new ArrayList<ContactData>(count);
                String filterableString;
                for (int i = 0; i < count; i++) {
                    // Case-insensitive substring match anywhere in the name: "jo" keeps "John" and
                    // "Marjorie".
                    filterableString =list.get(i).getName().toLowerCase();
                    if (filterableString.contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                // The matches are copied here, on the filter's worker thread, into a new list of
                // fresh ContactData copies, which publishResults shows on the main thread. Later
                // setFav calls on these copies do not reach originalData or contactDatas.
                final ArrayList<ContactData> shown = new ArrayList<ContactData>(nlist.size());
                for (int i = 0; i < nlist.size(); i++) {
                    String str_name = nlist.get(i).getName();
                    String str_nuumber = nlist.get(i).getNumber();
                    String str_image = nlist.get(i).getImage();
                    boolean isfav = nlist.get(i).isFav();
                    ContactData contactData = new ContactData();
                    contactData.setName(str_name);
                    contactData.setNumber(str_nuumber);
                    contactData.setImage(str_image);
                    contactData.setFav(isfav);
                    shown.add(contactData);
                }
                results.values = shown;
                results.count = shown.size();
                return results;
            }

            /**
             * results.values is the ArrayList built in performFiltering, so the unchecked cast
             * holds.
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list that performFiltering filled replaces the shown one here, on the main
                // thread, and the RecyclerView is told to redraw.
                mContactDatas = (ArrayList<ContactData>) results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Row holder with two tap targets: the fav area toggles the favourite and the name area
         * opens the call and SMS dialog. Both look up the row's entry in mContactDatas at tap
         * time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txtName, txtNumber;
            public ImageView imgfav;
            public RoundedImageView imgUser;
            public LinearLayout ll_name;
            public LinearLayout ll_fav;


            public ViewHolder(View itemView) {
                super(itemView);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtNumber = (TextView) itemView.findViewById(R.id.txtNumber);
                imgUser = (RoundedImageView) itemView.findViewById(R.id.imgUser);
                imgfav = (ImageView) itemView.findViewById(R.id.contact_fav);
                ll_name = (LinearLayout) itemView.findViewById(R.id.ll_name);
                ll_fav = (LinearLayout) itemView.findViewById(R.id.ll_fav);
                // Reads the entry's current flag at tap time and calls selectFav or unselectFav
                // with this row's star icon, which they switch after the provider and the cache
                // are updated.
                ll_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getPosition();

                        if (mContactDatas.get(position).isFav()) {
                            unselectFav(position, imgfav);
                        } else {
                            selectFav(position, imgfav);
                        }
                    }
                });
                ll_name.setOnClickListener(this);
            }

            /**
             * Builds a full-width dialog for the tapped entry, showing its name, number and photo,
             * with actions to dial, send a text or close.
             */
            @Override
            public void onClick(View v) {
                final int position = getPosition();
                final Dialog dialoge = new Dialog(getActivity());
                dialoge.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialoge.setContentView(R.layout.fav_dialoge);
                DisplayMetrics metrics = new DisplayMetrics();
                // The screen width from the display metrics makes the dialog span the whole width,
                // while its height wraps the content.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                dialoge.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView fav_txtname = (TextView) dialoge.findViewById(R.id.fav_txtname_dialog);
                TextView fav_txtnumber = (TextView) dialoge.findViewById(R.id.fav_txtnumber_dialog);
                TextView txtcall=(TextView)dialoge.findViewById(R.id.txt_call_fav);
                TextView txtsms=(TextView)dialoge.findViewById(R.id.txt_sms_fav);
                TextView txtremove=(TextView)dialoge.findViewById(R.id.txt_remove_fav);
                TextView txtcancel=(TextView)dialoge.findViewById(R.id.txt_cancel_fav);

                RoundedImageView contact = (RoundedImageView) dialoge.findViewById(R.id.fav_contact);
                fav_txtname.setText(""+mContactDatas.get(position).getName());
                if (mContactDatas.size() > 0) {
                    String image=mContactDatas.get(position).getImage();
                    DrawableManager drawableManager = new DrawableManager();
                    // An empty or null image string shows the placeholder; any other string is a
                    // photo URI loaded by a new DrawableManager.
                    if (image!=null){
                        if (image.equalsIgnoreCase("")){
                            contact.setImageResource(R.drawable.icon_radar_person);
                        }else{
                            drawableManager.fetchDrawablefromURI(getActivity(),image, contact,true);
                        }
                    }else{
                        contact.setImageResource(R.drawable.icon_radar_person);
                    }
                }
                // ACTION_DIAL opens the dialer with the number filled in and waits for the user,
                // so no call permission is needed here.
                txtcall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialoge.cancel();
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            // position was captured when the dialog opened, while mContactDatas is
                            // read when the button is tapped.
                            callIntent.setData(Uri.parse("tel:" + mContactDatas.get(position).getNumber()));
                            startActivity(callIntent);
                        }

                });
                txtcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialoge.dismiss();
                    }
                });
                // ACTION_SENDTO with an smsto URI opens a messaging app addressed to the number,
                // with an empty body.
                txtsms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialoge.cancel();
                            Uri smsUri = Uri.parse("smsto:" + mContactDatas.get(position).getNumber());
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                            intent.putExtra("sms_body", "");
                            startActivity(intent);
                        }

                });

                // The layout's remove action is hidden in this list.
                txtremove.setVisibility(View.GONE);
                fav_txtnumber.setText("" + mContactDatas.get(position).getNumber());


                dialoge.show();
            }
        }
    }

    /**
     * Loads contacts off the main thread: it shows a progress dialog, runs readContacts in the
     * background, then sorts, caches and installs a new adapter on the main thread. As an inner
     * class it reaches the fragment's fields directly, so contactDatas is the hand-off between the
     * two threads.
     */
    private class readContactsAsyncClass extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;



        @Override
        protected void onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...", false);
            } catch (Exception e) {
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures inside the read are swallowed here; onPostExecute still runs with
                // whatever contactDatas holds.
                readContacts();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (contactDatas != null) {
                // Both names are lowercased before comparing, so "alice", "Bob" and "carl" come
                // out in that order; a plain compareTo would put "Bob" first because uppercase
                // letters sort before lowercase ones.
                Collections.sort(contactDatas, new Comparator<ContactData>() {
                    @Override
                    public int compare(ContactData obj1, ContactData obj2) {
                        // Ascending order by name, ignoring case
                        return obj1.getName().toLowerCase().compareTo(obj2.getName().toLowerCase());
                    }
                });
            }
            try {
                SharedPreferences.Editor editor = preferences.edit();
                // The cache is written after sorting, so onCreateView and onResume reload the list
                // already in order.
                editor.putString("ContactArray", new Gson().toJson(contactDatas));
                editor.commit();
            } catch (Exception e) {
                Log.e("contactTab issue", "");

            }
            // The new adapter resets mContactDatas to the full sorted list; text in the search box
            // is not applied again until it next changes.
            contactsAdapter = new ContactsAdapter(contactDatas);
            rvContacts.setAdapter(contactsAdapter);
            super.onPostExecute(result);
        }
    }

    /**
     * Stars the contact in the provider and in this list. The provider update matches on
     * display_name, so every contact with that exact name is starred; two contacts named "Sam" are
     * both starred. It then flags each same-named entry in contactDatas and the shown entry, saves
     * the full list to the cache and switches the icon. The write needs write access to contacts,
     * which onResume requests along with read access.
     */
    public void selectFav(int postion, ImageView imageView) {
        ContentValues values = new ContentValues();
        String name = mContactDatas.get(postion).getName();
        String[] selectionArgs = {name};
        String whereClause = "display_name= ?";
        values.put("starred", 1);
        getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, whereClause, selectionArgs);
        // The row's position may be in a filtered list, so the full list is matched by name, and
        // then the whole contactDatas list is written back to the cache.
        for (ContactData contact : contactDatas) {
            if (contact.getName().equals(name)) contact.setFav(true);
        }
        // This is needed when the shown list came from ItemFilter, whose entries are copies.
        // Without a filter the adapter's list holds the same objects as contactDatas, so the loop
        // above has already set this one.
        mContactDatas.get(postion).setFav(true);
        SharedPreferences.Editor editor = preferences.edit();
        // The whole list is saved, so the flag survives the reload that onResume does from the
        // cache.
        editor.putString("ContactArray", new Gson().toJson(contactDatas));
        editor.commit();
        imageView.setImageResource(R.drawable.favorite);
    }

    /**
     * Mirror of selectFav: sets starred to 0 for every contact with that display name, clears the
     * flag on same-named entries and on the shown entry, saves the cache and shows the empty star.
     */
    public void unselectFav(int postion, ImageView imageView) {
        ContentValues values = new ContentValues();
        String name = mContactDatas.get(postion).getName();
        String[] selectionArgs = {name};
        String whereClause = "display_name= ?";
        values.put("starred", 0);
        getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, whereClause, selectionArgs);
        for (ContactData contact : contactDatas) {
            if (contact.getName().equals(name)) contact.setFav(false);
        }
        mContactDatas.get(postion).setFav(false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ContactArray", new Gson().toJson(contactDatas));
        editor.commit();
        imageView.setImageResource(R.drawable.unfavorite);
    }


    /**
     * Each time the tab becomes visible, decides whether to call ConstantData.interstitialAd_show.
     * A stored timestamp of 0 counts as no earlier call; otherwise at least 90 seconds must have
     * passed since the stored time. With 1000000 ms stored and 1095000 ms now, the gap is 95 s, so
     * it fires and stores 1095000; at 1060000 ms the gap would be 60 s and nothing happens. The
     * time is stored only when it fires, so the 90 s count from the last call, not from the last
     * visit.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                if (clm_sharedPreference == null) {
                    clm_sharedPreference = CLM_SharedPreference.getInstance(getActivity());
                }
                // The shared flag is reset on each visit, so a true value left from an earlier
                // visit does not carry over.
                ConstantData.ad_show_flag = false;
                long timestamp_old = clm_sharedPreference.getLong("Curr_Timestamp");
                long curr_timestamp = Calendar.getInstance().getTimeInMillis();

                if (timestamp_old == 0) {
                    ConstantData.ad_show_flag = true;
                } else {
                    //difference is in milliseconds, which can be converted to any required format
                    long diff = curr_timestamp - timestamp_old;
                    // toSeconds drops the fraction: 89999 ms gives 89 and does not fire, while
                    // 90000 ms gives 90 and does.
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);
                    Log.e("curr_timestamp", " :: " + curr_timestamp);
                    Log.e("old_timestamp", " :: " + timestamp_old);
                    Log.e("diffInSec", " :: " + diffInSec);
                    //set ad_show_flag true once 90 seconds have passed
                    if (diffInSec >= 90) {
                        ConstantData.ad_show_flag = true;
                    }
                }


                Log.e("ConstantData.ad_show_flag", " :: " + ConstantData.ad_show_flag);

                if (ConstantData.ad_show_flag) {
                    ConstantData.ad_show_flag_OnNackPressd = false;
                    clm_sharedPreference.putLong("Curr_Timestamp",curr_timestamp);
                    ConstantData.interstitialAd_show();
                }
            } catch (Exception e) {
                Log.e("facebook_ad_Show ", " :: " + e.toString());
            }
        }
    }

    /**
     * The up button finishes the host activity. Refresh looks up the starred numbers first and
     * then starts a full read, so the new list carries current favourite flags; the list and cache
     * are replaced when the read ends.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }else  if (item.getItemId() == R.id.action_refresh) {
            try {
                getFavoriteContacts();
                new readContactsAsyncClass().execute();
            } catch (Exception e) {

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads contactDatas from the cache, then, once read access is known, either starts a read
     * for an empty list or rebuilds the adapter over the reloaded one. On Android 6.0 and above a
     * missing read permission leads to a request for read and write access, and the flow continues
     * in onRequestPermissionsResult.
     */
    @Override
    public void onResume() {
        try {
            gson = new Gson();
            preferences = getActivity().getSharedPreferences("CallReminder_SharedPreference", Context.MODE_PRIVATE);
            Type listType = new TypeToken<ArrayList<ContactData>>() {
            }.getType();
            String json = preferences.getString("ContactArray", null);
            if (json != null) {
                if (json.length() > 0) {
                    // Reloading picks up the latest saved list, including favourite flags written
                    // by selectFav and unselectFav.
                    contactDatas = gson.fromJson(json, listType);
                }
            }
        } catch (Exception e) {
            Log.e("AnalyticsView", e.toString());
        }
        // checkSelfPermission exists only from API 23, so older versions take the else branch,
        // where permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (getActivity().checkSelfPermission(
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                requestPermissions(
                        new String[]{
                                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS_CONTACt);

            } else {
                // Permission has already been granted
                try {
                    // An empty cache means no read has finished yet, so a read is started; the
                    // size logged is the list before that read.
                    if (contactDatas == null || contactDatas.size() == 0) {
                        new readContactsAsyncClass().execute();
                        Log.e("Contact Data Size", "" + contactDatas.size());
                    } else {
                        Log.e("Contact Data Size", "" + contactDatas.size());
                        if(contactsAdapter!=null){
                            // The reloaded list goes to a new adapter, which keeps the scroll
                            // position and applies the search box's text again.
                            contactsAdapter = new ContactsAdapter(contactDatas);
                            rvContacts.swapAdapter(contactsAdapter, false);
                            // The filter runs asynchronously, so the rows show the full list until
                            // publishResults installs the matches.
                            contactsAdapter.getFilter().filter(search.getText());
                            contactsAdapter.notifyDataSetChanged();
                            contactsAdapter.notifyItemRangeChanged(0,contactsAdapter.getItemCount());
                            rvContacts.getAdapter().notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    Log.e("there is no Conatact", "" + e.toString());
                }
                // The favourite lookup runs after the load is started. starredNumbers already holds
                // the starred numbers from onCreateView's lookup, which runs before the first load.
                getFavoriteContacts();
            }
        } else {
            // Pre-Marshmallow
            try {
                if (contactDatas == null || contactDatas.size() == 0) {
                    new readContactsAsyncClass().execute();
                    Log.e("Contact Data Size", "" + contactDatas.size());
                } else {
                    Log.e("Contact Data Size", "" + contactDatas.size());
                    if(contactsAdapter!=null){
                        contactsAdapter = new ContactsAdapter(contactDatas);
                        rvContacts.swapAdapter(contactsAdapter, false);
                        contactsAdapter.getFilter().filter(search.getText());
                        contactsAdapter.notifyDataSetChanged();
                        contactsAdapter.notifyItemRangeChanged(0,contactsAdapter.getItemCount());
                        rvContacts.getAdapter().notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                Log.e("there is no Conatact", "" + e.toString());
            }
            getFavoriteContacts();
        }
        super.onResume();
    }

    /**
     * This returns display name to intent URI strings for starred phone rows. As a side effect it
     * feeds starredNumbers, which readContacts uses to mark favourites.
     */
    Map getFavoriteContacts() {
        // Called on the main thread from onCreateView, onResume, the refresh item and the
        // permission results. Each starred phone row adds its number, so a contact with two
        // starred numbers adds both, while the map keyed by name keeps only the last row's URI for
        // that name.
        Map<String, String> uriByName = new HashMap<String, String>();
        starredNumbers.clear();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.STARRED
        };

        // The STARRED='1' selection keeps only phone rows of starred contacts, and the projection
        // limits the columns to id, name, number and star.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, ContactsContract.Contacts.STARRED + "='1'", null, null);
        while (cursor.moveToNext()) {
            String phoneId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(phoneId)));
            // toUri(0) turns the view intent for the phone row into its string form, which becomes
            // the map's value.
            String phoneContactUri = intent.toUri(0);
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            displayName = displayName.replaceAll("'", "'");
            String actualNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // starredNumbers is static; it is cleared above, so it holds the numbers starred now.
            starredNumbers.add(actualNumber);
            uriByName.put(displayName, phoneContactUri);

        }
        cursor.close();
        return uriByName;
    }


    /**
     * Reads every contact whose HAS_PHONE_NUMBER is above 0 and runs one phone query per such
     * contact, so the time taken grows with the number of contacts. Each entry keeps the contact's
     * name, one number, its photo URI and a favourite flag; contacts left without a number are
     * skipped.
     */
    public void readContacts() {
        ContentResolver cr;
        Cursor cur;
        // This runs on the AsyncTask's background thread. The contacts are read into a new list,
        // which replaces contactDatas only when done, so a list the main thread sorts or shows is
        // never added to from here. The old list is gone even if the query fails.
        ArrayList<ContactData> readDatas = new ArrayList<>();
        try {
            cr = getActivity().getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
        } catch (Exception e) {
            contactDatas = readDatas;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "No Contact Are saved", Toast.LENGTH_LONG).show();
                }
            });
            Log.e("No Contact Are saved", "" + e.toString());
            return;
        }
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {

                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String imguri = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_URI));
                    // HAS_PHONE_NUMBER comes back as the string "0" or "1" and is parsed here;
                    // contacts without a number get no phone query.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        ContactData contactData = new ContactData();
                        System.out.println("name : " + name + ", ID : " + id);
                        contactData.setName(name);
                        // get the phone number
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // A contact with several numbers keeps only the last number returned. Its
                        // favourite flag reflects only whether that last number is in
                        // starredNumbers.
                        while (pCur.moveToNext()) {
                            String phone = pCur.getString(
                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            contactData.setNumber(phone);
                            // starredNumbers is filled by getFavoriteContacts. Favourite flags set
                            // here depend on that having run before this read.
                            if (starredNumbers.contains(phone)) {
                                contactData.setFav(true);
                            } else {
                                contactData.setFav(false);
                            }
                            System.out.println("phone" + phone);
                        }
                        pCur.close();

                        // A null photo URI leaves the image unset, and onBindViewHolder then shows
                        // the placeholder.
                        if (imguri != null) {
                            System.out.println(Uri.parse(imguri));
                            Log.e("imguri", "" + imguri);
                            try {
                                contactData.setImage(imguri.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Only entries that got a non-empty number are kept, so a contact with no
                        // phone rows at read time is dropped.
                        if (!TextUtils.isEmpty(contactData.getNumber())) {
                            readDatas.add(contactData);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        // This line is also reached after a failure in the loop above, since that catch is empty,
        // so the contacts read up to that point replace the list.
        contactDatas = readDatas;
        cur.close();
    }

    /**
     * Hex MD5 of the string's bytes in the platform's default charset. Each of the 16 digest bytes
     * becomes two lowercase hex digits, giving 32 characters; it returns "" if hashing throws.
     */
    public static final String md5(final String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // 0xFF & turns the signed byte into a value from 0 to 255, so -1 gives "ff" rather
                // than a long negative form; byte 0x0A gives "a", which the loop below pads to
                // "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            Log.e("md5 Exception: ", "" + e.toString());
        }
        return "";
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Continues the flows that asked for permission, keyed by request code. For contacts,
     * grantResults[0] is the result for read access, the first permission requested. When it is
     * granted, an empty list starts a read, a full one is redrawn, and the starred numbers are
     * looked up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_SMS: {
                Uri smsUri = Uri.parse("smsto:" + mContactDatas.get(positionContact).getNumber());
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                intent.putExtra("sms_body", "");
                startActivity(intent);
                break;
            }
            case REQUEST_CODE_ASK_PERMISSIONS_CALL: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // Dials the entry at positionContact in the shown list once the call
                    // permission is granted.
                    callIntent.setData(Uri.parse("tel:" + mContactDatas.get(positionContact).getNumber()));
                    startActivity(callIntent);
                }
                break;
            }
            case REQUEST_CODE_ASK_PERMISSIONS_CONTACt: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    try {
                        // The list here was reloaded from the cache in onResume before the
                        // request, so an empty one still means no read has finished.
                        if (contactDatas == null || contactDatas.size() == 0) {
                            new readContactsAsyncClass().execute();
                            Log.e("Contact Data Size", "" + contactDatas.size());
                        } else {
                            Log.e("Contact Data Size", "" + contactDatas.size());
                            if(contactsAdapter!=null){
                                contactsAdapter.notifyDataSetChanged();
                                contactsAdapter.notifyItemRangeChanged(0,contactsAdapter.getItemCount());
                                rvContacts.getAdapter().notifyDataSetChanged();
                            }

                        }
                    } catch (Exception e) {
                        Log.e("there is no Conatact", "" + e.toString());
                    }
                    getFavoriteContacts();
                }
                break;
            }
            // When granted, only the starred numbers are refreshed; the flags in the list change
            // at the next read.
            case REQUEST_CODE_ASK_PERMISSIONS_FAV:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    getFavoriteContacts();
                }
                break;
            }
        }
    }
}
