/*
 * Lists nearby Bluetooth devices and connects to the one the user picks, talking to the Bluetooth
 * side only through broadcasts. On creation it sends a "STARTSCAN" request on
 * "com.handerstarBMS.BLE", then DATAMsgReceiver takes "DEVICE_LIST" replies from
 * "com.handerstarBMS.DATA" and refreshes the adapter and the mAll list. A tapped row sends a
 * "CONNECT" request carrying the chosen device's MAC address and shows a progress circle for ten
 * seconds. The activity closes itself once a "CONNECT_STATUS_CHANGED" broadcast reports
 * "CONNECTED".
 */
package cn.com.evvarix.handerstarbms.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.deviceAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleDevice;
import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {
    /**
     * Names shown by the adapter; it is replaced as a whole by each "DEVICE_LIST" broadcast.
     */
    private List<String> deviceList;
    private Button exitButton;
    private RecyclerView recyclerView;
    private deviceAdapter mDeviceAdapter;
    private DATAMsgReceiver bleReceiver;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private ProgressBar mProgressbar;
    private TextView titleTextview;
    //全部的deviceList
    private ArrayList<BleDevice> mAll = new ArrayList<BleDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //去掉标题栏。定义window的fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_list);

        //设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //开始扫描
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "STARTSCAN");
        // The scan runs elsewhere; found devices come back as "DEVICE_LIST" broadcasts handled by
        // DATAMsgReceiver.
        sendBroadcast(intent);

        mProgressbar = findViewById(R.id.progressbar);
        exitButton = findViewById(R.id.buttonExit);
        titleTextview = findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.bluetoothdevice));

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceListActivity.this.finish();
            }
        });

        recyclerView = findViewById(R.id.recycleDevicelist);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //设置适配器
        mDeviceAdapter = new deviceAdapter(deviceList, DeviceListActivity.this);
        recyclerView.setAdapter(mDeviceAdapter);

        //设置单击事件监听
        mDeviceAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // The tapped position is used as an index into mAll, so the adapter's rows must
                // keep the same order as that list for the right MAC address to be sent.
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "CONNECT");

                //点击items，向蓝牙功能页面发送广播，传值macAddress--跳转连接
                intent.putExtra("macAddress", mAll.get(position).getDeviceAddress());
                sendBroadcast(intent);

                //显示进度圈
                mProgressbar.setVisibility(View.VISIBLE);
                // After 10000 ms the progress circle is hidden whether or not a connection
                // succeeded; a successful connection closes the activity through the receiver
                // instead.
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 更新UI
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //10s后结束进度圈
                                        mProgressbar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }
                }, 10000);

            }
        });

        //显示蓝牙数据
        bleReceiver = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // Registered only for this activity's lifetime and removed in onDestroy; not exported, so
        // only this app's broadcasts arrive.
        registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // The coarse location permission is requested only when it is not already granted.
        checkBluetoothPermission();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bleReceiver);
        super.onDestroy();
    }

    private void checkBluetoothPermission() {
        // 检查位置权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // 请求位置权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * 显示蓝牙数据的自定义广播接收器
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Bundle bundle = intent.getExtras();
                // A device list broadcast carries both the display names and the serialized
                // BleDevice list; mAll is replaced so row positions keep matching the names passed
                // to the adapter.
                if (type.equals("DEVICE_LIST")) {
                    deviceList = intent.getStringArrayListExtra("DEVICE_LIST");
                    //获取全部list,转换成arraylist<BleDevice>
                    mAll = (ArrayList<BleDevice>) bundle.getSerializable("KEY_LIST_ALLDEVICES");

                    mDeviceAdapter.addDevices(deviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                }
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    // Only the "CONNECTED" status closes the list; any other status leaves it open
                    // so the user can pick again.
                    if (status.equals("CONNECTED")) {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button closes the list; the event is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
