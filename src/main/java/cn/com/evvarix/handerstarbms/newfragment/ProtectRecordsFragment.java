/*
 * Shows 32 cell voltages, their balance flags and temperatures in a four-column grid through
 * NewCellAdapter. Hex frames arrive on the "com.handerstarBMS.DATA" broadcast and are decoded in
 * updateUI according to the byte at index 2. While the tab is shown, a Handler loop broadcasts one
 * query command per second on "com.handerstarBMS.BLE". Commands are sent only after a
 * CONNECT_STATUS_CHANGED broadcast has set this fragment's own isConnected. The loop also shares
 * the sendCount and receiveCount fields with NewMainActivity.
 */
package cn.com.evvarix.handerstarbms.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.NewCellAdapter;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.Utils;

public class ProtectRecordsFragment extends Fragment {

    private View                view;
    private RecyclerView        recyclerView;
    private Handler             mHandler;
    private NewMainActivity     mActivity;
    private NewCellAdapter      adapter;

    /**
     * One slot per cell, 32 in all. temperatureSensor holds the six sensor readings that fill grid
     * slots 0 to 5.
     */
    private int[]               serialVoltage   = new int[32];
    private int[] serialBalance   = new int[32];
    private float environmentTemperature1 ;    //环境温度
    private float environmentTemperature2 ;
    private float environmentTemperature3  ;
    private float temperatureSensor[]  = new float[6];
    /**
     * Index of the next query command. It cycles from 0 to 5.
     */
    private int queryOrder = 0;
    /**
     * While true, the query loop keeps rescheduling itself but sends nothing.
     */
    private boolean isSyncConfig = false;
    private boolean isNeedForClearProtectRecord = false;
    /**
     * Starts false and changes only on CONNECT_STATUS_CHANGED broadcasts. It gates every query
     * write.
     */
    private boolean isConnected;
    private Runnable queryRunnable;
    private DATAMsgReceiver bleReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_protect_records, container, false);
        initView();


        // This first receiver is swapped for a new one each time the tab is shown. onDestroyView
        // unregisters whichever one is current.
        bleReceiver = new DATAMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        getActivity().registerReceiver(bleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(bleReceiver);
        if (mHandler != null) {
            mHandler.removeCallbacks(queryRunnable);
        }
        super.onDestroyView();
    }

    private void initView() {
        // The cast requires this fragment to be hosted by NewMainActivity, whose counters the
        // query loop writes.
        mActivity = (NewMainActivity)getActivity();
        recyclerView = view.findViewById(R.id.recycler_view);


        view.findViewById(R.id.disconnect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE","DISCONNECT");
                getActivity().sendBroadcast(intent);
            }
        });
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(mActivity, 4);
        mGridLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        adapter = new NewCellAdapter(mActivity);
        recyclerView.setAdapter(adapter);

        // Fills all 32 slots with zeros so the grid has content before the first frame arrives.
        // The same reset runs again on disconnect.
        for (int i = 0;i< 32;i++)
        {
            adapter.setSerialVoltage(i, "0");
            adapter.setBalance(i,0);
            adapter.setSerialTemperature(i, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //更新UI
    private void updateUI(String resultStr) {
        Log.e("HOME", resultStr);
        // The input is a hex string, and each pair of characters becomes one byte.
        byte[] revData = Utils.hexToBytes(resultStr);
        Log.e("Main", "received：Len:" + resultStr.length() + " [" + resultStr + "]");
         int[]  data = new int[revData.length];
        for (int i=0; i<revData.length; i++) {
            // Masks each signed byte into the range 0 to 255, so the arithmetic below never sees
            // negative values.
            data[i] = revData[i] & 0xFF;
        }
        // Frames shorter than 3 bytes are dropped before index 2 is read. Because index 2 selects
        // the layout, at most one of the two blocks below runs per frame.
        if (data.length < 3)
        {
            Log.e("data", "length <3");
            return;
        }

        //get battery info
        boolean isOk = (data.length > 74) & (data[2] == 0x4C);
        if(isOk){
            for (int j = 0; j < 32; j ++){
                // Each cell is a big-endian pair starting at index 3. For example, j=0 with bytes
                // 0x0C and 0xE4 gives 12*256+228 = 3300.
                serialVoltage[j] = (data[j*2+3] & 0xFF) *256 + data[j*2+1+3];
                adapter.setSerialVoltage(j, String.valueOf(serialVoltage[j]));
            }
        }
        //get balance and temperature
        isOk = (data.length > 52) & (data[2] == 0x32);
        if (isOk)
        {
            Log.e("data", "data32");
            // Two 16-bit masks with one bit per cell. Bit i of balance16 is cell i, and bit i of
            // balance32 is cell i+16.
            int balance16 = data[49] * 256 + data[50]; //value of balance CB1-CB16
            int balance32 = data[51] * 256 + data[52]; //value of balance CB17-CB32
            float env_temp1 = data[15] * 256 + data[16];
            float env_temp2 = data[17] * 256 + data[18];
            float env_temp3 = data[19] * 256 + data[20];

            int balance = 0x0001; //0000 0000 0000 0001
            // Tests one bit per pass by shifting the mask left. For example, balance16 = 0x0005
            // marks cells 0 and 2 as balancing.
            for (int i = 0; i < 16; i ++){
                serialBalance[i] = ((balance16 & balance) > 0) ? 1 : 0;
                adapter.setBalance(i,serialBalance[i]);
                balance = balance << 1;
            }
            balance = 0x0001;
            for (int i = 0; i < 16; i ++){
                serialBalance[i + 16] = ((balance32 & balance) > 0) ? 1 : 0;
                adapter.setBalance(i + 16,serialBalance[i + 16]);
                balance = balance << 1;
            }

            //get bms and environment temperature
            environmentTemperature1 = (env_temp1 - 400.0f) / 10.0f;
            environmentTemperature2 = (env_temp2 - 400.0f) / 10.0f;
            environmentTemperature3 = (env_temp3 - 400.0f) / 10.0f;

            for (int i = 0; i < 6; i ++)
            {
                // The six sensor readings sit at indices 3 to 14 of this frame and use the same
                // offset and scale as the environment readings.
                float temp = data[i*2 + 3] * 256 + data[i*2 + 1 + 3];
                temperatureSensor[i] = (temp - 400)/10;
                adapter.setSerialTemperature(i, temperatureSensor[i]);
            }

            // The three environment temperatures fill grid slots 6 to 8, right after the six
            // sensors.
            adapter.setSerialTemperature(6, environmentTemperature1);
            adapter.setSerialTemperature(7, environmentTemperature2);
            adapter.setSerialTemperature(8, environmentTemperature3);


        }
        // Runs for every frame of at least 3 bytes, even when neither layout matched.
        adapter.notifyDataSetChanged();
    }

    private class DATAMsgReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null)
            {
                String valueType = intent.getStringExtra("TYPE");
                if ("DID_UPDATE_DATA".equals(valueType))
                {
                    String value = intent.getStringExtra("DATA");
                    Log.e("data","Read data: " + value);
                    if (value != null)
                    {
                        updateUI(value);
                    }
                }
                if ("CONNECT_STATUS_CHANGED".equals(valueType))
                {
                    String value = intent.getStringExtra("STATUS");

                    // A fresh connection resets the shared counters. Since the loop increments
                    // sendCount before sending, the first tick after connecting brings it to 0.
                    if ("CONNECTED".equals(value))
                    {
                        value = intent.getStringExtra("NAME");
                        isConnected = true;
                        mActivity.sendCount = -1;
                        mActivity.receiveCount =0;
                    }
                    if ("DISCONNECTED".equals(value))
                    {
                        Log.e("ble", "device disconnected");
                         isConnected = false;

                        // Zeroes every slot so the grid stops showing values from the device that
                        // just disconnected.
                        for (int i = 0;i< 32;i++)
                        {
                            adapter.setSerialVoltage(i, "0");
                            adapter.setBalance(i,0);
                            adapter.setSerialTemperature(i, 0);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * The pending loop is removed first on every change, so hiding stops polling and showing never
     * leaves two loops running. On show, the receiver is replaced and a new Handler and Runnable
     * are created. The first query follows one second later.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The query loop runs only while the tab is shown; showing it starts a new one.
        if (mHandler != null) {
            mHandler.removeCallbacks(queryRunnable);
        }

        if (!hidden)
        {
            getActivity().unregisterReceiver(bleReceiver);
            bleReceiver = new DATAMsgReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.handerstarBMS.DATA");
            getActivity().registerReceiver(bleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mHandler = new Handler();
            queryRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isSyncConfig) {
                        String ordercode[] = { "0103d0000026fcd0", //query battery info
                                "0103d02600195d0b",  //query balance and temperature
                                "0103d115000c6d37",  //query protection info
                                "0103d1000015bd39",  //query alarm info
                                "0103231c00048e4b"};   //query model

                        // orders beyond the list fall back to the battery info query
                        String queryCmd = queryOrder < ordercode.length ? ordercode[queryOrder] : ordercode[0];

                        // Counts every tick, whether or not a command is actually sent.
                        mActivity.sendCount++;
                        if (isConnected)
                        {
                            Intent  intent = new Intent("com.handerstarBMS.BLE");
                            intent.putExtra("TYPE","WRITE");
                            intent.putExtra("DATA",queryCmd);
                            if (getActivity() != null)
                                getActivity().sendBroadcast(intent);
                        }


                        // queryOrder takes values 0 to 5, so one full cycle is six ticks. Order 5
                        // falls back to the first command, which is therefore sent twice per
                        // cycle.
                        queryOrder++;
                        if (queryOrder > 5)
                        {
                            queryOrder = 0;
                        }
                    }


                    // Reschedules itself every 1000 ms until onHiddenChanged or onDestroyView
                    // removes it.
                    mHandler.postDelayed(this, 1000);
                }
            };
            mHandler.postDelayed(queryRunnable, 1000);
        }
    }
}
