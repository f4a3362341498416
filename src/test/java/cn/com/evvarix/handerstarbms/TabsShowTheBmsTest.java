package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bms.AppStart;
import bms.BmsStandIn;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TabsShowTheBmsTest {

    private final BmsStandIn bms = new BmsStandIn();

    private static String text(NewMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id the signal drawable was created from, so the icon can be compared with
     * R.mipmap ids.
     */
    private static int signal(NewMainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.signal_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chartAndSettingsShowTheReadings() {
        NewMainActivity activity = AppStart.connected(bms);

        // Register 0xD030 holds 660, and (660 - 400) / 10 gives 26.0.
        assertEquals("26.0", text(activity, R.id.temperature_str));
        assertEquals(56, ((ProgressBar) activity.findViewById(R.id.temperature_progressbar)).getProgress());
        // Register 0xD025 holds 5292 in 10 mV units, giving 52.92 V.
        assertEquals("52.92V", text(activity, R.id.total_pressure_text));
        // Discharge current is 125 in 0.1 A, so 12.5 A; charge current is 0, which is why
        // discharging is green and standby gray.
        assertEquals("12.5A", text(activity, R.id.electric_current_text));
        assertEquals("120", text(activity, R.id.cycle_life_vule));
        assertEquals(120, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        assertEquals(activity.getColor(R.color.emerald_green), ((TextView) activity.findViewById(R.id.discharging_text)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.gray), ((TextView) activity.findViewById(R.id.standby_text)).getCurrentTextColor());

        assertEquals("48V100Ah", text(activity, R.id.battery_version));
        assertEquals(R.mipmap.xin5, signal(activity));
        bms.setRssi(-75);
        // Two seconds let the app read the RSSI again after it changed from the default of -58.
        AppStart.idle(Duration.ofSeconds(2));
        assertEquals(R.mipmap.xin3, signal(activity));
    }

    @Test
    public void theChartShowsOverCurrentOnTheFrameThatReportsIt() {
        // No connection is made, so this single frame is the only data the chart gets.
        NewMainActivity activity = AppStart.launch(bms).get();
        bms.set(0xD03C, 0x0010); // protection byte: charge over-current
        // The request reads 0x19 (25) registers from 0xD026 up to 0xD03E, which covers 0xD03C. Its
        // reply is broadcast as BleService would.
        AppStart.receive(bms.answer(Utils.hexToBytes("0103d02600195d0b")));
        assertEquals(activity.getColor(R.color.emerald_green), ((TextView) activity.findViewById(R.id.over_current_text)).getCurrentTextColor());
    }

    @Test
    public void theDeviceListClosesFromItsExitButtonAndToolbarHome() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.buttonExit).performClick();
        assertTrue(list.isFinishing());
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ((Toolbar) list.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        assertTrue(list.isFinishing());
    }
}
