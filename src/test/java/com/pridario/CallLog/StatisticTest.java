/*
 * Robolectric test of the statistics tab (tab 6): each test fills the stub call log through
 * addCall, starts MainActivity with startMain and reads the tab's text views and donut progress
 * values as one string through shown. Re-selecting tab 6 after another tab makes it show the
 * current log again, so the tests add calls in between and then check that each call is counted
 * exactly once, however often the tab is reopened. The second test also checks the
 * CallLogPreference file that the tab reads for the LastCallLogDate key.
 */
package com.pridario.CallLog;

import android.content.Context;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest extends AppTestBase {

    /** incoming outgoing missed total | incoming duration | outgoing duration | donuts in/out/missed */
    private static String shown(Fragment tab) {
        // Joins the counts, the two durations and the three donut percentages in a fixed order, so
        // one assertEquals compares the whole screen.
        return text(tab, R.id.txtincoming_statiastic) + " " + text(tab, R.id.txtoutgoing_statiastic) + " "
                + text(tab, R.id.txtMissed_statiastic) + " " + text(tab, R.id.txttotal_statiastic) + " | "
                + text(tab, R.id.txttotalhour_incoming) + " | " + text(tab, R.id.txttotalhour_outgoing) + " | "
                + donut(tab, R.id.donut_progress_txtincoming_statiastic) + " "
                + donut(tab, R.id.donut_progress_txtoutgoing_statiastic) + " "
                + donut(tab, R.id.donut_progress_txtMissed_statiastic);
    }

    /**
     * Needs the fragment's view to be created, so call it only after selectTab has shown the tab.
     */
    private static String text(Fragment tab, int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    private static int donut(Fragment tab, int id) {
        return ((DonutProgress) tab.getView().findViewById(id)).getProgress();
    }

    @Test
    public void statisticsTabTotalsWholeLogAndAddsNewerCallsOnce() {
        // Call dates are set relative to now, oldest first, 10 seconds apart, so every call is in
        // the past and the order of the log is fixed.
        long now = System.currentTimeMillis();
        addCall("5550001", "Ann", CallLog.Calls.INCOMING_TYPE, 1000, now - 50000);
        addCall("5550002", "Bob", CallLog.Calls.INCOMING_TYPE, 2725, now - 40000);
        addCall("5550003", null, CallLog.Calls.OUTGOING_TYPE, 65, now - 30000);
        addCall("5550004", null, CallLog.Calls.MISSED_TYPE, 30, now - 20000);
        // A type that is none of incoming, outgoing or missed: the expected total below is 4, not
        // 5, so this call is counted nowhere.
        addCall("5550005", null, 5, 40, now - 10000);
        MainActivity activity = startMain();

        Fragment tab = selectTab(activity, 6);
        // Incoming 1000 + 2725 = 3725 s = 01h 02m 05s and outgoing 65 s = 00h 01m 05s; the donuts
        // are 2/4 = 50, 1/4 = 25 and 1/4 = 25.
        assertEquals("2 1 1 4 | 01h 02m 05s | 00h 01m 05s | 50 25 25", shown(tab));

        addCall("5550006", null, CallLog.Calls.OUTGOING_TYPE, 10, now - 5000);
        selectTab(activity, 0);
        tab = selectTab(activity, 6);
        // The new outgoing call gives 65 + 10 = 75 s = 00h 01m 15s and a total of 5, so the donuts
        // become 2/5 = 40, 2/5 = 40 and 1/5 = 20.
        String withNewCall = "2 2 1 5 | 01h 02m 05s | 00h 01m 15s | 40 40 20";
        assertEquals(withNewCall, shown(tab));

        // Leaving for other tabs and coming back must leave the figures unchanged, which shows the
        // new call was not added a second time.
        selectTab(activity, 5);
        tab = selectTab(activity, 6);
        assertEquals(withNewCall, shown(tab));
        selectTab(activity, 0);
        tab = selectTab(activity, 6);
        assertEquals(withNewCall, shown(tab));
    }

    @Test
    public void emptyLogShowsDefaultsAndLaterCallsWithoutSavedDateCountOnce() {
        MainActivity activity = startMain();
        Fragment tab = selectTab(activity, 6);
        assertEquals("0 0 0 0 | 00h 00m 00s | 00h 00m 00s | 0 0 0", shown(tab));
        // An empty log stores no LastCallLogDate.
        assertNull(app.getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE)
                .getString("LastCallLogDate", null));

        long now = System.currentTimeMillis();
        // Only 3725 s of incoming time is added, which still shows as 01h 02m 05s; with 2 calls
        // the donuts are 1/2 = 50, 1/2 = 50 and 0.
        addCall("5550001", "Ann", CallLog.Calls.INCOMING_TYPE, 3725, now - 50000);
        addCall("5550003", null, CallLog.Calls.OUTGOING_TYPE, 65, now - 30000);
        selectTab(activity, 0);
        tab = selectTab(activity, 6);
        assertEquals("1 1 0 2 | 01h 02m 05s | 00h 01m 05s | 50 50 0", shown(tab));
    }
}
