/*
 * Reads calls.csv and contacts.csv from SAMPLE, inserts their rows into the call log and contacts
 * providers, then selects each tab of MainActivity in order. For each tab, draw renders the whole
 * window into a PNG, and describe walks the fragment's views to print list sizes and texts. rows
 * is the CSV reader that fillCalls and fillContacts share, and texts with collect flatten the
 * visible text under a view into one line.
 */
package com.pridario.CallLog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;



/**
 * The start (not a test: `mvn -q test -Dtest=Start`). Puts the sample calls and contacts of
 * stubs/sample into the stand-in providers of stubs/phone, grants the manifest's permissions as a
 * phone does at install for target SDK 22, launches MainActivity, shows each tab in turn, writes
 * target/screens/<tab title>.png and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start extends AppTestBase {
    /**
     * Relative to the working directory; photo file names in contacts.csv are resolved against it
     * too.
     */
    private static final Path SAMPLE = Paths.get("stubs", "sample");

    @Test
    public void start() throws Exception {
        fillCalls(app.getContentResolver());
        fillContacts(app.getContentResolver());

        MainActivity activity = startMain();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        File screens = new File("target/screens");
        // The result of mkdirs is ignored, so an existing folder is fine.
        screens.mkdirs();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Fragment fragment = selectTab(activity, i);
            String title = String.valueOf(tabs.getTabAt(i).getText());
            // The file is named after the tab title as it is, spaces included, for example "Call
            // logs.png".
            File png = new File(screens, title + ".png");
            draw(activity.getWindow().getDecorView(), png);
            System.out.println("== " + title + " (" + png + ")");
            List<String> lines = new ArrayList<>();
            // A fragment that has no view yet prints "no view" instead of a description.
            if (fragment.getView() == null) {
                lines.add("no view");
            } else {
                describe(fragment.getView(), lines);
            }
            // getLatestDialog returns the most recent dialog of the run, which may come from an
            // earlier tab; it is printed only while it is showing, so it can appear under more
            // than one tab.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                lines.add("dialog showing: " + texts(dialog.getWindow().getDecorView()));
            }
            for (String line : lines) {
                System.out.println("   " + line);
            }
        }
    }

    /** calls.csv: number,name,type,duration,minutes_ago */
    private void fillCalls(ContentResolver resolver) throws Exception {
        long now = System.currentTimeMillis();
        for (String[] row : rows("calls.csv")) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, row[0]);
            // An empty name column is stored as null instead of an empty string.
            values.put(CallLog.Calls.CACHED_NAME, row[1].isEmpty() ? null : row[1]);
            values.put(CallLog.Calls.TYPE, Integer.parseInt(row[2]));
            values.put(CallLog.Calls.DURATION, Long.parseLong(row[3]));
            // minutes_ago is turned into milliseconds: 90 gives now minus 5,400,000.
            values.put(CallLog.Calls.DATE, now - Long.parseLong(row[4]) * 60000L);
            resolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    /** contacts.csv: display_name,number,starred,photo (a JPEG beside it, or empty) */
    private void fillContacts(ContentResolver resolver) throws Exception {
        for (String[] row : rows("contacts.csv")) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, row[0]);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, row[1]);
            // starred must be a whole number; a blank or other text makes parseInt throw and stops
            // the run.
            values.put(ContactsContract.Contacts.STARRED, Integer.parseInt(row[2]));
            // The photo column is filled only when the fourth field names a file; the bytes are
            // stored as read.
            if (!row[3].isEmpty()) {
                values.put("photo", Files.readAllBytes(SAMPLE.resolve(row[3])));
            }
            resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
        }
    }

    /** The rows of a sample file, without its # comments and its header line. */
    private static List<String[]> rows(String file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        boolean header = true;
        for (String line : Files.readAllLines(SAMPLE.resolve(file), StandardCharsets.UTF_8)) {
            // Comments and blank lines are skipped before the header check, so a leading comment
            // is never taken as the header.
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            if (header) {
                header = false;
                continue;
            }
            // The limit -1 keeps trailing empty fields: "Bob,555,0," splits into four fields with
            // an empty photo, so row[3] exists.
            rows.add(line.split(",", -1));
        }
        return rows;
    }

    private static void draw(View decor, File png) throws Exception {
        // The display size comes from the @Config qualifiers: 360 by 640 dp at xxhdpi, density 3,
        // gives 1080 by 1920 pixels.
        DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The decor is measured and laid out at exactly the screen size before drawing, so the
        // bitmap matches its bounds.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed in finally, even when compress throws.
            out.close();
        }
    }

    /** One line per shown list (its row count and first rows) and per shown text outside lists. */
    private static void describe(View view, List<String> lines) {
        // isShown also checks the ancestors, so a hidden subtree is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // A list becomes a single line: the adapter's full item count, then the texts of at most
        // the first four laid-out children; its children are not described again one by one.
        if (view instanceof AdapterView || view instanceof RecyclerView) {
            int count;
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            } else {
                RecyclerView list = (RecyclerView) view;
                count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            }
            StringBuilder line = new StringBuilder(view.getClass().getSimpleName() + " " + id(view) + ": " + count + " rows");
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < Math.min(4, group.getChildCount()); i++) {
                line.append("\n      ").append(texts(group.getChildAt(i)));
            }
            lines.add(line.toString());
        } else if (view instanceof TextView) {
            // Any TextView, including buttons and edit fields, gives one line with its id; empty
            // texts are left out.
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                lines.add(id(view) + ": " + text.toString().replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        }
    }

    /** The shown texts under a view, joined by " | ". */
    private static String texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        // Returns "(no text)" when nothing under the view has visible text.
        return found.isEmpty() ? "(no text)" : String.join(" | ", found);
    }

    private static void collect(View view, List<String> found) {
        // Only the view's own visibility is checked, because the recursion never passes below a
        // view that is not VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                found.add(text.toString().replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    private static String id(View view) {
        // A view without an id reports its class name; an id with no resource entry falls back to
        // its number.
        if (view.getId() <= 0) {
            return view.getClass().getSimpleName();
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return String.valueOf(view.getId());
        }
    }
}
