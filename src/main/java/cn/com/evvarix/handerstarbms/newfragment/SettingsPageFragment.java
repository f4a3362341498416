/*
 * Shows the connected battery's label (series voltage and rated capacity) and a signal-strength
 * icon, and lets the user switch the app language and open WriteConfigActivity through a hidden
 * ten-tap gesture on the logo. Data arrives as broadcasts: DATAMsgReceiver passes hex frames from
 * "com.handerstarBMS.DATA" to updateUI, and GattUpdateReceiver passes RSSI strings to displayRssi.
 * Both receivers are registered in onCreateView, swapped for new instances each time the fragment
 * is shown again, and unregistered in onDestroyView. Decoded values live in fields, so the label
 * can combine numbers taken from different frame types.
 */
package cn.com.evvarix.handerstarbms.newfragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.WriteConfigActivity;

import java.text.DecimalFormat;
import java.util.Locale;

public class SettingsPageFragment extends Fragment {
    View view;
    private DATAMsgReceiver bleReceiver;
    private GattUpdateReceiver mGattUpdateReceiver;

    //可选的语言
    final String[] languages = {"中文", "English"};
    TextView language_text;
    private ImageView signal_img;
    private TextView battery_version;

    /**
     * Each frame type fills only some of these fields, so values persist between broadcasts and
     * the label built in updateUI combines serialCount and factoryCapacity from whichever earlier
     * frames set them; until then they are 0.
     */
    private float totalVoltage;
    private int serialCount;
    private int factoryCapacity;
    private int availableCapacity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings_page, container, false);

        // initView looks up child views through the view field, so it must run after the inflate
        // above.
        initView();

        bleReceiver = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // Not exported, so only broadcasts from this app reach the receiver; it stays registered
        // until onDestroyView or until onHiddenChanged replaces it.
        getActivity().registerReceiver(bleReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);

        mGattUpdateReceiver = new GattUpdateReceiver();
        IntentFilter mGattUpdateFilter = new IntentFilter();
        mGattUpdateFilter.addAction("ACTION_READ_RSSI");
        getActivity().registerReceiver(mGattUpdateReceiver, mGattUpdateFilter,Context.RECEIVER_NOT_EXPORTED);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Both receivers must still be registered here, because unregisterReceiver throws for a
        // receiver that is not registered.
        getActivity().unregisterReceiver(bleReceiver);
        getActivity().unregisterReceiver(mGattUpdateReceiver);
        super.onDestroyView();
    }

    private void initView() {
        language_text = view.findViewById(R.id.language_text);
        battery_version = view.findViewById(R.id.battery_version);
        signal_img = view.findViewById(R.id.signal_img);

        // Only the stored value "en" shows English; any other value, including the empty default
        // before a choice is saved, shows Chinese.
        String language = PrefUtils.getString("language", "", getContext());
        if (language.equals("en")) {
            language_text.setText("English");
        } else {
            language_text.setText("中文");
        }
        language_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setItems(languages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item index maps to the languages array: index 0 stores "cn" and
                        // switches to simplified Chinese, and index 1 stores "en" and switches to
                        // English, so the array order and these branches must change together.
                        PrefUtils.putString("language", which == 0 ? "cn" : "en", getContext());
                        changeAppLanguage(which == 0 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
                    }
                }).show();
            }
        });
        ImageView se_image_btn = view.findViewById(R.id.logo_im_btn);
        se_image_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continuousClick(COUNTS, DURATION);
            }
        });
    }

    /**
     * 记录最近几次点击的时间.
     */
    long[] mHits = new long[COUNTS];

    /**
     * 循环执行,counts次之内if代码块 ，这样就可以控制某段代码在时间内执行的次数.
     *
     * @param counts   次数
     * @param duration 总时长 (毫秒)
     */
    private void continuousClick(int counts, long duration) {
        //每次点击时，数组向前移动一位
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        //为数组最后一位赋值
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // mHits[0] holds the time of the click ten taps back, so the test passes only when ten
        // taps fall within DURATION; for example, ten taps 400 ms apart span 3600 ms, which is
        // under 5000 ms, so the activity opens.
        if (mHits[0] >= (SystemClock.uptimeMillis() - duration)) {
            // Clearing the history means the next opening needs ten fresh taps, not just one more.
            mHits = new long[counts];//重新初始化数组
            startActivity(new Intent(getActivity(),WriteConfigActivity.class));
        }
    }

    /**
     * 动态切换应用的语言
     *
     * @param locale
     */
    public void changeAppLanguage(Locale locale) {
        // The new locale is written into the shared Resources configuration, and the app is then
        // restarted so every screen inflates again with the chosen language.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, dm);
        //刷新MainActivity，展示修改好的国际化语言
        Utils.restartApp(getActivity(), NewMainActivity.class);
    }

    /**
     * 显示蓝牙数据的自定义广播接收器
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                //显示蓝牙数据
                if (type.equals("DID_UPDATE_DATA")){
                    String data  = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + data);
                    updateUI(data);
                }
            }
        }
    }

    /**
     * 更新UI
     */
    private void updateUI(String data) {
        // Masking with 0xFF turns each signed byte into 0 to 255, so 0xFF reads as 255 rather than
        // -1 in the two-byte sums below.
        byte[] datas = Utils.hexToBytes(data);
        int[] data10 = new int[datas.length];
        for (int i = 0; i < datas.length; i++)
            data10[i] = datas[i] & 0xFF;
        // Byte 2 selects the frame type, so any shorter frame is dropped before that index is
        // read.
        if (data10.length < 3) {
            Log.e("data", "length <3");
            return;
        }

        boolean flag = false;
        if (data10[2] == 0x4C)
            flag = data10.length > 78;
        if (flag) {
            // Bytes 77 and 78 form a big-endian value in hundredths of a volt; for example 0x14
            // and 0xB4 give 5300, stored as 53.0.
            totalVoltage = (float) (data10[77] * 256 + data10[78]) / 100;
        }

        flag = false;
        if (data10[2] == 0x32)
            flag = data10.length > 40;
        if (flag) {
            // The length check above guarantees indexes 35 to 40 exist; bytes 35 and 36 are
            // multiplied by 100, while bytes 39 and 40 are kept as raw hundredths of an Ah.
            availableCapacity = (data10[35] * 256 + data10[36]) * 100;
            factoryCapacity = (data10[39] * 256 + data10[40]);
        }

        // A 0x08 frame only updates serialCount; every other frame type, including the 0x4C and
        // 0x32 frames above, redraws the label. For example, bytes 3 and 4 giving 16 make
        // serialCount 48, and with factoryCapacity 10000 the label reads "48V100Ah".
        if (data10[2] == 0x08) {
            serialCount = (data10[3] * 256 + data10[4]) * 3;
            Log.e("data", "read bledata46");
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            // The capacity is in 0.01 Ah, so 12345 is shown as "123.45".
            String data12 = df.format(factoryCapacity / 100f);
            battery_version.setText(serialCount +"V"+ data12 + "Ah");
        }

    }

    /**
     * 接收广播，圖片显示信号强度
     */
    private class GattUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_READ_RSSI".equals(action)) {
                displayRssi(intent.getStringExtra("rssi"));
            }
        }
    }

    private void displayRssi(String rssi) {
        if (rssi != null) {
            // The string is parsed as an integer and mapped to four icons: -61 and above gives
            // xin5, -62 to -70 gives xin4, -71 to -80 gives xin3, and anything lower gives xin2.
            if(Integer.valueOf(rssi) >= -61){
                signal_img.setImageDrawable(getActivity().getDrawable(R.mipmap.xin5));
            }else if(Integer.valueOf(rssi) >=-70 && Integer.valueOf(rssi)<-60)
            {
                signal_img.setImageDrawable(getActivity().getDrawable(R.mipmap.xin4));
            }else if(Integer.valueOf(rssi) >=-80 && Integer.valueOf(rssi)<-70)
            {
                signal_img.setImageDrawable(getActivity().getDrawable(R.mipmap.xin3));
            }
            else
            {
                signal_img.setImageDrawable(getActivity().getDrawable(R.mipmap.xin2));
                }

            Log.e("zsy", "rssi=" + rssi);

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, new receiver instances replace the registered
        // ones.
        if (!hidden) {
            // Unregistering first keeps each action bound to a single receiver, so frames are not
            // handled twice after the fragment is shown again.
            getActivity().unregisterReceiver(bleReceiver);
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            //显示数据
            bleReceiver = new DATAMsgReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.handerstarBMS.DATA");
            getActivity().registerReceiver(bleReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);

            //显示信号强度
            mGattUpdateReceiver = new GattUpdateReceiver();
            IntentFilter mGattUpdateFilter = new IntentFilter();

            mGattUpdateFilter.addAction("ACTION_READ_RSSI");
            getActivity().registerReceiver(mGattUpdateReceiver, mGattUpdateFilter,Context.RECEIVER_NOT_EXPORTED);
        }
    }

    static final int COUNTS = 10;//点击次数
    static final long DURATION = 5 * 1000;//规定有效时间
}
