/*
 * Exercises the main screen's Call logs tab and the data it keeps. The tab lists calls newest
 * first with rows of another view type among them, filters by name or number, opens the detail
 * screen, and exports every saved call to Excel and CSV. Saved calls are read back from the
 * CallLogPreference shared preferences: logDetailsArray holds them as JSON and LastCallLogDate
 * holds the newest call's date. Other tests drive the same reading through the call-watching
 * service's broadcasts, an empty log, and a pause and resume with ConstantData.deleteFlag set.
 * callLogTab selects tab 5 on each call, which is also how tests make the tab reload after adding
 * calls.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVReader;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogsTest extends AppTestBase {
    /**
     * DAY and TIME together match the row's "date, time" text and give the separate Date and Time
     * export columns.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");
    /**
     * Captured once so call dates and expected texts agree.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void callLogTabListsNewestFirstWithAdsSearchesAndOpensTheDetail() {
        // The contact's number has spaces, and the call uses the same spelling.
        addContact("Anna Berg", "+33 601 020 304", false, null);
        addCall("+33 601 020 304", null, CallLog.Calls.INCOMING_TYPE, 3725, now - 60_000);
        // Ten outgoing calls, i = 2 to 11, each i minutes old; i % 10 makes the last two numbers
        // end in 0 and 1.
        for (int i = 2; i <= 11; i++) {
            addCall("070000000" + (i % 10), null, CallLog.Calls.OUTGOING_TYPE, i, now - i * 60_000L);
        }
        MainActivity activity = startMain();
        RecyclerView list = callLogTab(activity);

        // 11 calls plus two rows of view type 2, at positions 0 and 11.
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemViewType(0));
        assertEquals(2, list.getAdapter().getItemViewType(11));
        View anna = row(list, 1);
        assertEquals("Anna Berg", text(anna, R.id.txtTitle));
        // The shown number drops the spaces, while the title takes the contact name.
        assertEquals("+33601020304", text(anna, R.id.txtNumber));
        assertEquals(DAY.format(now - 60_000) + ", " + TIME.format(now - 60_000), text(anna, R.id.txtDateTime));
        // 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", text(anna, R.id.txtDuration));
        assertEquals(R.drawable.incoming_, icon(anna));
        assertEquals("0700000002", text(row(list, 2), R.id.txtTitle));
        assertEquals(R.drawable.outgoing_, icon(row(list, 2)));
        List<CallLogData> saved = saved();
        assertEquals(11, saved.size());
        // The newest call's date in milliseconds, stored as text.
        assertEquals(String.valueOf(now - 60_000), prefs().getString("LastCallLogDate", null));

        anna.findViewById(R.id.ll_main).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(new_CallLogDetail.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the tapped call as JSON under Log Number, with the number as
        // stored, spaces included.
        CallLogData call = new Gson().fromJson(detail.getStringExtra("Log Number"), CallLogData.class);
        assertEquals(now - 60_000, call.getDate());
        assertEquals("+33 601 020 304", call.getNumber());

        addCall("0611111111", null, CallLog.Calls.MISSED_TYPE, 0, now - 1_000);
        // Leaving and reselecting the tab reloads it, which picks up the newer missed call.
        selectTab(activity, 0);
        list = callLogTab(activity);
        // 12 calls plus the same two view-type-2 rows.
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals("0611111111", text(row(list, 1), R.id.txtTitle));
        assertEquals(R.drawable.missed_call, icon(row(list, 1)));
        saved = saved();
        assertEquals(12, saved.size());
        // Saved calls are ordered newest first.
        assertEquals(now - 1_000, saved.get(0).getDate());
        assertEquals(String.valueOf(now - 1_000), prefs().getString("LastCallLogDate", null));

        EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.edtSearch);
        // The name match ignores case.
        search.setText("anna");
        filtered();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Anna Berg", text(row(list, 0), R.id.txtTitle));
        // The number is found by the spaced form it is stored in, though the row shows it without
        // spaces.
        search.setText("601 020");
        filtered();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Anna Berg", text(row(list, 0), R.id.txtTitle));
        search.setText("");
        settle();
        // Only view type 0 rows are calls; all 12 come back once the search is cleared.
        assertEquals(12, calls(list));
    }

    @Test
    public void exportWritesEverySavedCallToExcelAndCsvAndShares() throws Exception {
        addContact("Anna Berg", "0601020304", false, null);
        addContact("Bob", "0702030405", true, null);
        addCall("0601020304", "Anna Berg", CallLog.Calls.INCOMING_TYPE, 3725, now - 60_000);
        addCall("0702030405", "Bob", CallLog.Calls.OUTGOING_TYPE, 59, now - 120_000);
        addCall("0803040506", null, CallLog.Calls.MISSED_TYPE, 0, now - 180_000);
        addCall("0904050607", null, CallLog.Calls.REJECTED_TYPE, 0, now - 240_000);
        addCall("0611111111", null, CallLog.Calls.VOICEMAIL_TYPE, 7, now - 300_000);
        MainActivity activity = startMain();
        // Calls without a name export an empty Name, rejected calls export as Miss call, voicemail
        // exports an empty type, and 3725 s gives 01:02:05.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Name", "Number", "Date", "Time", "Call Duration", "type"),
                row("Anna Berg", "0601020304", now - 60_000, "01:02:05", "Incoming"),
                row("Bob", "0702030405", now - 120_000, "00:00:59", "Outgoing"),
                row("", "0803040506", now - 180_000, "00:00:00", "Miss call"),
                row("", "0904050607", now - 240_000, "00:00:00", "Miss call"),
                row("", "0611111111", now - 300_000, "00:00:07", ""));

        File xls = new File(Environment.getExternalStorageDirectory(), "callLog/CallLogMonitor.xls");
        export(activity, R.id.txtExportExcel, "application/vnd.ms-excel", xls);
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        List<List<String>> cells = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            List<String> line = new ArrayList<>();
            // Only the six exported columns are compared.
            for (int c = 0; c < 6; c++) {
                line.add(sheet.getCell(c, r).getContents());
            }
            cells.add(line);
        }
        assertEquals(expected, cells);

        File csv = new File(Environment.getExternalStorageDirectory(), "callLog/CallLogMonitor.csv");
        export(activity, R.id.txtExportCSV, "text/csv", csv);
        cells.clear();
        // The CSV must hold exactly the same rows as the sheet.
        for (String[] line : new CSVReader(new FileReader(csv)).readAll()) {
            cells.add(Arrays.asList(line));
        }
        assertEquals(expected, cells);
    }

    @Test
    public void callWatcherAddsNewerCallsOnRingingAndOutgoingCalls() {
        MainActivity activity = startMain();
        // Starting the service registers its receiver; the assertion below expects exactly one
        // receiver for phone-state changes.
        app.startService(new Intent(app, CallNoteService.class));
        settle();
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(1, shadowOf(app).getReceiversForIntent(ringing).size());
        addCall("0601020304", "Anna Berg", CallLog.Calls.INCOMING_TYPE, 10, now - 600_000);
        addCall("0702030405", "Bob", CallLog.Calls.OUTGOING_TYPE, 20, now - 500_000);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // This mutates ringing itself; the idle broadcast below copies it and overrides only the
        // state.
        app.sendBroadcast(ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0601020304"));
        // The states of one call come in quick succession: both reads start before either saves.
        app.sendBroadcast(new Intent(ringing).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        settle();
        // Both calls are saved once each, newest first, even though two reads overlap.
        assertEquals(Arrays.asList(now - 500_000, now - 600_000), dates(saved()));

        addCall("0803040506", "Carl", CallLog.Calls.INCOMING_TYPE, 30, now - 300_000);
        // Opening the tab reads the log between the two batches of added calls.
        callLogTab(activity);
        addCall("0904050607", null, CallLog.Calls.OUTGOING_TYPE, 40, now - 200_000);
        addCall("0611111111", null, CallLog.Calls.MISSED_TYPE, 0, now - 100_000);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0904050607"));
        settle();
        // Five distinct dates, newest first: nothing read by the tab is saved a second time by the
        // outgoing-call broadcast's read.
        assertEquals(Arrays.asList(now - 100_000, now - 200_000, now - 300_000, now - 500_000, now - 600_000), dates(saved()));
        assertEquals(String.valueOf(now - 100_000), prefs().getString("LastCallLogDate", null));
    }

    @Test
    public void emptyLogShowsNoLogsAndTheFirstCallsAreThenReadInFull() {
        MainActivity activity = startMain();
        RecyclerView list = callLogTab(activity);
        View tab = (View) list.getParent();
        // With no calls, the tab shows its no-logs text and hides the list, and no last date is
        // saved.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txtNoLogs).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertNull(prefs().getString("LastCallLogDate", null));

        addContact("Anna Berg", "0601020304", false, null);
        addCall("0601020304", null, CallLog.Calls.INCOMING_TYPE, 5, now - 300_000);
        addCall("0702030405", null, CallLog.Calls.OUTGOING_TYPE, 5, now - 200_000);
        // Switching away and back reloads the tab, and with no last date both calls are read.
        selectTab(activity, 0);
        list = callLogTab(activity);
        tab = (View) list.getParent();
        assertEquals(View.GONE, tab.findViewById(R.id.txtNoLogs).getVisibility());
        // Two calls plus one view-type-2 row at position 0.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("0702030405", text(row(list, 1), R.id.txtTitle));
        // The call was added with no name, so the title comes from the contact matching its
        // number.
        assertEquals("Anna Berg", text(row(list, 2), R.id.txtTitle));
        assertEquals(Arrays.asList(now - 200_000, now - 300_000), dates(saved()));
    }

    @Test
    public void searchFindsTheCallsOfAnUnknownCallerByNumber() {
        addCall("0700000002", null, CallLog.Calls.OUTGOING_TYPE, 5, now - 60_000);
        addCall("0611111111", null, CallLog.Calls.MISSED_TYPE, 0, now - 120_000);
        RecyclerView list = callLogTab(startMain());
        ((EditText) ((View) list.getParent()).findViewById(R.id.edtSearch)).setText("00002");
        filtered();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("0700000002", text(row(list, 0), R.id.txtNumber));
    }

    @Test
    public void searchBeforeAnyLoadFindsNothingWithoutCrashing() {
        // Without READ_CONTACTS the tab never gets an adapter, and a search must leave it null
        // instead of failing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        addCall("0700000002", null, CallLog.Calls.OUTGOING_TYPE, 5, now - 60_000);
        RecyclerView list = callLogTab(startMain());
        ((EditText) ((View) list.getParent()).findViewById(R.id.edtSearch)).setText("0700");
        filtered();
        assertNull(list.getAdapter());
    }

    @Test
    public void callsDeletedWhileAwayLeaveBothListsOnReturn() {
        addCall("0601020304", null, CallLog.Calls.INCOMING_TYPE, 5, now - 60_000);
        addCall("0702030405", null, CallLog.Calls.OUTGOING_TYPE, 5, now - 120_000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        RecyclerView list = callLogTab(main.get());
        // The main activity's own ListView of calls, besides the tab's RecyclerView.
        ListView mainList = (ListView) main.get().findViewById(R.id.lstCallLog);
        assertEquals(2, mainList.getAdapter().getCount());
        // Keeps only the newest saved call in the stored JSON.
        prefs().edit().putString("logDetailsArray", new Gson().toJson(saved().subList(0, 1))).commit();
        // deleteFlag is static, so it is reset in finally to keep it from carrying into later
        // tests.
        ConstantData.deleteFlag = true;
        try {
            // After this resume with deleteFlag set, both lists must hold only the one remaining
            // saved call.
            main.pause().resume();
            settle();
        } finally {
            ConstantData.deleteFlag = false;
        }
        assertEquals(1, mainList.getAdapter().getCount());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("0601020304", text(row(list, 0), R.id.txtNumber));
    }

    private RecyclerView callLogTab(MainActivity activity) {
        View view = selectTab(activity, 5).getView();
        return (RecyclerView) view.findViewById(R.id.lstCallLog);
    }

    /**
     * Counts rows of view type 0, the calls, skipping rows of other types.
     */
    private static int calls(RecyclerView list) {
        int calls = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            calls += list.getAdapter().getItemViewType(i) == 0 ? 1 : 0;
        }
        return calls;
    }

    private View row(RecyclerView list, int position) {
        // Scrolling and settling lay out the row so its view holder exists; without them
        // findViewHolderForAdapterPosition gives null.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int icon(View row) {
        // Resource id the row's call-type drawable was loaded from, compared against the incoming,
        // outgoing and missed drawables.
        return shadowOf(((ImageView) row.findViewById(R.id.imgIsIncoming)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
    }

    private List<CallLogData> saved() {
        // Parses logDetailsArray back into calls in their saved order, which these tests expect to
        // be newest first.
        return new Gson().fromJson(prefs().getString("logDetailsArray", null),
                new TypeToken<ArrayList<CallLogData>>() {
                }.getType());
    }

    private static List<Long> dates(List<CallLogData> calls) {
        List<Long> dates = new ArrayList<>();
        for (CallLogData call : calls) {
            dates.add(call.getDate());
        }
        return dates;
    }

    /**
     * One expected export row, with Date and Time split as DAY and TIME format them.
     */
    private static List<String> row(String name, String number, long date, String duration, String type) {
        return Arrays.asList(name, number, DAY.format(date), TIME.format(date), duration, type);
    }

    private void export(MainActivity activity, int choice, String type, File file) {
        activity.findViewById(R.id.imgExport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        // Settling lets the export finish before the dialog, file and chooser are checked.
        settle();
        assertFalse(dialog.isShowing());
        assertTrue(file.isFile());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        // The shared stream must point at the exact file that was written.
        assertEquals(file.getAbsolutePath(), send.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
    }
}
