/*
 * Robolectric tests of RamActivity. setUp installs three labelled apps and registers five running
 * processes, each with a PSS stored in a static map that the shadow ActivityManager returns.
 * AsyncTasks are routed to a paused executor, so nothing runs in the background until scan() runs
 * the queue and then drains the main looper; start() and free() build on that order. The remaining
 * helpers read rows, labels, texts and menu state for the assertions.
 */
package com.welletor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welletor.Models.InfoAppOnRam;
import com.welletor.helpers.TypefaceSpan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/**
 * The RAM screen with the host giving the device's side: running processes, their memory and
 * the installed apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RamActivityTest.ShadowProcessMemory.class)
public class RamActivityTest {

    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";
    /**
     * Pid to PSS in kB; process() fills it and the shadow reads it. It is static because
     * Robolectric builds the shadow itself.
     */
    private static final Map<Integer, Integer> PSS = new HashMap<>();

    /** Gives each pid the PSS in kB that the test set, as the device would. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Every pid asked for must have been put by process(): an unknown pid unboxes null
                // and throws NullPointerException.
                infos[i].otherPss = PSS.get(pids[i]);
            }
            return infos;
        }
    }

    /**
     * Holds submitted tasks until runAll, so a test decides when the scan's background work runs.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Application app;
    private ActivityController<RamActivity> controller;
    private RamActivity activity;

    @Before
    public void setUp() {
        // tearDown passes null to undo this and drops any tasks still queued.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = RuntimeEnvironment.getApplication();
        install(ALPHA, "Alpha");
        install(BETA, "Beta");
        install("com.android.systemui", "System UI");
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Alpha at 204800 kB is 200 MB and Beta at 102400 kB is 100 MB; the tests expect only
        // these two listed, with the last three processes left out.
        shadowOf(manager).setProcesses(Arrays.asList(
                process(ALPHA, 101, 204800),
                process(BETA, 102, 102400),
                process("com.android.systemui", 103, 51200), // on the default exception list
                process(app.getPackageName(), 104, 51200), // the app's own process
                process("com.example.service", 105, 51200))); // no installed app
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        executor.shutdownNow();
    }

    @Test
    public void opensWithMemoryFiguresTitleAndNoAd() throws Exception {
        // Figures are read around start() because the app reads the host's own /proc/meminfo, so
        // this test only passes on a host that has that file.
        long[] before = readMemInfo();
        start();
        long[] after = readMemInfo();

        Matcher figures = Pattern.compile("(\\d+) MB / (\\d+) MB").matcher(text(R.id.memory_on_off));
        assertTrue(figures.matches());
        long free = Long.parseLong(figures.group(1));
        // Free memory moves while the test runs, so it must lie within 64 MB of the range of the
        // two reads: MemFree readings of 4000000 and 4100000 kB allow 3842 to 4068 MB.
        assertTrue(free >= Math.min(before[0], after[0]) / 1024 - 64
                && free <= Math.max(before[0], after[0]) / 1024 + 64);
        // Total memory does not move, so it must match exactly.
        assertEquals(before[1] / 1024, Long.parseLong(figures.group(2)));

        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals("Ram Optimizer", title.toString());
        // The title must carry exactly one TypefaceSpan.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), TypefaceSpan.class).length);
        // AdView here reports a failed load on every request, and the screen is expected to hide
        // the ad view.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void scanListsInstalledAppsOffTheExceptionList() {
        start();

        assertEquals(Arrays.asList("Alpha", "Beta"), labels());
        // Row 0 is Alpha: 204800 kB / 1024 is 200 MB.
        assertEquals("200 MB", ((TextView) row(0).findViewById(R.id.size)).getText().toString());
        // The total of ticked apps, 200 + 100 MB.
        assertEquals("300 MB", text(R.id.memory_concurrent));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
        assertTrue(ignoreListItemVisible());
    }

    @Test
    public void storedListThatIsNotJsonListsNothing() {
        // Written before start, so defaultSharedP sees a stored value and keeps it; the scan then
        // finds no list and shows nothing, with no free button and no ignore-list item.
        app.getSharedPreferences(Manager.SPreferences.SP_NAME_EXCEPTION, Context.MODE_PRIVATE).edit()
                .putString(Manager.SPreferences.SP_LIST_EXCEPTION, "not a list").commit();
        start();

        assertEquals(0, list().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.button1).getVisibility());
        assertFalse(ignoreListItemVisible());
    }

    @Test
    public void untickingTakesTheSizeOffTheTotalAndTickingAddsItBack() {
        start();
        // Row 1 is Beta; the fresh row's checkbox carries the item's listener, so the click
        // reaches the activity.
        View checkBox = row(1).findViewById(R.id.check);

        // Unticking Beta takes 100 MB off: 300 - 100 = 200.
        checkBox.performClick();
        assertEquals("200 MB", text(R.id.memory_concurrent));
        checkBox.performClick();
        assertEquals("300 MB", text(R.id.memory_concurrent));
    }

    @Test
    public void freeKillsTickedAppsOnlyAndShowsTheFinishPanel() {
        start();
        // Beta is unticked, so only Alpha's package and pid 101 are killed, yet the list still
        // empties afterwards.
        row(1).findViewById(R.id.check).performClick();

        free();

        assertEquals(ALPHA, shadowOf(activityManager()).getBackgroundPackage());
        assertTrue(ShadowProcess.wasKilled(101));
        assertFalse(ShadowProcess.wasKilled(102));
        assertEquals(0, list().getCount());
        assertFalse(ignoreListItemVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.init).getVisibility());
    }

    @Test
    public void freeWithNothingTickedKeepsTheListAndStillFinishes() {
        start();
        // With both unticked, free kills nothing: no package is recorded, both rows stay, and the
        // finish panel still shows.
        row(0).findViewById(R.id.check).performClick();
        row(1).findViewById(R.id.check).performClick();

        free();

        assertNull(shadowOf(activityManager()).getBackgroundPackage());
        assertEquals(2, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish).getVisibility());
    }

    @Test
    public void rowDialogCancelKeepsTheAppAndAcceptKillsItsPackage() {
        start();

        // Cancel leaves the background package unset and both rows in place.
        clickInRowDialog(0, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activityManager()).getBackgroundPackage());
        assertEquals(Arrays.asList("Alpha", "Beta"), labels());

        // Free kills Alpha's package and drops its row, leaving Beta.
        clickInRowDialog(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ALPHA, shadowOf(activityManager()).getBackgroundPackage());
        assertEquals(Arrays.asList("Beta"), labels());
    }

    @Test
    public void addedAppIsSkippedByLaterScansAndShownOnTheIgnoreList() throws Exception {
        start();

        // Row 1 is Beta; the neutral button adds it to the stored list.
        clickInRowDialog(1, DialogInterface.BUTTON_NEUTRAL);
        // The row goes once the list is written, on a thread of its own.
        for (int i = 0; i < 100 && list().getCount() == 2; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Alpha"), labels());

        // Pause and resume queue a fresh scan, which must also skip Beta, proving the name was
        // stored rather than only removed from the screen.
        controller.pause().resume();
        scan();
        assertEquals(Arrays.asList("Alpha"), labels());

        // The menu item opens ExceptionAppActivity, built from the captured intent to read its
        // rows.
        shadowOf(activity).clickMenuItem(R.id.ignore_list);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExceptionAppActivity.class.getName(), next.getComponent().getClassName());
        ExceptionAppActivity ignoreList =
                Robolectric.buildActivity(ExceptionAppActivity.class, next).setup().get();
        ListView names = (ListView) ignoreList.findViewById(R.id.list);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) {
            shown.add(names.getItemAtPosition(i));
        }
        // The defaults stay and Beta is appended, so adding does not replace the stored list.
        assertTrue(shown.contains("system"));
        assertTrue(shown.contains(BETA));
    }

    @Test
    public void upFinishesAndOpensMainActivity() {
        start();

        // android.R.id.home is the Up button: the activity must finish and start MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void install(String packageName, String label) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        // A non-localized label lets the package manager give the label without any resources.
        applicationInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid, int pssKb) {
        PSS.put(pid, pssKb);
        // Storing the PSS here keeps each pid and its size together; the package list holds just
        // the process name.
        return new ActivityManager.RunningAppProcessInfo(name, pid, new String[]{name});
    }

    private ActivityManager activityManager() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Opens the screen, lets its menu be made, then runs the scan that onResume started. */
    private void start() {
        controller = Robolectric.buildActivity(RamActivity.class).setup();
        activity = controller.get();
        // Advancing the main looper one second also runs messages posted with a delay up to then,
        // such as the menu being built, before the queued background work runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        scan();
    }

    private void scan() {
        // Background tasks run first; idling afterwards delivers the results they posted to the
        // main thread. Reversing the two would leave those results undelivered.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private void free() {
        // button1 is the free button; its background work runs through scan().
        activity.findViewById(R.id.button1).performClick();
        scan();
    }

    private void clickInRowDialog(int position, int button) {
        // Passing the position as the id and no view is enough to open the row's dialog, which is
        // then the latest dialog.
        list().performItemClick(null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Delivers what the button click posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    private View row(int position) {
        // With no view to recycle, each call inflates a new row rather than returning the one on
        // screen; its checkbox still carries the item's listener.
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            labels.add(((InfoAppOnRam) list().getItemAtPosition(i)).getAppName());
        }
        return labels;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean ignoreListItemVisible() {
        // Needs the options menu to have been created already, which start() waits for.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.ignore_list).isVisible();
    }

    /** MemFree and MemTotal of this machine, in kB. */
    private static long[] readMemInfo() throws Exception {
        String meminfo = new String(Files.readAllBytes(Paths.get("/proc/meminfo")), StandardCharsets.UTF_8);
        Matcher free = Pattern.compile("MemFree:\\s+(\\d+) kB").matcher(meminfo);
        Matcher total = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(meminfo);
        // Both keys must be found; otherwise the test fails here rather than on a parse.
        assertTrue(free.find() && total.find());
        return new long[]{Long.parseLong(free.group(1)), Long.parseLong(total.group(1))};
    }
}
