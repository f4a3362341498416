package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;

import bms.AppStart;
import bms.BmsStandIn;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    private static final int[] TABS = {R.id.hms_tab_1, R.id.hms_tab_2, R.id.hms_tab_3, R.id.hms_tab_4};
    private static final int[] INDICATORS = {R.id.hms_tab_view_1, R.id.hms_tab_view_2, R.id.hms_tab_view_3, R.id.hms_tab_view_4};

    @Test
    public void startsOnHomeAndEachTabShowsItsFragmentAndIndicator() {
        NewMainActivity activity = AppStart.launch(new BmsStandIn()).get();
        // home, chart, cell records, settings, in the order NewMainActivity adds them
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int tab = 0; tab < 4; tab++) {
            if (tab > 0) {
                activity.findViewById(TABS[tab]).performClick();
                AppStart.idle(Duration.ZERO);
            }
            for (int other = 0; other < 4; other++) {
                assertEquals(tab == other, fragments.get(other).isVisible());
                assertEquals(tab == other ? View.VISIBLE : View.INVISIBLE, activity.findViewById(INDICATORS[other]).getVisibility());
            }
        }
    }
}
