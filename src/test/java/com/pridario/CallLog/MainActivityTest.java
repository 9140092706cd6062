/*
 * Checks MainActivity's launch. setup starts CallNoteService, which the application's shadow
 * reports as the next started service, and the TabLayout holds seven tabs with these titles in
 * this order, each with an icon. These positions are the indexes that other tests pass to
 * selectTab, such as 1 for Favourites and 5 for Call logs.
 */
package com.pridario.CallLog;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsSevenTabsWithIconsAndStartsTheCallWatcher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(CallNoteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        String[] titles = {"Contacts", "Favourites", "Keypad", "Contact backup", "Backup list", "Call logs", "Statistics"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
    }
}
