/*
 * Hosts four tab fragments in one container and switches between them by showing and hiding, so
 * each fragment keeps its view and state while the tab is away. It binds to BleService through a
 * Messenger and receives its replies on IncomingHandler. The connection state from the service is
 * mirrored into isConnected and into the "BluetoothStatus" preference. onCreate runs in a fixed
 * order: views and fragments, then locale and status reset, then the service intent, then the
 * permission request. onStart binds with the intent built in initBle, so initBle must run before
 * the first onStart. A DISCONNECT broadcast on "com.handerstarBMS.BLE" is sent when the Bluetooth
 * icon is tapped and again in onDestroy.
 */
package cn.com.evvarix.handerstarbms.newfragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.com.evvarix.handerstarbms.Bluetooth.BleDevice;
import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.ProtectActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewMainActivity extends AppCompatActivity {

    /**
     * Set true when the service reports the CONNECTED state and false on message 72. It is public,
     * so other classes can read it directly.
     */
    public  boolean isConnected;
    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on.
     */
    private final int ENABLE_BT = 1;
    /**
     * Last state reported by the service through message 4. It stays UNKNOWN until the first such
     * message arrives.
     */
    private BleService.State mState = BleService.State.UNKNOWN;

    /**
     * Null means the activity is not bound, or the link was lost or failed to register. onStart
     * binds only while this is null.
     */
    private Messenger mService = null;

    /**
     * Static, so the static IncomingHandler can replace it without going through the activity.
     * initBle creates an empty list, and message 5 swaps in the list sent by the service.
     */
    private static ArrayList<BleDevice> mAllDevices =null;

    private FragmentManager manager; //define fragment manager

    private NewHomeFragment home;
    private ChartFragment chart;
    private ProtectRecordsFragment record;
    private SettingsPageFragment settings;
    /**
     * Reused on every requestPermission call and cleared at its start, so permissions do not pile
     * up across calls.
     */
    private List<String> mPermissionList = new ArrayList<>();

    /**
     * Built in initBle. onStart passes it to bindService, so it must be set before the first
     * onStart.
     */
    private  Intent  mServiceIntent;

    // Messenger that receives messages from BleService
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));





    /**
     * Underline indicators under the four tabs. Each tab click leaves exactly one of them visible.
     */
    View  view1;
    View  view2;
    View  view3;
    View  view4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);

        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // initView needs the layout set just above. initBle must come before onStart, which binds
        // with mServiceIntent.
        initView();
        initConfig();
        initBle();
        requestPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound once and unbound in onDestroy, so the service keeps the link while the device
        // list or another screen is on top.
        if (mService == null) {
            bindService(mServiceIntent,mConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Creates the empty device list and the explicit intent for BleService. Binding happens later,
     * in onStart.
     */
    private void  initBle(){


        mAllDevices = new ArrayList<BleDevice>();

        mServiceIntent = new Intent(this, BleService.class);

    }

    // Enable Bluetooth.
    private void enableBluetooth() {
        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Shows the system dialog that asks the user to enable Bluetooth. Its result comes back
        // with request code ENABLE_BT.
        startActivityForResult(enableBT,ENABLE_BT);
    }

    private void initConfig()
    {
        // Asks for dark status bar icons and locks the screen to portrait.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // get local language info and set
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // The stored language is empty on first run and is then derived from the system locale.
        // Any language starting with "zh" stores "cn", anything else stores "en". For example, a
        // zh_TW system stores "cn" and ends up with SIMPLIFIED_CHINESE below.
        String language = PrefUtils.getString("language", "", NewMainActivity.this);
        if (language.length() == 0)
        {
            if (config.locale.getLanguage().startsWith("zh"))
            {
                PrefUtils.putString("language", "cn", NewMainActivity.this);
            }
            else
            {
                PrefUtils.putString("language", "en", NewMainActivity.this);
            }
            // Re-reads the preference so the branch below uses the value just stored.
            language = PrefUtils.getString("language", "", NewMainActivity.this);
        }

        // Any stored value other than "cn" falls through to English.
        if (language.equals("cn"))
        {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        else
        {
            config.locale = Locale.ENGLISH;
        }

        // The status starts as "disconnected" on each creation. It becomes "connected" only in
        // stateChanged on CONNECTED, and returns to "disconnected" on message 72.
        PrefUtils.putString("BluetoothStatus", "disconnected", this);
        // Applies the chosen locale to this activity's resources, which affects strings loaded
        // afterwards, such as the disconnect toast text.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Stores the state sent by the service and reacts to two cases. BLUETOOTH_OFF opens the
     * enable-Bluetooth prompt, and CONNECTED sets isConnected and the preference. Every other
     * state is only logged. Disconnection is not handled here but by message 72 in
     * IncomingHandler.
     */
    private void stateChanged(BleService.State state) {

        mState = state;

        switch (mState) {


            case SCANNING:
                Log.e("bluetooth","MainActivity--------SCANNING");
                System.out.print("MainActivity--------SCANNING");
                break;
            case BLUETOOTH_OFF:
                Log.e("bluetooth","MainActivity--------BLUETOOTH_OFF");
                System.out.print("MainActivity--------BLUETOOTH_OFF");
                enableBluetooth();
                break;
            case IDLE:
                Log.e("bluetooth","MainActivity--------IDLE");
                System.out.print("MainActivity--------IDLE");
                break;
            case CONNECTED:
                Log.e("bluetooth","MainActivity--------CONNECTED");
                System.out.print("MainActivity--------IDLE");
                isConnected = true;
                PrefUtils.putString("BluetoothStatus", "connected", this);
                break;

            default:
                break;
        }
    }
    
    
    /**
     * Collects every permission not yet granted and asks for all of them in one request. On API 31
     * and above it checks BLUETOOTH_CONNECT, BLUETOOTH_SCAN and external storage. Below that it
     * checks BLUETOOTH_ADMIN, BLUETOOTH, both location permissions and external storage.
     */
    private void requestPermission() {

        mPermissionList.clear();
        if (Build.VERSION.SDK_INT >= 31) { // Android 12
            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                Log.e("zsy", "4");
            }
            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                Log.e("zsy", "5");
            }

            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.e("zsy", "8");
            }
        } else {

            Log.e("zsy", "0101010101010101001010");
            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                Log.e("zsy", "2");
            }
            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH);
                Log.e("zsy", "3");
            }

            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                Log.e("zsy", "6");
            }
            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                Log.e("zsy", "7");
            }
            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.e("zsy", "8");
            }
        }

        // When everything is already granted the list is empty and no dialog is shown.
        if (mPermissionList.size() > 0) {
            String[] permissions = new String[mPermissionList.size()];
            mPermissionList.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    private void initView() {

        LinearLayout tab1 = findViewById(R.id.hms_tab_1);
        LinearLayout tab2 = findViewById(R.id.hms_tab_2);
        LinearLayout tab3 = findViewById(R.id.hms_tab_3);
        LinearLayout tab4 = findViewById(R.id.hms_tab_4);

        view1 = findViewById(R.id.hms_tab_view_1);
        view2 = findViewById(R.id.hms_tab_view_2);
        view3 = findViewById(R.id.hms_tab_view_3);
        view4 = findViewById(R.id.hms_tab_view_4);

        manager = getSupportFragmentManager(); //Instantiate the fragment manager
        FragmentTransaction
                transaction = manager.beginTransaction();//Instantiate a FragmentTransaction object
        // After the activity is recreated, the manager already holds fragments restored from saved
        // state. Without removing them, old and new copies would both sit in R.id.pager.
        for (Fragment restored : manager.getFragments()) {
            transaction.remove(restored);//Fragments restored from a saved state give way to the new ones
        }
        home = new NewHomeFragment();//Create fragment objects
        chart = new ChartFragment();
        record = new ProtectRecordsFragment();
        settings = new SettingsPageFragment();
        transaction.add(R.id.pager, home);//Add the fragments to the pager container
        transaction.add(R.id.pager, chart);
        transaction.add(R.id.pager, record);
        transaction.add(R.id.pager, settings);
        // Each fragment is added only once here. The tab listeners below only show and hide them,
        // and ProtectRecordsFragment starts and stops its query loop from onHiddenChanged in
        // response.
        transaction.show(home).hide(chart).hide(record).hide(settings);//Show the home page, hide the other three
        transaction.commit();// submit

        // Every tab listener follows the same pattern: show one indicator and one fragment, and
        // hide the other three of each.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.INVISIBLE);

                FragmentTransaction
                        transaction = manager.beginTransaction();//Instantiate a FragmentTransaction object
                transaction.show(home)
                        .hide(chart)
                        .hide(record)
                        .hide(settings);
                transaction.commit();
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.VISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.INVISIBLE);
                FragmentTransaction
                        transaction = manager.beginTransaction();//Instantiate a FragmentTransaction object
                transaction.show(chart)
                        .hide(home)
                        .hide(record)
                        .hide(settings);
                transaction.commit();
            }
        });
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.VISIBLE);
                view4.setVisibility(View.INVISIBLE);
                FragmentTransaction
                        transaction = manager.beginTransaction();//Instantiate a FragmentTransaction object
                transaction.show(record).hide(chart).hide(home).hide(settings);
                transaction.commit();


            }
        });
        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.VISIBLE);

                FragmentTransaction
                        transaction = manager.beginTransaction();//Instantiate a FragmentTransaction object
                transaction.show(settings).hide(chart).hide(record).hide(home);
                transaction.commit();
            }
        });

        // Asks for the current link to be dropped, then opens the device list. The service binding
        // stays in place, because it is released only in onDestroy.
        findViewById(R.id.ble_icon_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE","DISCONNECT");
                NewMainActivity.this.sendBroadcast(intent);

                Intent intent2 = new Intent(NewMainActivity.this, DeviceListActivity.class);
                NewMainActivity.this.startActivity(intent2);
            }
        });

        // Opens ProtectActivity on top of this one.
        findViewById(R.id.protection_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(NewMainActivity.this, ProtectActivity.class);
               NewMainActivity.this.startActivity(intent);
            }
        });
    }


    /**
     * Counters written by ProtectRecordsFragment. Its query loop increments sendCount once per
     * tick, and a CONNECTED broadcast resets sendCount to -1 and receiveCount to 0.
     */
    public  int sendCount;
    public  int receiveCount;
    /**
     * Sends the same DISCONNECT broadcast as the Bluetooth icon before releasing the binding made
     * in onStart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE","DISCONNECT");
        this.sendBroadcast(intent);
        unbindService(mConnection);
    }

    // Code to manage Service lifecycle.
    private ServiceConnection mConnection = new ServiceConnection() {

        // Wraps the binder in a Messenger and sends message 1 with replyTo set to mMessenger, so
        // the service knows where to send its replies to IncomingHandler. If sending fails,
        // mService is cleared so the next onStart binds again.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // register this activity's messenger as a client of the service
                Message msg = Message.obtain(null, 1);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    mService = null;
                }
            } catch (Exception e) {
                // Here, the Service has probably crashed so clear our reference to it
                mService = null;
            }
        }

        // Clearing mService lets onStart bind again when the activity next starts.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    /**
     * Holds the activity only weakly, so messages still queued do not keep a destroyed activity
     * alive. A message that arrives after the activity is gone is ignored apart from the super
     * call.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<NewMainActivity> mActivity;

        public IncomingHandler(NewMainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewMainActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 4: // state changed
                        // arg1 must be a valid ordinal of BleService.State, because it is used
                        // directly as an index into values().
                        activity.stateChanged(BleService.State.values()[msg.arg1]);
                        break;

                    case 78: // connecting started
                        Toast.makeText(activity,"开始连接", Toast.LENGTH_LONG).show();
                        break;

                    case 84: // connect failed
                        Toast.makeText(activity,"连接设备失败", Toast.LENGTH_LONG).show();
                        break;
                    case 5: // update device List
                    {
                        Log.e("bluetooth", "更新设备列表界面");
                        Bundle bundle = msg.getData();
                        // The list is replaced only when the bundle carries the key. The old list
                        // is cleared first, and then the field points to the deserialized list
                        // from the service.
                        if (bundle != null && bundle.containsKey("KEY_LIST_ALLDEVICES")) {

                            if (null != mAllDevices)
                            {
                                mAllDevices.clear();
                            }
                            mAllDevices = (ArrayList<BleDevice>) bundle.getSerializable("KEY_LIST_ALLDEVICES");

                        }
                    }
                    break;

                    case 72: // device disconnect
                        Toast.makeText(activity, activity.getString(R.string.devicedisconnect), Toast.LENGTH_LONG).show();
                        // Counterpart of the CONNECTED case in stateChanged: it resets both the
                        // flag and the stored status.
                        activity.isConnected = false;
                        PrefUtils.putString("BluetoothStatus", "disconnected", activity);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
