/*
 * Tests how the home screen answers requests on com.handstart.home: the data lists it returns,
 * pausing and resuming its polls, and the clear command and log it writes. It also checks language
 * choice and restart, the first-start language and the prompt to enable Bluetooth. ask and writes
 * read Robolectric's record of sent broadcasts, and ask clears that record before each request so
 * only what follows it is read.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import bms.AppStart;
import bms.BmsStandIn;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeRequestsTest {

    private final BmsStandIn bms = new BmsStandIn();

    private static List<Intent> sent() {
        // Robolectric keeps every broadcast the app sends in this list until it is cleared.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** Sends a home request and returns the data list of its (last) reply. */
    private static List<String> ask(String type, String replyType) {
        // Cleared first, so only broadcasts after this request are searched.
        sent().clear();
        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", type);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppStart.idle(Duration.ZERO);
        List<String> data = null;
        // When several replies match, the last wins. A replyType of "" matches none, so callers
        // passing it only send the request and get null.
        for (Intent reply : sent()) {
            if (replyType.equals(reply.getStringExtra("TYPE"))) {
                data = (List<String>) reply.getBundleExtra("bundle").getSerializable("data");
            }
        }
        return data;
    }

    private static long writes(String data) {
        // With data null every WRITE command counts; otherwise only those with exactly that hex.
        return sent().stream().filter(i -> "WRITE".equals(i.getStringExtra("TYPE"))
                && (data == null || data.equals(i.getStringExtra("DATA")))).count();
    }

    @Test
    public void socAlarmAndProtectionRequestsGetTheReceivedValues() {
        NewMainActivity activity = AppStart.connected(bms);
        // The values are the ones the home tab last received, as strings in this order.
        assertEquals(Arrays.asList("85.0", "98.0", "8500.0", "0", "0", "120.0"), ask("SOC", "SOC_DATA"));
        // Twelve entries, one per record that ProtectActivity lists.
        assertEquals(Arrays.asList("1", "4", "0", "2", "0", "0", "0", "0", "2", "3", "1", "0"), ask("PROTECTION", "GET_PROTECTION"));
        List<String> mosLabels = ask("ALARM", "GET_ARARM");
        assertEquals(16, mosLabels.size());
        assertEquals(activity.getString(R.string.charge_MOS), mosLabels.get(5));

        bms.set(0xD115, 0x00F1); // MOS off, the four relays on
        // Six seconds let the next poll bring the new value before asking again. The list then has
        // one more label, and index 5 becomes the main relay label.
        AppStart.idle(Duration.ofSeconds(6));
        List<String> relayLabels = ask("ALARM", "GET_ARARM");
        assertEquals(17, relayLabels.size());
        assertEquals(activity.getString(R.string.main_Relay), relayLabels.get(5));
    }

    @Test
    public void syncConfigPausesPollsAndClearProtectionWritesTheClearCommand() {
        AppStart.connected(bms);
        // Passing "" as the reply type only sends the request.
        ask("SYNC_CONFIG_START", "");
        AppStart.idle(Duration.ofSeconds(3));
        // No WRITE in three seconds shows the polls are paused.
        assertEquals(0, writes(null));
        ask("SYNC_CONFIG_END", "");
        AppStart.idle(Duration.ofSeconds(2));
        // After SYNC_CONFIG_END the polls write again within two seconds.
        assertTrue(writes(null) > 0);

        ask("CLEARPROTECTION", "");
        AppStart.idle(Duration.ofSeconds(2));
        // Exactly one WRITE of this 16-character frame, the same 8-byte 0106 shape that
        // WriteConfigActivity builds, and the register read back afterwards is 0.
        assertEquals(1, writes("0106100100011d0a"));
        assertEquals(0, bms.get(0xD103));
    }

    @Test
    public void logRequestWritesALogLine() {
        AppStart.connected(bms);
        ask("LOG", "");
        // The log goes to tag home, starts with writelog and includes the first cell's voltage.
        assertTrue(ShadowLog.getLogsForTag("home").stream().anyMatch(l -> l.msg.startsWith("writelog") && l.msg.contains("cell 1: 3300mV")));
    }

    @Test
    public void choosingALanguageSavesItAndRestartsInIt() {
        String[] expected = {"离线", "offline"};
        NewMainActivity activity = AppStart.launch(bms).get();
        // Choice 0 stores cn and choice 1 stores en; each round starts from the activity that the
        // previous choice launched.
        for (int choice = 0; choice < 2; choice++) {
            activity.findViewById(R.id.hms_tab_4).performClick();
            AppStart.idle(Duration.ZERO);
            activity.findViewById(R.id.language_text).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            assertEquals(choice == 0 ? "cn" : "en", PrefUtils.getString("language", "", activity));
            Intent restart = shadowOf(activity).getNextStartedActivity();
            // The captured restart intent builds a fresh activity, which must show the offline
            // text in the chosen language.
            activity = Robolectric.buildActivity(NewMainActivity.class, restart).setup().get();
            AppStart.idle(Duration.ZERO);
            assertEquals(expected[choice], ((TextView) activity.findViewById(R.id.detail_tips)).getText().toString());
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void firstStartUsesTheSystemLanguage() {
        NewMainActivity activity = AppStart.launch(bms).get();
        // With a zh system locale and no saved choice, the first start stores cn.
        assertEquals("cn", PrefUtils.getString("language", "", activity));
        assertEquals("离线", ((TextView) activity.findViewById(R.id.detail_tips)).getText().toString());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        NewMainActivity activity = AppStart.launch(null).get();
        // The enable request must be started for a result, not with a plain startActivity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
