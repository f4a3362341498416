package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import bms.AppStart;
import bms.BmsStandIn;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    /**
     * TABS[i] and INDICATORS[i] belong to the same tab, so one index serves both arrays.
     */
    private static final int[] TABS = {R.id.hms_tab_1, R.id.hms_tab_2, R.id.hms_tab_3, R.id.hms_tab_4};
    private static final int[] INDICATORS = {R.id.hms_tab_view_1, R.id.hms_tab_view_2, R.id.hms_tab_view_3, R.id.hms_tab_view_4};

    @Test
    public void startsOnHomeAndEachTabShowsItsFragmentAndIndicator() {
        NewMainActivity activity = AppStart.launch(new BmsStandIn()).get();
        // home, chart, cell records, settings, in the order NewMainActivity adds them
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int tab = 0; tab < 4; tab++) {
            // Tab 0 is what the activity shows at launch, so it is checked without a click.
            if (tab > 0) {
                activity.findViewById(TABS[tab]).performClick();
                AppStart.idle(Duration.ZERO);
            }
            for (int other = 0; other < 4; other++) {
                // Exactly one fragment, the one at the clicked index, may be visible.
                assertEquals(tab == other, fragments.get(other).isVisible());
                // Hidden indicators must be INVISIBLE, not GONE.
                assertEquals(tab == other ? View.VISIBLE : View.INVISIBLE, activity.findViewById(INDICATORS[other]).getVisibility());
            }
        }
    }

    /** The receivers that the four tabs have registered. */
    private static List<ShadowApplication.Wrapper> tabReceivers() {
        // Only receivers whose class sits in the newfragment package count, so receivers
        // registered elsewhere in the app do not change the totals.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().contains(".newfragment.")).collect(Collectors.toList());
    }

    /**
     * A second round shows every tab after it was hidden, which would expose receivers or loops
     * added on each showing.
     */
    private static void showEachTabTwice(NewMainActivity activity) {
        for (int round = 0; round < 2; round++) {
            for (int tab : TABS) {
                activity.findViewById(tab).performClick();
                AppStart.idle(Duration.ZERO);
            }
        }
    }

    /** home: data and requests; chart; cell records; settings: data and RSSI; all app-only */
    private static void assertOneAppOnlyReceiverEach() {
        assertEquals(6, tabReceivers().size());
        for (ShadowApplication.Wrapper receiver : tabReceivers()) {
            // Masking both flags and expecting only RECEIVER_NOT_EXPORTED fails on an exported
            // receiver and on one registered with neither flag.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & (Context.RECEIVER_NOT_EXPORTED | Context.RECEIVER_EXPORTED));
        }
    }

    @Test
    public void tabsKeepOneAppOnlyReceiverEachAndDestroyReleasesReceiversPollsAndService() {
        ActivityController<NewMainActivity> controller = AppStart.launch(new BmsStandIn());
        assertOneAppOnlyReceiverEach();
        showEachTabTwice(controller.get());
        controller.get().findViewById(R.id.hms_tab_3).performClick(); // its query loop runs while shown
        // The stop/restart round trip must not add receivers, so the count below must still be
        // six.
        controller.pause().stop().restart().resume();
        AppStart.idle(Duration.ZERO);
        assertOneAppOnlyReceiverEach();

        controller.pause().stop().destroy();
        // Five seconds lets any posts still pending after destroy run before the checks.
        AppStart.idle(Duration.ofSeconds(5));
        assertEquals(0, tabReceivers().size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // A zero next-task time here is taken to mean nothing is left queued on the main looper,
        // so no poll outlives the activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void theCellRecordsTabPollsOnceASecondHoweverOftenItIsShown() {
        NewMainActivity activity = AppStart.connected(new BmsStandIn());
        showEachTabTwice(activity);
        activity.findViewById(R.id.hms_tab_3).performClick();
        AppStart.idle(Duration.ZERO);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Clearing drops the broadcasts from connecting and tab switching, so the count covers
        // only the next ten seconds.
        sent.clear();
        AppStart.idle(Duration.ofSeconds(10));
        // ten polls from the home tab and ten from the cell records tab
        assertEquals(20, sent.stream().filter(i -> "WRITE".equals(i.getStringExtra("TYPE"))).count());
    }

    @Test
    public void recreatingTheActivityKeepsOneSetOfTabs() {
        ActivityController<NewMainActivity> controller = AppStart.launch(new BmsStandIn()).recreate();
        AppStart.idle(Duration.ZERO);
        // A second set of tabs added on top of the restored one would give 8.
        assertEquals(4, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void onAndroid11ItAsksForLocationToScan() {
        int sdk = Build.VERSION.SDK_INT;
        // Builds the activity without AppStart.launch, so no permissions are granted and it must
        // ask.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
            List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        } finally {
            // SDK_INT is a static field, so the finally block restores it for the tests that
            // follow.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
