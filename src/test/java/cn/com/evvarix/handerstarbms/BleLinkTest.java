/*
 * Checks the BLE path end to end on Robolectric. It covers connecting and showing register values
 * on the home tab, joining split notifications into whole replies, and rejecting a reply with a
 * bad CRC. It also checks what the screens show after the link drops.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bms.AppStart;
import bms.BmsStandIn;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private final BmsStandIn bms = new BmsStandIn();

    @Test
    public void connectingClosesTheListAndHomeShowsTheRegisters() {
        bms.set(0xD034, 42);
        NewMainActivity activity = AppStart.launch(bms).get();
        // The list screen returned by connect must be finishing once a device is chosen.
        assertTrue(AppStart.connect(activity).isFinishing());
        // Six seconds of idle time let the polls go out and their replies be shown.
        AppStart.idle(Duration.ofSeconds(6));
        assertEquals("BMS-16S-100Ah | online | 42.0% | 52.92 V | 85 Ah | Discharging | Perfect | ", AppStart.homeTab(activity));
    }

    @Test
    public void splitRepliesArriveWholeAndABadCrcChangesNothing() {
        NewMainActivity activity = AppStart.connected(bms);
        // the 81-byte cell reply comes in 20-byte notifications; one whole frame is broadcast
        boolean cellFrameSeen = false;
        // Robolectric records every broadcast sent so far. A cell reply starts 01 03 4c, and 0x4c
        // = 76 gives 76 + 5 = 81 bytes, or 162 hex characters, as onChunk cuts it.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String data = sent.getStringExtra("DATA");
            if ("DID_UPDATE_DATA".equals(sent.getStringExtra("TYPE")) && data.startsWith("01034c")) {
                assertEquals(81 * 2, data.length());
                cellFrameSeen = true;
            }
        }
        assertTrue(cellFrameSeen);

        bms.set(0xD034, 10);
        // The reply is built while the register holds 10, then the register goes back to 85, so
        // the screen can only show 10.0% by taking this frame.
        byte[] frame = bms.answer(Utils.hexToBytes("0103d02600195d0b"));
        bms.set(0xD034, 85);
        // Flipping the lowest bit of the last CRC byte makes the frame fail its check, so the
        // shown value stays 85.0%.
        frame[frame.length - 1] ^= 1;
        AppStart.receive(frame);
        TextView soc = activity.findViewById(R.id.quan_elect);
        assertEquals("85.0%", soc.getText().toString());
        // A two-byte piece alone leaves the value unchanged.
        AppStart.receive(new byte[] {1, 3});
        assertEquals("85.0%", soc.getText().toString());
        // Undoing the flip restores the valid frame, which is then accepted.
        frame[frame.length - 1] ^= 1;
        AppStart.receive(frame);
        assertEquals("10.0%", soc.getText().toString());
    }

    @Test
    public void aDroppedLinkShowsOfflineAndClearsTheCells() {
        NewMainActivity activity = AppStart.connected(bms);
        activity.findViewById(R.id.hms_tab_3).performClick();
        // Three seconds let the cell tab fill, after which the first cell shows 3300 mV.
        AppStart.idle(Duration.ofSeconds(3));
        RecyclerView cells = activity.findViewById(R.id.recycler_view);
        TextView firstCell = cells.getChildAt(0).findViewById(R.id.cell_voltage);
        assertEquals("3300 mV", firstCell.getText().toString());

        bms.dropLink();
        // After the drop the status reads offline, the disconnect toast shows and the first cell's
        // voltage reads 0 mV.
        AppStart.idle(Duration.ofMillis(100));
        assertEquals("offline", ((TextView) activity.findViewById(R.id.detail_tips)).getText().toString());
        assertEquals(activity.getString(R.string.devicedisconnect), ShadowToast.getTextOfLatestToast());
        assertEquals("0 mV", ((TextView) cells.getChildAt(0).findViewById(R.id.cell_voltage)).getText().toString());
    }
}
