/*
 * Drives the per-number call detail screens end to end under Robolectric. addCalls seeds eight
 * calls for two contacts, and tapCallLogRow opens a number from the main Call logs tab. open then
 * restarts the captured intent on either the newer pager screen or the older TabHost screen.
 * Assertions read the statistics views, the per-kind lists and the Call/SMS dialog. The export
 * tests follow the share chooser back to the written file and parse it as Excel or CSV. addCalls
 * fills the dates array that assertListed and assertRows read, so each test that checks rows must
 * call addCalls first.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog.Calls;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.opencsv.CSVReader;
import com.pridario.CallLog.data.CallLogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallDetailTest extends AppTestBase {
    /**
     * The number all of Ann's calls use; every list, dialog and export assertion compares against
     * it.
     */
    private static final String NUMBER = "5550101";
    /**
     * Extra key under which Robolectric's permission request intent carries the asked permission
     * names; exportAnswering derives the results key from it.
     */
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * EXPORTS, EXTENSIONS and TYPES are parallel: index 0 is the Excel choice with its .xls file
     * and MIME type, and index 1 holds the CSV ones.
     */
    private static final int[] EXPORTS = {R.id.txtExportExcel, R.id.txtExportCSV};
    private static final String[] EXTENSIONS = {".xls", ".csv"};
    private static final String[] TYPES = {"application/vnd.ms-excel", "text/csv"};
    /**
     * Same pattern as the detail rows' date text; assertRows splits its output at ", " into the
     * separate Date and Time export columns.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
    /**
     * Captured once per test instance so seeded dates and expected texts agree.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Date of each seeded call by its index in addCalls, filled there.
     */
    private final long[] dates = new long[8];

    /** Ann: 2 incoming (60 s, 65 s), 1 outgoing (125 s), 1 missed, 1 rejected; Bob's calls beside. */
    private void addCalls() {
        int[] types = {Calls.INCOMING_TYPE, Calls.INCOMING_TYPE, Calls.OUTGOING_TYPE, Calls.MISSED_TYPE,
                Calls.REJECTED_TYPE, Calls.INCOMING_TYPE, Calls.OUTGOING_TYPE, Calls.MISSED_TYPE};
        long[] durations = {60, 65, 125, 0, 0, 30, 40, 0};
        addContact("Ann Lee", NUMBER, false, null);
        addContact("Bob", "5550199", false, null);
        for (int i = 0; i < types.length; i++) {
            // Index 0 is the newest: dates[0] is one minute before now and dates[7] eight minutes
            // before, so lists ordered newest first show calls in index order.
            dates[i] = now - (i + 1) * 60000L;
            // Indices 0 to 4 belong to Ann and 5 to 7 to Bob, whose calls must not appear in Ann's
            // statistics, lists or exports.
            addCall(i < 5 ? NUMBER : "5550199", i < 5 ? "Ann Lee" : "Bob", types[i], durations[i], dates[i]);
        }
    }

    /** Taps the Call logs row of the number; returns the intent the app started. */
    private Intent tapCallLogRow(String number) {
        MainActivity main = startMain();
        // Tab 5 of the main screen holds the call log list.
        RecyclerView list = (RecyclerView) selectTab(main, 5).getView().findViewById(R.id.lstCallLog);
        // Only rows attached to the RecyclerView are searched, so the number must be among the
        // rows already laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.txtNumber);
            if (shown != null && number.equals(shown.getText().toString())) {
                list.getChildAt(i).findViewById(R.id.ll_main).performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                // The tap always starts the newer detail screen; open can still redirect the same
                // intent to the older one.
                assertEquals(new_CallLogDetail.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no row of " + number);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass rewrites the intent's target, which lets one tapped intent start either detail
        // class; setup brings the activity to resumed before settle lets pending work finish.
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        settle();
        return activity;
    }

    private static View tab(new_CallLogDetail detail, int index) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        // Pager index 0 is the statistics page, and 1, 2 and 3 are the incoming, outgoing and
        // missed lists, as the tests' expected calls show.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** Name, number, counts (in, out, missed, total), in/out durations and donut percentages. */
    private static List<String> statistics(View stats) {
        List<String> shown = new ArrayList<>();
        // Read order is fixed, so index 5 of the result is the total count, which
        // detailOfACallOpensBeforeAnyCallsAreSaved relies on.
        for (int id : new int[]{R.id.txtName, R.id.txtNumber, R.id.txtIncomingValue, R.id.txtOutgoingValue,
                R.id.txtMissedValue, R.id.txtTotalCallsValue, R.id.txttotalhour_incoming, R.id.txttotalhour_outgoing}) {
            shown.add(text(stats, id));
        }
        for (int id : new int[]{R.id.donut_progress_IncomingValue, R.id.donut_progress_OutgoingValue, R.id.donut_progress_MissedValue}) {
            // Percent of all calls for each kind: Ann's 2 incoming, 1 outgoing and 2 missed out of
            // 5 give 40%, 20% and 40%.
            shown.add(((DonutProgress) stats.findViewById(id)).getProgress() + "%");
        }
        return shown;
    }

    /** The list's rows are exactly these calls of addCalls, by number and date. */
    private void assertListed(ListView list, int... calls) {
        assertEquals(calls.length, list.getAdapter().getCount());
        for (int i = 0; i < calls.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Number and date are joined into one string so a mismatch shows both at once.
            assertEquals(NUMBER + " " + FORMAT.format(dates[calls[i]]), text(row, R.id.txtNumber) + " " + text(row, R.id.txtDateTime));
        }
    }

    /** The dialog that open shows dials the number by Call and texts it by SMS. */
    private void assertDialogDialsAndTexts(Activity activity, Runnable open) {
        String[] started = {Intent.ACTION_DIAL + " tel:" + NUMBER, Intent.ACTION_SENDTO + " smsto:" + NUMBER};
        int[] buttons = {R.id.txt_call_fav, R.id.txt_sms_fav};
        // The dialog is opened anew for each button; i = 0 presses Call and i = 1 presses SMS.
        for (int i = 0; i < 2; i++) {
            open.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Action and data are joined so one assertion checks both the dial or send intent and
            // its tel: or smsto: URI.
            assertEquals(started[i], intent.getAction() + " " + intent.getDataString());
        }
    }

    @Test
    public void callLogRowOpensTheNumbersStatisticsListsAndCallSmsDialog() {
        addCalls();
        new_CallLogDetail detail = open(new_CallLogDetail.class, tapCallLogRow(NUMBER));

        View stats = tab(detail, 0);
        // Incoming time is 60 + 65 = 125 s and outgoing is 125 s, both shown as 00h 02m 05s; the
        // missed count of 2 includes the rejected call.
        assertEquals(Arrays.asList("Ann Lee", NUMBER, "2", "1", "2", "5", "00h 02m 05s", "00h 02m 05s", "40%", "20%", "40%"),
                statistics(stats));

        // For each list tab, the addCalls indices expected newest first: incoming 0 and 1,
        // outgoing 2, missed and rejected 3 and 4.
        int[][] calls = {{0, 1}, {2}, {3, 4}};
        for (int i = 0; i < 3; i++) {
            ListView list = (ListView) tab(detail, i + 1).findViewById(R.id.lstCallLog);
            assertListed(list, calls[i]);
            // Tapping the first row of each list must raise the same Call/SMS dialog.
            assertDialogDialsAndTexts(detail, () -> list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
        }
        // The statistics page's call row opens the dialog too.
        assertDialogDialsAndTexts(detail, () -> stats.findViewById(R.id.ll_call).performClick());
    }

    /** The framework's TabHost in place of Robolectric's ShadowTabHost, which fills no TabWidget. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    /**
     * Paired with FrameworkTabHost in the Config of every test that opens the older TabHost
     * screen.
     */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void olderDetailScreenCountsSwitchesListByTabAndExports() throws Exception {
        addCalls();
        CallLogDetail detail = open(CallLogDetail.class, tapCallLogRow(NUMBER));

        View root = detail.findViewById(R.id.linearStatic);
        // The older screen shows one duration for incoming and outgoing together: 60 + 65 + 125 =
        // 250 s, which is 00:04:10.
        assertEquals(Arrays.asList("Ann Lee", "2", "1", "2", "5", "00:04:10"), Arrays.asList(text(root, R.id.txtName),
                text(root, R.id.txtIncomingValue), text(root, R.id.txtOutgoingValue), text(root, R.id.txtMissedValue),
                text(root, R.id.txtTotalCallsValue), text(root, R.id.txtDurationValue)));
        assertTrue(root.isShown());

        TabWidget tabs = ((TabHost) detail.findViewById(R.id.tabHost)).getTabWidget();
        ListView list = (ListView) detail.findViewById(R.id.lstCallLog);
        // One statistics tab plus three list tabs; a single list view is refilled as tabs 1 to 3
        // are clicked.
        assertEquals(4, tabs.getTabCount());
        int[][] calls = {{0, 1}, {2}, {3, 4}};
        for (int i = 0; i < 3; i++) {
            tabs.getChildTabViewAt(i + 1).performClick();
            assertTrue(list.isShown());
            assertListed(list, calls[i]);
        }

        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.imgExport).performClick();
            ShadowDialog.getLatestDialog().findViewById(EXPORTS[i]).performClick();
            File shared = shared(detail, TYPES[i]);
            // Only the folder is checked here; the newer screen's tests also pin the file name.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "callLog"), shared.getParentFile());
            assertRows(read(shared));
        }
    }

    @Test
    public void exportIconAndMenuWriteTheNumbersCallsAndShareThem() throws Exception {
        addCalls();
        new_CallLogDetail detail = open(new_CallLogDetail.class, tapCallLogRow(NUMBER));
        File dir = new File(Environment.getExternalStorageDirectory(), "callLog");
        for (int i = 0; i < 2; i++) {
            // The icon exports Excel and the options menu exports CSV, so two rounds cover both
            // entry points and both formats.
            if (i == 0) {
                detail.findViewById(R.id.imgExport).performClick();
            } else {
                shadowOf(detail).clickMenuItem(R.id.action_export);
            }
            ShadowDialog.getLatestDialog().findViewById(EXPORTS[i]).performClick();
            File file = new File(dir, "CallLogMonitor" + EXTENSIONS[i]);
            assertEquals(file, shared(detail, TYPES[i]));
            assertRows(read(file));
        }
    }

    @Test
    public void namelessNumberWithOnlyALongOutgoingCallShowsItsNumberAndEmptyKinds() {
        // 36125 s is 10 h 2 min 5 s; with no name given, the number appears in the name field.
        addCall("5550177", null, Calls.OUTGOING_TYPE, 36125, now - 60000L);
        // The voicemail call is left out of every count and duration, so the total is 1 and
        // outgoing takes 100%.
        addCall("5550177", null, Calls.VOICEMAIL_TYPE, 50, now - 120000L);
        new_CallLogDetail detail = open(new_CallLogDetail.class, tapCallLogRow("5550177"));

        assertEquals(Arrays.asList("5550177", "5550177", "0", "1", "0", "1", "00h 00m 00s", "10h 02m 05s", "0%", "100%", "0%"),
                statistics(tab(detail, 0)));
        int[] counts = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            ListView list = (ListView) tab(detail, i + 1).findViewById(R.id.lstCallLog);
            assertEquals(counts[i], list.getAdapter().getCount());
            // A kind with no calls hides its list; a kind with calls shows it.
            assertEquals(counts[i] == 0 ? View.GONE : View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void exportWithoutStoragePermissionWritesOnlyOnceItIsGranted() throws Exception {
        addCalls();
        new_CallLogDetail detail = open(new_CallLogDetail.class, tapCallLogRow(NUMBER));
        // Denied on the application after the screen is open, so the export itself has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "callLog");
        for (int i = 0; i < 2; i++) {
            File file = new File(dir, "CallLogMonitor" + EXTENSIONS[i]);
            // A denial must write nothing and start no share chooser; exportAnswering has already
            // taken the request intent, so any further started activity would be a chooser.
            exportAnswering(detail, EXPORTS[i], PackageManager.PERMISSION_DENIED);
            assertFalse(file.exists());
            assertNull(shadowOf(detail).getNextStartedActivity());
            // The request is raised again for the second format too, since exportAnswering asserts
            // a request every time.
            exportAnswering(detail, EXPORTS[i], PackageManager.PERMISSION_GRANTED);
            assertEquals(file, shared(detail, TYPES[i]));
            assertRows(read(file));
        }
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void exportsLeaveOtherCallTypesUnlabelledAndAskTheMediaScannerOnly() throws Exception {
        addCall("5550177", null, Calls.OUTGOING_TYPE, 36125, now - 60000L);
        addCall("5550177", null, Calls.VOICEMAIL_TYPE, 50, now - 120000L);
        Intent tapped = tapCallLogRow("5550177");
        // The tapped intent is reused for both screens; open resets its target class each round.
        for (Class<? extends Activity> type : Arrays.asList(CallLogDetail.class, new_CallLogDetail.class)) {
            Activity detail = open(type, tapped);
            for (int i = 0; i < 2; i++) {
                detail.findViewById(R.id.imgExport).performClick();
                ShadowDialog.getLatestDialog().findViewById(EXPORTS[i]).performClick();
                List<String[]> rows = read(shared(detail, TYPES[i]));
                // Row 1 is the outgoing call and row 2 the voicemail, whose type column stays
                // empty in both screens and both formats.
                assertEquals("Outgoing,", rows.get(1)[5] + "," + rows.get(2)[5]);
            }
        }
        // No export from either screen may broadcast ACTION_MEDIA_MOUNTED.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()));
        }
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void detailOfACallOpensBeforeAnyCallsAreSaved() {
        CallLogData call = new CallLogData();
        call.setNumber(NUMBER);
        // A hand-built intent with only a number in the Log Number extra, the same key the call
        // log row sends, opens both screens while the log holds no calls.
        Intent intent = new Intent().putExtra("Log Number", new Gson().toJson(call));
        CallLogDetail older = open(CallLogDetail.class, intent);
        assertEquals("0", text(older.findViewById(R.id.linearStatic), R.id.txtTotalCallsValue));
        new_CallLogDetail detail = open(new_CallLogDetail.class, intent);
        // Index 5 of the statistics is the total count.
        assertEquals("0", statistics(tab(detail, 0)).get(5));
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, ((ListView) tab(detail, i).findViewById(R.id.lstCallLog)).getAdapter().getCount());
        }
    }

    /** Chooses an export and answers the storage permission request it raises. */
    private static void exportAnswering(Activity detail, int button, int answer) {
        detail.findViewById(R.id.imgExport).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Robolectric records requestPermissions as a started activity whose extras name the
        // permissions.
        Intent request = shadowOf(detail).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra(EXTRA_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // The results key swaps NAMES for RESULTS in the extra name; the answer array holds one
        // grant result for the one asked permission.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_NAMES, asked).putExtra(EXTRA_NAMES.replace("NAMES", "RESULTS"), new int[]{answer}));
    }

    /** The file the started share chooser offers. */
    private static File shared(Activity activity, String type) {
        // Takes the next started activity, so it must be called once per export and only after it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose MIME type and stream URI identify the written
        // file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " " + type, send.getAction() + " " + send.getType());
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    private static List<String[]> read(File file) throws Exception {
        // CSV files are read with opencsv; any other file is read as an Excel workbook.
        if (file.getName().endsWith(".csv")) {
            try (CSVReader reader = new CSVReader(new FileReader(file))) {
                return reader.readAll();
            }
        }
        // Only the first sheet is read; getCell takes column then row, and each row becomes an
        // array of cell contents.
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        List<String[]> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            String[] row = new String[sheet.getColumns()];
            for (int c = 0; c < row.length; c++) {
                row[c] = sheet.getCell(c, r).getContents();
            }
            rows.add(row);
        }
        return rows;
    }

    private void assertRows(List<String[]> rows) {
        // A header plus Ann's five calls, newest first; Bob's calls are excluded.
        assertEquals(6, rows.size());
        assertArrayEquals(new String[]{"Name", "Number", "Date", "Time", "Call Duration", "type"}, rows.get(0));
        String[] durations = {"00:01:00", "00:01:05", "00:02:05", "00:00:00", "00:00:00"};
        // Missed and rejected calls both export as Miss call.
        String[] types = {"Incoming", "Incoming", "Outgoing", "Miss call", "Miss call"};
        for (int i = 0; i < 5; i++) {
            // The Date and Time columns are the two halves of the FORMAT text for that call.
            String[] when = FORMAT.format(dates[i]).split(", ");
            assertArrayEquals(new String[]{"Ann Lee", NUMBER, when[0], when[1], durations[i], types[i]}, rows.get(i + 1));
        }
    }
}
