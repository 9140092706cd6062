package com.pridario.CallLog;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import phone.CallLogProvider;
import phone.ContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start and the tests share: the stand-in providers registered, the manifest's
 * permissions granted (target SDK 22 grants them at install), background tasks and started
 * services run in a fixed order, and MainActivity built as the launcher builds it.
 */
public abstract class AppTestBase {
    protected final PausedExecutorService background = new PausedExecutorService();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    protected Application app;
    private int startId;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    protected Uri addCall(String number, String name, int type, long duration, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        return app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    protected Uri addContact(String name, String number, boolean starred, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        if (photo != null) {
            values.put("photo", photo);
        }
        return app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Selects a main tab as a touch on it does; returns its fragment. */
    protected Fragment selectTab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        settle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // The frames a phone draws: the pager's scroll ends, and it drops the tabs out of reach.
        for (int frame = 0; frame < 3; frame++) {
            pager.computeScroll();
            settle();
        }
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** Runs what a phone would run by now: started services, background tasks, the main looper. */
    protected void settle() {
        for (int round = 0; round < 50; round++) {
            boolean started = runStartedServices();
            int ran = background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (!started && ran == 0 && !background.hasQueuedTasks()) {
                return;
            }
        }
    }

    /** Runs a search: the Filter's own thread, then what it posts back. */
    protected void filtered() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        settle();
    }

    /** The text of a TextView under parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean runStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<?> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** The started service controllers, for tests that send the service broadcasts. */
    protected <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }
}
