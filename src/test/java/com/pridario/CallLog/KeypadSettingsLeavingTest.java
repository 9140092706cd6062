/*
 * Covers the Keypad tab, the contact identity setting and the back-press rating dialog of
 * MainActivity. Tests click views directly and read started intents from the activity's shadow
 * instead of following them. The settings screen and the call detail screen are built by hand from
 * the intent that main recorded. The rating choice lives under Is_RATING in
 * "CallReminder_SharedPreference", which ratingPrefs opens, and once it is stored a back press
 * finishes without asking.
 */
package com.pridario.CallLog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeypadSettingsLeavingTest extends AppTestBase {

    @Test
    public void keypadShowsTappedDigitsDeletesTheLastAndDialsThem() {
        MainActivity activity = startMain();
        View pad = selectTab(activity, 2).getView();
        // The pound key is pressed twice, so a single delete must drop only the last '#' rather
        // than clear the field.
        int[] keys = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
                R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound, R.id.pound};
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
        TextView digits = (TextView) pad.findViewById(R.id.digits);
        assertEquals("1234567890*##", digits.getText().toString());
        pad.findViewById(R.id.deleteButton).performClick();
        assertEquals("1234567890*#", digits.getText().toString());

        pad.findViewById(R.id.dialButton).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // getSchemeSpecificPart is the decoded part of the URI, so this holds however '*' and '#'
        // are encoded in the data string.
        assertEquals("1234567890*#", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void keypadWithNothingTypedDialsNothingAndDeleteKeepsItEmpty() {
        MainActivity activity = startMain();
        View pad = selectTab(activity, 2).getView();
        pad.findViewById(R.id.five).performClick();
        pad.findViewById(R.id.deleteButton).performClick();
        // The second delete runs on an empty field and must leave it empty.
        pad.findViewById(R.id.deleteButton).performClick();
        assertEquals("", ((TextView) pad.findViewById(R.id.digits)).getText().toString());
        pad.findViewById(R.id.dialButton).performClick();
        // With no digits the dial button starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contactIdentityOffInSettingsShowsNumbersInCallLogsAndDetailOnAgainNames() {
        addContact("Alice", "5551234", false, null);
        // One incoming call lasting 65 seconds, one minute ago, from the number saved for Alice;
        // tab 5 is Call logs.
        addCall("5551234", "Alice", CallLog.Calls.INCOMING_TYPE, 65, System.currentTimeMillis() - 60000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = main.get();
        Fragment logs = selectTab(activity, 5);
        assertEquals("Alice", rowTitle(logs));
        assertEquals("Alice", detailName(activity, logs));

        // The imgInfo view and the action_info menu item each lead to SettingsActivity, which
        // toggleContactIdentity asserts; each path is checked once.
        activity.findViewById(R.id.imgInfo).performClick();
        toggleContactIdentity(main, false);
        // With contact identity off, both the row title and the detail screen show the raw number
        // instead of the name.
        assertEquals("5551234", rowTitle(logs));
        assertEquals("5551234", detailName(activity, logs));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        toggleContactIdentity(main, true);
        assertEquals("Alice", rowTitle(logs));
        assertEquals("Alice", detailName(activity, logs));
    }

    @Test
    public void backShowsRatingPopUpLaterAsksAgainRateStoresOpensStoreAndThenBackLeaves() {
        MainActivity first = startMain();
        first.onBackPressed();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // The first back press on a fresh install shows the rating dialog titled with the app
        // name.
        assertTrue(later.isShowing());
        assertEquals(app.getString(R.string.app_name),
                ((TextView) shadowOf(later).getCustomTitleView()).getText().toString());
        // The neutral button finishes the activity but stores nothing and opens nothing, so the
        // next launch asks again.
        later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(first.isFinishing());
        assertFalse(ratingPrefs().contains("Is_RATING"));
        assertNull(shadowOf(first).getNextStartedActivity());

        MainActivity second = startMain();
        second.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog instance must show, which proves the neutral choice left the prompt active.
        assertTrue(rate != later && rate.isShowing());
        // Three stars with the positive button store Is_RATING and open the store page for the
        // app's package.
        ratingBar(rate).setRating(3);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(second.isFinishing());
        assertTrue(ratingPrefs().getBoolean("Is_RATING", false));
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pridario.CallLog", store.getDataString());

        MainActivity third = startMain();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        third.onBackPressed();
        // With Is_RATING stored, no new dialog is created: the latest dialog is still the one
        // captured before the press, and the activity finishes straight away.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(third.isFinishing());
    }

    @Test
    public void noThanksStoresAndRateBelowThreeStarsOpensNoStorePage() {
        MainActivity first = startMain();
        first.onBackPressed();
        // The negative button also stores Is_RATING, and it opens nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(first.isFinishing());
        assertTrue(ratingPrefs().getBoolean("Is_RATING", false));
        assertNull(shadowOf(first).getNextStartedActivity());

        // Clearing the preferences brings the prompt back for the next launch.
        ratingPrefs().edit().clear().commit();
        MainActivity second = startMain();
        second.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // Two stars still store Is_RATING but open no store page; with the previous test, three
        // stars is the lowest rating that opens it.
        ratingBar(rate).setRating(2);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(second.isFinishing());
        assertTrue(ratingPrefs().getBoolean("Is_RATING", false));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** Opens SettingsActivity from the intent main started, clicks the check box, returns to main. */
    private void toggleContactIdentity(ActivityController<MainActivity> main, boolean expected) {
        // The intent is taken from main's shadow, so the click before this call must have started
        // SettingsActivity.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // main is paused while the settings screen runs and resumed afterwards, as on a device;
        // the assertions after resume show the lists picking up the new value.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        // Clicks the first preference row, the contact identity check box, through the list's item
        // click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The default is the opposite of the expected value, so a missing key fails the check as
        // well.
        assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("contactIdentity", !expected));
        settings.finish();
        main.resume();
        settle();
    }

    private static String rowTitle(Fragment logs) {
        // Returns the title of the first laid-out child that has a txtTitle view, skipping
        // children without one; null if none has it.
        RecyclerView list = (RecyclerView) logs.getView().findViewById(R.id.lstCallLog);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txtTitle);
            if (title != null) {
                return title.getText().toString();
            }
        }
        return null;
    }

    /** Taps the first call row and shows the detail screen from the intent the row started. */
    private String detailName(MainActivity activity, Fragment logs) {
        RecyclerView list = (RecyclerView) logs.getView().findViewById(R.id.lstCallLog);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks the first laid-out child that has an ll_main view, then stops.
            View row = list.getChildAt(i).findViewById(R.id.ll_main);
            if (row != null) {
                row.performClick();
                break;
            }
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The detail activity is built from the intent the row click recorded, and its txtName is
        // read after settle.
        new_CallLogDetail detail = Robolectric.buildActivity(new_CallLogDetail.class, intent).setup().get();
        settle();
        return ((TextView) detail.findViewById(R.id.txtName)).getText().toString();
    }

    private SharedPreferences ratingPrefs() {
        return app.getSharedPreferences("CallReminder_SharedPreference", 0);
    }

    private static RatingBar ratingBar(AlertDialog dialog) {
        // The RatingBar is read as the first child of the dialog's custom view.
        return (RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    }
}
