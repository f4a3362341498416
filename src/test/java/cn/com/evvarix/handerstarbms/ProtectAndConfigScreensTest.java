package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import bms.AppStart;
import bms.BmsStandIn;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtectAndConfigScreensTest {

    private final BmsStandIn bms = new BmsStandIn();

    @Test
    public void protectionScreenShowsTheRecordsAndClearsThem() {
        // Set before connecting so the first reads already see these values; 5, 7 and 9 below are
        // the non-zero bytes of 0x0507 and 0x0900.
        bms.set(0xD103, 0x0507, 0x0900, 0, 0, 0, 0);
        NewMainActivity activity = AppStart.connected(bms);
        activity.findViewById(R.id.protection_icon).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        ProtectActivity screen = Robolectric.buildActivity(ProtectActivity.class, opened).setup().get();
        // One second lets the screen query the records and show them.
        AppStart.idle(Duration.ofSeconds(1));
        TextView records = screen.findViewById(R.id.protect_records);
        assertEquals("1.  5\n2.  0\n3.  0\n4.  7\n5.  0\n6.  0\n7.  9\n8.  0\n9.  0\n10.  0\n11.  0\n12.  0",
                records.getText().toString());

        screen.findViewById(R.id.protect_clear).performClick();
        AppStart.idle(Duration.ofSeconds(8));
        for (int register = 0xD103; register <= 0xD108; register++) {
            assertEquals(0, bms.get(register));
        }
        assertEquals("1.  0\n2.  0\n3.  0\n4.  0\n5.  0\n6.  0\n7.  0\n8.  0\n9.  0\n10.  0\n11.  0\n12.  0",
                records.getText().toString());
    }

    @Test
    public void tenLogoTapsOpenTheConfigScreenWhichWritesARegister() {
        NewMainActivity activity = AppStart.connected(bms);
        activity.findViewById(R.id.hms_tab_4).performClick();
        AppStart.idle(Duration.ZERO);
        // Nine taps must not open anything; only the tenth does.
        for (int tap = 1; tap < 10; tap++) {
            activity.findViewById(R.id.logo_im_btn).performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.logo_im_btn).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WriteConfigActivity.class.getName(), opened.getComponent().getClassName());
        WriteConfigActivity screen = Robolectric.buildActivity(WriteConfigActivity.class, opened).setup().get();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        ((EditText) screen.findViewById(R.id.config_value)).setText("1");
        sent.clear();
        screen.findViewById(R.id.config_write).performClick();
        // A value with no address sends nothing and only shows the invalid-input toast.
        assertEquals(0, sent.size());
        assertEquals(screen.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.config_address)).setText("1001");
        screen.findViewById(R.id.config_write).performClick();
        assertEquals("SYNC_CONFIG_START", sent.get(0).getStringExtra("TYPE"));
        assertEquals("0106100100011d0a", sent.get(1).getStringExtra("DATA"));
        AppStart.idle(Duration.ofMillis(100));
        assertEquals(0, bms.get(0xD103));
        assertEquals("0106100100011d0a", ((TextView) screen.findViewById(R.id.config_reply)).getText().toString());
        assertEquals("SYNC_CONFIG_END", sent.get(sent.size() - 1).getStringExtra("TYPE"));
    }
}
