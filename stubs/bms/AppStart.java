package bms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.newfragment.NewMainActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * THE START: does the host's part in Robolectric and no more. It installs the BMS stand-in,
 * grants the permissions, creates BleService for the app's bind, launches NewMainActivity, opens
 * the device list from the Bluetooth icon, taps the stand-in's row, lets the app poll a few
 * seconds and prints what the home tab shows. Registers can be set with
 * -Dbms.set=D034=42,D033=0 (hex register = decimal value).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        BmsStandIn bms = new BmsStandIn();
        for (String pair : System.getProperty("bms.set", "").split(",")) {
            if (pair.contains("=")) {
                String[] kv = pair.split("=");
                bms.set(Integer.parseInt(kv[0].trim(), 16), Integer.parseInt(kv[1].trim()));
            }
        }
        NewMainActivity activity = connected(bms);
        System.out.println("\nhome tab: " + homeTab(activity));
    }

    /** Installs the stand-in and launches NewMainActivity as the host would. */
    public static ActivityController<NewMainActivity> launch(BmsStandIn bms) {
        Application app = RuntimeEnvironment.getApplication();
        if (bms != null) {
            bms.install(); // without it the adapter stays off
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent bind = new Intent(app, BleService.class);
        BleService service = Robolectric.buildService(BleService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(bind));
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        idle(Duration.ZERO);
        return controller;
    }

    /** Taps the Bluetooth icon, then the stand-in's row in the device list that opens. */
    public static DeviceListActivity connect(NewMainActivity activity) {
        activity.findViewById(R.id.ble_icon_img).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, opened).setup().get();
        idle(Duration.ZERO);
        RecyclerView rows = list.findViewById(R.id.recycleDevicelist);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        idle(Duration.ofMillis(100));
        return list;
    }

    /** Launches the app, connects the stand-in and lets the app poll for six seconds. */
    public static NewMainActivity connected(BmsStandIn bms) {
        NewMainActivity activity = launch(bms).get();
        connect(activity);
        idle(Duration.ofSeconds(6));
        return activity;
    }

    /** Broadcasts frame to the screens as BleService does with a whole reply. */
    public static void receive(byte[] frame) {
        String hex = "";
        for (byte b : frame) {
            hex += String.format("%02x", b);
        }
        Intent intent = new Intent("com.handerstarBMS.DATA");
        intent.putExtra("TYPE", "DID_UPDATE_DATA");
        intent.putExtra("DATA", hex);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(Duration.ZERO);
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static String homeTab(NewMainActivity activity) {
        int[] ids = {R.id.detail_title, R.id.detail_tips, R.id.quan_elect, R.id.voltage_text,
                R.id.capacity_text, R.id.status_text, R.id.battery_status_text};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            View view = activity.findViewById(id);
            shown.append(((TextView) view).getText()).append(" | ");
        }
        return shown.toString();
    }
}
