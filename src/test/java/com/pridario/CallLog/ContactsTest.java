/*
 * Exercises the Contacts and Favourites tabs of MainActivity under Robolectric. Each test seeds
 * contacts with addContact and opens a tab. It then drives clicks, touches and search text, and
 * checks the laid-out rows, the star icons, the STARRED column in the contacts provider and the
 * Gson array cached in shared preferences. The activity and list fields are set by openContacts,
 * or by a test before it calls openContacts, and are read by row, rows, star, search and
 * touchIndex, so one of these setups must come first. Dialog buttons are checked through
 * assertStarts, which reads the intent recorded on the activity's shadow.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pridario.CallLog.Favorite.Favorite;
import com.pridario.CallLog.data.ContactData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTestBase {
    /**
     * Null at the start of each test because JUnit makes a new instance per test; openContacts
     * starts MainActivity only while it is still null, so a test that assigns it first keeps that
     * instance.
     */
    private MainActivity activity;
    /**
     * The Contacts tab RecyclerView; null until openContacts runs, and it still points at the
     * Contacts list after removeFavourite switches tabs.
     */
    private RecyclerView list;

    @Test
    public void contactsTabListsSortedSearchesStarsAndOpensCallAndSms() {
        addContact("bob", "222", false, null);
        addContact("Anna", "111", false, null);
        addContact("Cleo", "333", false, null);
        // A contact with an empty number must not be listed or cached, so three rows are expected,
        // not four.
        addContact("Nonumber", "", false, null);
        openContacts();
        // The order ignores case: lowercase "bob" sorts between "Anna" and "Cleo".
        assertEquals(Arrays.asList("Anna", "bob", "Cleo"), rows());
        // The cache holds the listed contacts in the same sorted order, so index 2 is Cleo with
        // number 333.
        ContactData[] cached = new Gson().fromJson(app.getSharedPreferences("CallReminder_SharedPreference", 0)
                .getString("ContactArray", null), ContactData[].class);
        assertEquals(3, cached.length);
        assertEquals("Cleo", cached[2].getName());
        assertEquals("333", cached[2].getNumber());

        // Uppercase "O" matches the lowercase o in "bob" and "Cleo" but nothing in "Anna", so the
        // match ignores case.
        search("O");
        assertEquals(Arrays.asList("bob", "Cleo"), rows());
        search("");
        assertEquals(Arrays.asList("Anna", "bob", "Cleo"), rows());

        // Row 1 is bob. The first click stars him in the provider and swaps the icon, and the
        // second click undoes both.
        row(1).findViewById(R.id.ll_fav).performClick();
        assertEquals(1, starred("bob"));
        assertEquals(R.drawable.favorite, star(1));
        row(1).findViewById(R.id.ll_fav).performClick();
        assertEquals(0, starred("bob"));
        assertEquals(R.drawable.unfavorite, star(1));

        // Cleo is not starred, so the dialog from the contacts list hides its remove button.
        row(2).findViewById(R.id.ll_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cleo", text(dialog, R.id.fav_txtname_dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_remove_fav).getVisibility());
        assertStarts(dialog, R.id.txt_call_fav, Intent.ACTION_DIAL, "tel:333");
        // assertStarts also requires the dialog to close, so the dialog is reopened before the SMS
        // button is checked.
        row(2).findViewById(R.id.ll_name).performClick();
        assertStarts(ShadowDialog.getLatestDialog(), R.id.txt_sms_fav, Intent.ACTION_SENDTO, "smsto:333");
    }

    @Test
    public void indexBarScrollsToTheFirstContactOfTheLetterOrTheLetterBefore() {
        // The eleven names skip the letter G, and each number is "1" plus the name, so none is
        // empty and every contact gets a row.
        for (String name : new String[]{"Anna", "bob", "Cleo", "Dan", "Eve", "Finn", "Hal", "Ida", "Jo", "Kim", "Lea"}) {
            addContact(name, "1" + name, false, null);
        }
        openContacts();
        touchIndex('B');
        assertEquals("bob", rows().get(0));
        // No name starts with G, so the list stops at Finn, the last contact before that letter.
        touchIndex('G');
        assertEquals("Finn", rows().get(0));
        touchIndex('A');
        assertEquals("Anna", rows().get(0));
    }

    @Test
    public void refreshReadsNewContactsAndStarsFromTheProvider() {
        // Anna is inserted starred, so her row must show the filled star from the first load.
        addContact("Anna", "111", true, null);
        addContact("bob", "222", false, null);
        openContacts();
        assertEquals(R.drawable.favorite, star(0));
        assertEquals(R.drawable.unfavorite, star(1));

        // The provider changes without the list seeing it: Anna is unstarred directly, Zed is
        // added and bob is starred through his row.
        ContentValues unstar = new ContentValues();
        unstar.put(ContactsContract.Contacts.STARRED, 0);
        app.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, unstar, "display_name = ?", new String[]{"Anna"});
        addContact("Zed", "999", false, null);
        row(1).findViewById(R.id.ll_fav).performClick();

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        settle();
        // After the refresh menu action the rows include Zed, and the icons follow the provider
        // again: Anna now unstarred, bob starred.
        assertEquals(Arrays.asList("Anna", "bob", "Zed"), rows());
        assertEquals(R.drawable.unfavorite, star(0));
        assertEquals(R.drawable.favorite, star(1));
        assertTrue(app.getSharedPreferences("CallReminder_SharedPreference", 0).getString("ContactArray", "").contains("Zed"));
    }

    @Test
    public void starringInASearchMarksThatContactInTheFullList() {
        addContact("Anna", "111", false, null);
        addContact("bob", "222", false, null);
        addContact("Cleo", "333", false, null);
        openContacts();
        // The search "o" leaves bob and Cleo, so row 1 of the filtered list is Cleo, who is row 2
        // of the full list.
        search("o");
        row(1).findViewById(R.id.ll_fav).performClick();
        assertEquals(1, starred("Cleo"));
        // Clearing the search shows the star on Cleo at full-list position 2 and not on bob, and
        // the cached array agrees on both.
        search("");
        assertEquals(R.drawable.unfavorite, star(1));
        assertEquals(R.drawable.favorite, star(2));
        String json = app.getSharedPreferences("CallReminder_SharedPreference", 0).getString("ContactArray", null);
        assertTrue(new Gson().fromJson(json, ContactData[].class)[2].isFav());
        assertFalse(new Gson().fromJson(json, ContactData[].class)[1].isFav());
    }

    @Test
    public void favouritesGridShowsStarredWithPhotosAndDialsTextsAndRemoves() {
        // A 37 by 23 JPEG is stored as Anna's photo, and her grid cell must decode it back to a
        // bitmap 37 pixels wide.
        Bitmap photo = Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        addContact("Anna", "111", true, jpeg.toByteArray());
        addContact("bob", "222", true, null);
        addContact("Cleo", "333", false, null);
        activity = startMain();
        // Tab 1 is Favourites. Cleo is not starred, so the grid shows two cells.
        Favorite favourites = (Favorite) selectTab(activity, 1);
        GridView grid = (GridView) favourites.getView().findViewById(R.id.grid);
        TextView none = (TextView) favourites.getView().findViewById(R.id.txtnofav);
        assertEquals(2, grid.getChildCount());
        assertEquals("Anna", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_text)).getText().toString());
        assertEquals("bob", ((TextView) grid.getChildAt(1).findViewById(R.id.grid_text)).getText().toString());
        assertEquals(37, ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_image)).getDrawable()).getBitmap().getWidth());
        // bob has no photo, so his cell falls back to the icon_radar_person drawable.
        assertEquals(R.drawable.icon_radar_person, shadowOf(((ImageView) grid.getChildAt(1).findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId());

        shadowOf(grid).performItemClick(0);
        assertEquals("Anna", text(ShadowDialog.getLatestDialog(), R.id.fav_txtname_dialog));
        assertStarts(ShadowDialog.getLatestDialog(), R.id.txt_call_fav, Intent.ACTION_DIAL, "tel:111");
        shadowOf(grid).performItemClick(0);
        assertStarts(ShadowDialog.getLatestDialog(), R.id.txt_sms_fav, Intent.ACTION_SENDTO, "smsto:111");

        // Removing cell 1 (bob) unstars him, and the adapter shrinks to one item whose value is
        // the name string "Anna".
        removeFavourite(1);
        assertEquals(0, starred("bob"));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Anna", grid.getAdapter().getItem(0));
        removeFavourite(0);
        assertEquals(0, starred("Anna"));
        // Once the last favourite is removed, the grid is hidden and the no-favourites text is
        // shown in its place.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, none.getVisibility());
    }

    @Test
    public void starsAndNumbersStayAfterTheKeypadAndContactBackupTabs() {
        // Aaron is starred but has no number. He must stay out of the contacts list after the
        // Keypad and Contact backup tabs are shown, and removing cell 0 must unstar Anna, so he is
        // not the first grid cell either.
        addContact("Aaron", "", true, null);
        addContact("Anna", "111", true, null);
        addContact("bob", "222", false, null);
        activity = startMain();
        selectTab(activity, 2);
        selectTab(activity, 3);
        openContacts();
        assertEquals(Arrays.asList("Anna", "bob"), rows());
        assertEquals(R.drawable.favorite, star(0));
        removeFavourite(0);
        assertEquals(0, starred("Anna"));
    }

    @Test
    public void removingAFavouriteHiddenByAContactsSearchUnstarsIt() {
        addContact("Anna", "111", true, null);
        addContact("Carl", "222", false, null);
        addContact("Zed", "333", true, null);
        openContacts();
        // The search "ar" leaves only Carl in the contacts list, while Zed, cell 1 of the grid, is
        // filtered out; removing him must still clear his star.
        search("ar");
        removeFavourite(1);
        assertEquals(0, starred("Zed"));
    }

    @Test
    public void favouritesShowOnceContactsAccessIsGrantedOnTheFavouritesTab() {
        addContact("Anna", "111", true, null);
        // The test uses the controller instead of startMain so it can recreate the activity later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        selectTab(main.get(), 1);
        // The app comes back on the Favourites tab without contacts access, and asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        main.recreate();
        settle();
        activity = main.get();
        Favorite favourites = null;
        // recreate makes new fragments, so the Favourites fragment is looked up again among the
        // new activity's fragments.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Favorite) favourites = (Favorite) fragment;
        }
        GridView grid = (GridView) favourites.getView().findViewById(R.id.grid);
        // Without contacts access the grid stays hidden.
        assertEquals(View.GONE, grid.getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric records the permission request as an activity started for result; its
        // request code is passed back with a granted result, as the system would do.
        int asked = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity.onRequestPermissionsResult(asked, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the favourites load at once: the grid shows Anna and the no-favourites
        // text is hidden.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.txtnofav).getVisibility());
        assertEquals("Anna", grid.getAdapter().getItem(0));
    }

    /**
     * Leaves the Favourites tab selected. cell is a position in the grid, and the dialog's remove
     * button is clicked before settle.
     */
    private void removeFavourite(int cell) {
        GridView grid = (GridView) selectTab(activity, 1).getView().findViewById(R.id.grid);
        shadowOf(grid).performItemClick(cell);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_remove_fav).performClick();
        settle();
    }

    /**
     * Tests that started MainActivity themselves keep that instance; tab 0 is Contacts, and its
     * list is found by the id lstCallLOG.
     */
    private void openContacts() {
        if (activity == null) activity = startMain();
        list = (RecyclerView) selectTab(activity, 0).getView().findViewById(R.id.lstCallLOG);
    }

    /**
     * The search field is found under the list's parent view, not inside the list.
     */
    private void search(String text) {
        ((EditText) ((View) list.getParent()).findViewById(R.id.inputSearch)).setText(text);
        filtered();
    }

    /** A touch on the index bar (20dp wide, 4dp in from the right, top and bottom) at the letter. */
    private void touchIndex(char letter) {
        // x is 14dp in from the right edge, the middle of a 20dp bar whose outer edge is 4dp in. y
        // splits the height minus 8dp into 26 letter slots and aims at the middle of one. With
        // density 1 and a 1000px list, 'B' gives 4 + 992 / 26 * 1.5, about 61.2.
        float dp = app.getResources().getDisplayMetrics().density;
        float x = list.getWidth() - 14 * dp;
        float y = 4 * dp + (list.getHeight() - 8 * dp) / 26 * (letter - 'A' + 0.5f);
        long now = SystemClock.uptimeMillis();
        // The up event is sent at the same point, so the touch is a tap with no drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private View row(int position) {
        // position is an adapter position, so during a search it counts filtered rows. The call
        // gives null for a row that is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads only the laid-out children, top first, so after a scroll the first entry is the top
     * visible row, not the first contact.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private int star(int position) {
        // Reads which drawable resource the star ImageView was created from, using the Robolectric
        // shadow.
        return shadowOf(((ImageView) row(position).findViewById(R.id.contact_fav)).getDrawable()).getCreatedFromResId();
    }

    private int starred(String name) {
        // Looks the contact up by display name and fails if no row matches; STARRED comes back as
        // 0 or 1.
        Cursor cursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, "display_name = ?", new String[]{name}, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        } finally {
            // The cursor is closed in finally, even when the moveToFirst assertion fails.
            cursor.close();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void assertStarts(Dialog dialog, int button, String action, String data) {
        // Clicks the button, then checks the action and data of the next intent the activity
        // started, and that the dialog dismissed itself.
        dialog.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
        assertFalse(dialog.isShowing());
    }
}
