/*
 * Robolectric tests of two tabs of MainActivity. Tab 3 exports all contacts to a vCard file in
 * CallLogBackup on external storage and can mail a copy. Tab 4 lists the backup files and can open
 * one, delete one, or delete all of them. Each test seeds contacts or files, starts the activity
 * through AppTestBase, selects a tab and drives its views by clicks. The export runs on its own
 * thread, so every Backup click must be followed by awaitExport before files, dialogs or toasts
 * are checked.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.ContactService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppTestBase {
    /**
     * Photo bytes given to Ann; the end of the first test checks that a PHOTO line appears only
     * after PhotoEnable is set.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void backupTabWritesEveryContactAsVcardWithoutPhotosAndSendMailsIt() throws Exception {
        addContact("Ann", "111", false, JPEG);
        addContact("Bob", "222", false, null);
        MainActivity activity = startMain();
        View tab = selectTab(activity, 3).getView();
        assertEquals("Total : 2 Contacts", text(tab, R.id.txt_totalContacts));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_backup).getVisibility());

        long before = System.currentTimeMillis();
        clickBackup(tab);
        File[] files = backups();
        assertEquals(1, files.length);
        // Dropping every non-digit from the name leaves the stamp, so "SCBackup_123.vcf" gives
        // 123; it must fall between the click and now, so the name carries the export time in
        // millis.
        long stamp = Long.parseLong(files[0].getName().replaceAll("\\D", ""));
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        String vcf = read(files[0]);
        assertTrue(vcf, vcf.contains("FN:Ann") && vcf.contains("TEL;CELL:111") && vcf.contains("FN:Bob"));
        // String.split drops trailing empty pieces, so this counts cards only when text such as a
        // line break follows the last END:VCARD; two cards then give 3 pieces.
        assertEquals(2, vcf.split("END:VCARD").length - 1);
        // Photos are left out unless PhotoEnable is set.
        assertFalse(vcf.contains("PHOTO"));
        assertEquals("Contacts backed up successfully.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Total : 2 Contacts", text(tab, R.id.txt_totalContacts));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_Send).getVisibility());

        tab.findViewById(R.id.ll_Send).performClick();
        // Send writes a copy with the fixed name Contacts_Backup.vcf into the same folder; it must
        // equal the export byte for byte.
        File sent = new File(folder(), "Contacts_Backup.vcf");
        assertEquals(vcf, read(sent));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a SENDTO mailto: intent whose attached stream is that copy.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Uri.fromFile(sent).getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_backup).getVisibility());

        // The flag lives in the app's own preference file; commit writes it before the next click
        // reads it.
        prefs().edit().putBoolean(ConstantData.PhotoEnable, true).commit();
        clickBackup(tab);
        // Two exports now share the folder, so every file is checked for the photo line.
        boolean photoKept = false;
        for (File file : backups()) {
            // The exact encoded line, including the CRLF that ends it.
            photoKept |= read(file).contains("PHOTO;ENCODING=BASE64;JPEG:/9j/2Q==\r\n");
        }
        assertTrue(photoKept);
    }

    @Test
    public void backupWithNoContactsOnlyToastsAndWritesNothing() throws Exception {
        View tab = selectTab(startMain(), 3).getView();
        assertEquals("Total : 0 Contacts", text(tab, R.id.txt_totalContacts));
        clickBackup(tab);
        // With nothing to export, only a toast appears: no file is written, Send stays hidden and
        // Backup stays usable.
        assertEquals("No contacts to back up", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backups().length);
        assertEquals(View.GONE, tab.findViewById(R.id.ll_Send).getVisibility());
        assertTrue(tab.findViewById(R.id.ll_backup).isEnabled());
    }

    @Test
    public void contactBackupCountsContactsOnceReadingThemIsGranted() throws Exception {
        addContact("Ann", "111", false, null);
        MainActivity activity = startMain();
        // Contacts are denied after start, so opening the tab has to ask; the second permission it
        // requests must be GET_ACCOUNTS.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        View tab = selectTab(activity, 3).getView();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[1]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Answers each requested permission as granted, as the system would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{granted, granted, granted, granted});
        // The grant leads to a run of ContactService; awaitExport and settle let it finish.
        awaitExport();
        settle();
        assertNotNull(service(ContactService.class));
        // Counting contacts after the grant must not write any backup file.
        assertEquals(0, folder().list().length);
        assertEquals("Total : 1 Contacts", text(tab, R.id.txt_totalContacts));
    }

    @Test
    public void backupThatCannotBeWrittenSaysSoAndOffersBackupAgain() throws Exception {
        // A plain file sits at the folder's path, so the folder cannot be created and the export
        // has to fail.
        write(new File(Environment.getExternalStorageDirectory(), "CallLogBackup"), "not a folder");
        addContact("Ann", "111", false, null);
        View tab = selectTab(startMain(), 3).getView();
        clickBackup(tab);
        assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
        // After a failure the progress row is hidden, Backup is enabled again and the count is
        // unchanged.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.ll_progress).getVisibility());
        assertTrue(tab.findViewById(R.id.ll_backup).isEnabled());
        assertEquals("Total : 1 Contacts", text(tab, R.id.txt_totalContacts));
    }

    @Test
    public void backupListAsksForStorageOnceAndShowsNoBackupsWhenDenied() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();
        View tab = selectTab(activity, 4).getView();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        int denied = PackageManager.PERMISSION_DENIED;
        // Denies both requested permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        // Pausing and resuming must not ask again; the last request stays the same object.
        controller.pause().resume();
        settle();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txt_No_records_available).getVisibility());
    }

    @Test
    public void backupListOpensNewestFirstDeletesARowAndDeletesAllAfterConfirm() throws Exception {
        long now = System.currentTimeMillis();
        // The files are two hours old, one hour old and current, spread over the external folder
        // and the app's files folder; the list has to read both places.
        File older = write(new File(folder(), "SCBackup_" + (now - 7200000L) + ".vcf"), "BEGIN:VCARD");
        File newer = write(new File(app.getFilesDir(), "SCBackup_" + (now - 3600000L) + ".vcf"), "BEGIN:VCARD");
        File newest = write(new File(folder(), "SCBackup_" + now + ".vcf"), "BEGIN:VCARD");
        MainActivity activity = startMain();
        View tab = selectTab(activity, 4).getView();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        // Rows show the fixed name Contacts_Backup.vcf, not the SCBackup file name.
        assertEquals("Contacts_Backup.vcf", text(first, R.id.txt_backup_name));
        // With no DatePosition set, the time is shown as MM-dd-yyyy hh:mm:ss; row 0 is the newest
        // file and row 1 the next.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy hh:mm:ss").format(new Date(now)), text(first, R.id.txt_backup_time));
        assertEquals(new SimpleDateFormat("MM-dd-yyyy hh:mm:ss").format(new Date(now - 3600000L)),
                text(row(list, 1), R.id.txt_backup_time));

        first.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        // The path under external_files shows that the tapped first row is the newest file.
        assertEquals("content://com.pridario.CallLog.provider/external_files/CallLogBackup/" + newest.getName(),
                view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Row 2 is the oldest file, kept in the external folder.
        row(list, 2).findViewById(R.id.img_backup_delete).performClick();
        settle();
        assertFalse(older.exists());
        assertEquals(2, list.getAdapter().getItemCount());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_delete_all_files));
        // Delete all asks first; only the dialog's positive button removes the remaining files
        // from both folders.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete_all_files, 0);
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(newest.exists() || newer.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txt_No_records_available).getVisibility());
    }

    @Test
    public void backupListSkipsOddEmptyAndOtherFilesAndUsesTheDatePattern() throws Exception {
        // A DatePosition pattern replaces the default time format in the rows.
        prefs().edit().putString(ConstantData.DatePosition, "yyyy/MM/dd HH:mm").commit();
        long stamp = System.currentTimeMillis() - 60000L;
        // Only this non-empty SCBackup_<millis>.vcf may be listed; the Contacts_Backup.vcf copy,
        // the empty file, the .txt file and the .vcf.bak file are all skipped.
        write(new File(folder(), "SCBackup_" + stamp + ".vcf"), "BEGIN:VCARD");
        write(new File(folder(), "Contacts_Backup.vcf"), "BEGIN:VCARD");
        write(new File(folder(), "SCBackup_" + (stamp + 1) + ".vcf"), "");
        write(new File(folder(), "SCBackup_" + (stamp + 2) + ".txt"), "x");
        write(new File(app.getFilesDir(), "notes_" + stamp + ".vcf.bak"), "x");
        View tab = selectTab(startMain(), 4).getView();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(stamp)),
                text(row(list, 0), R.id.txt_backup_time));
        assertEquals(View.GONE, tab.findViewById(R.id.txt_No_records_available).getVisibility());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ConstantData.SharedPrefName, Context.MODE_PRIVATE);
    }

    private static File[] backups() {
        // Only exported files match, not the Contacts_Backup.vcf copy made by Send.
        return folder().listFiles((d, n) -> n.startsWith("SCBackup_"));
    }

    private static File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "CallLogBackup");
        // Creates the folder on first use; in the failing-write test a plain file already holds
        // the path, so no folder appears.
        folder.mkdirs();
        return folder;
    }

    /** Taps Backup and waits for the export thread the tab starts, then runs what it posted. */
    private static void clickBackup(View tab) throws InterruptedException {
        tab.findViewById(R.id.ll_backup).performClick();
        awaitExport();
    }

    private static void awaitExport() throws InterruptedException {
        // Thread.getAllStackTraces lists the live threads; threads whose class name begins with
        // the fragment's, such as its inner classes, are joined so the export has finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(Contacts_Backup_Fragment.class.getName())) {
                thread.join();
            }
        }
        // Then the main looper runs what the thread posted back, such as the dialog, toast and
        // count update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, and the assertion names the position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static File write(File file, String content) throws Exception {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }
}
