/*
 * Shows live battery state from a battery management system on the home screen and serves decoded
 * values to other screens. Once the view exists, a one-second loop broadcasts a rotating set of
 * hex query orders for the connection layer to write. DATAMsgReceiver passes each reply to
 * updateUI, which checks its CRC, decodes it by the frame type at index 2 into fields, and calls
 * refreshNewUI to set the text and progress ring. NewHomeMsgReceiver lets other components ask for
 * the decoded values, a log line, a clear-protection write, or a pause in polling during a
 * configuration sync. The receivers and the handler all run on the main thread and share the
 * fields, so each frame overwrites only the values it carries, and derived states mix values from
 * different frame types.
 */
package cn.com.evvarix.handerstarbms.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.view.RoundProgressBar;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NewHomeFragment extends Fragment {

    View view;
    /**
     * Filled only from the frame typed 0x4C: 32 cells, each a two-byte big-endian value, kept in
     * frame order.
     */
    private int[] serialVoltage = new int[32];            //32串电池电压
    private int[] serialBalance = new int[32];            //32串电池均衡
    private float totalVoltage, current, batteryLowTemperature, batteryHighTemperature, environmentTemperature1, environmentTemperature2, environmentTemperature3;
    private float mosHighTemperature, mosLowTemperature;
    private float[] temperatureSensor = new float[6];
    private float soc, soh, availableCapacity, batteryLoopCount;
    private int factoryCapacity, fullCapacity;
    float currentChg;
    float currentDsg;
    private int chgRelay, dsgRelay, mainRelay, preRelay, Vcell_0v, Vcell_UV, Vbat_0V, Vbat_UV, CHG_0C, DSG_0C, Cellchg_0T, Celldsg_0T;
    private int Cellchg_UT, Celldsg_UT, Vdelta_0p, res, SOC_low_p, Tmos_OTP, thirdSafetyStatusSecondByte, thirdSafetyStatus;
    /**
     * 0 means the pack switches through MOS devices, 1 means through relays; it decides which
     * label list setTopSectionDisplayItems builds.
     */
    private int isRelayMode = 0;
    /**
     * Twelve protection values as strings, rebuilt from each frame typed 0x2A and sent as they are
     * by sendProtectionData.
     */
    private List<String> protectionArray = new ArrayList<String>();
    /**
     * Label list for the top section, rebuilt whenever the relay mode is set; sendAlarmData sends
     * this list as it stands.
     */
    private List<String> collectionList;
    private boolean isNeedForClearProtectRecord = false;//该标志表示 是否需要清除掉电保护记录
    /**
     * While true, the poll loop keeps rescheduling itself but sends no query and does not advance
     * queryOrder.
     */
    private boolean isSyncConfig = false;


    private RoundProgressBar round_progress_bar;
    private TextView detail_title;

    private TextView detail_tips;
    private TextView soc_text;
    private TextView status_text;
    private TextView capacity_text;
    private TextView battery_status_text;
    private TextView voltage_text;

    private int AFE1, AFE2, CAN, EEPcommunicate, SPI, Upper, Client1, LCD, Wifi, BLE, APP, preMOS, chgMOS, dsgMOS, EEPstorage, HSE, LSE, FLASH;
    private int BALANCE, ADC, HEAT, COOL;

    private int VcellMax, Vcellmin, VcellMaxPosition, VcellminPosition, voltageDifference;


    /**
     * Created in initdata on the thread that runs onCreateView, so the poll runnable runs on the
     * main thread together with both receivers.
     */
    private Handler mHandler;
    /**
     * Seeded from the activity in initView, then kept in step by the connection broadcasts; polls
     * are only sent while it is true.
     */
    private boolean isConnected;
    private boolean viewIsVisible;

    private DATAMsgReceiver bleReceiver;

    private NewMainActivity mActivity;

    private String logInterval, logStatus = "NO", soundStatus = "NO";

    private Runnable pollRunnable;

    /**
     * Index of the next query in the poll cycle; it runs 0 to 5 and then wraps to 0.
     */
    private int queryOrder = 0;

    /**
     * Per-frame values from the frame typed 0x2A; refreshNewUI reads a nonzero cbc_DSG with every
     * switch off as a short circuit.
     */
    private int cbc_CHG, cbc_DSG;

    private int startUp, res5, res6;

    private int curLogCount = 0; //当前的log计数


    private NewHomeMsgReceiver newHomeMsgReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view has to be inflated before initView looks up its children, and initView has to
        // run before initdata so that mActivity is set when the poll loop first fires.
        view = inflater.inflate(R.layout.fragment_new_home, container, false);
        initView();
        initdata();
        setTopSectionDisplayItems();
        return view;
    }

    /**
     * Registers the data receiver, starts the poll loop and registers the command receiver;
     * onDestroyView undoes all three, so they must stay paired.
     */
    private void initdata() {
        bleReceiver = new DATAMsgReceiver();
        IntentFilter intentFilterBLE = new IntentFilter();
        intentFilterBLE.addAction("com.handerstarBMS.DATA");
        getActivity().registerReceiver(bleReceiver, intentFilterBLE, Context.RECEIVER_NOT_EXPORTED);

        mHandler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // A configuration sync skips the whole send step, including any pending
                // clear-protection write, which waits until isSyncConfig is false again.
                if (!isSyncConfig) {
                    String hexOrder = "0103d0000026fcd0";//主页数据格式
                    // When queryOrder is 5, no case matches and the order set before the switch is
                    // sent, so one full cycle sends six orders.
                    switch (queryOrder) {
                        case 0:
                            hexOrder = "0103d0000026fcd0";//主页数据格式
                            break;
                        case 1:
                            hexOrder = "0103d02600195d0b";//主页额外数据
                            break;
                        case 2:
                            hexOrder = "0103d115000c6d37";
                            break;
                        case 3:
                            hexOrder = "0103d1000015bd39";
                            break;
                        case 4:
                            hexOrder = "0103231c00048e4b";
                            break;
                    }
                    // Counted even when nothing is sent; the CONNECTED broadcast resets it to -1,
                    // and updateUI only writes the "online" tip when it is not -1.
                    mActivity.sendCount++;
                    if (isConnected) {
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", hexOrder);
                        if (getActivity() != null)
                            getActivity().sendBroadcast(intent);
                    }


                    // The flag is cleared before the write is scheduled, so one CLEARPROTECTION
                    // request gives a single write even if polling goes on.
                    if (isNeedForClearProtectRecord) {
                        isNeedForClearProtectRecord = false;
                        // The clear write is broadcast half a second after this tick's query
                        // rather than with it; it is sent whether or not isConnected is true, but
                        // only if the fragment still has an activity.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                Intent intent = new Intent("com.handerstarBMS.BLE");
                                intent.putExtra("TYPE", "WRITE");
                                intent.putExtra("DATA", "0106100100011d0a");   //清除掉电保护记录
                                if (getActivity() != null)
                                    getActivity().sendBroadcast(intent);
                            }
                        }, 500);
                    }

                    // Example: after order 4, queryOrder becomes 5; after the next tick it reaches
                    // 6 and is reset to 0.
                    queryOrder++;
                    if (queryOrder > 5) queryOrder = 0;
                }
                // Rescheduled on every run, paused or not, so the loop only ends when
                // onDestroyView removes the callback.
                mHandler.postDelayed(this, 1000);
            }
        };

        // The first poll goes out one second after the view is created, not at once.
        mHandler.postDelayed(pollRunnable, 1000);


        newHomeMsgReceiver = new NewHomeMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handstart.home");
        getActivity().registerReceiver(newHomeMsgReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onResume() {
        viewIsVisible = true;
        // Reloaded on every resume, so changes made on other screens take effect when this
        // fragment comes back.
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        logInterval = PrefUtils.getString("TimeInterval", "1", getActivity());
        // The value kept is the integer preference, defaulting to 5, rendered as a string.
        logInterval = String.valueOf(PrefUtils.getInt("TimeInterval", 5, getActivity()));

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // initdata ran once in onCreateView; its receivers and poll loop end with the view.
        getActivity().unregisterReceiver(bleReceiver);
        getActivity().unregisterReceiver(newHomeMsgReceiver);
        mHandler.removeCallbacks(pollRunnable);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // RESET_DATA is broadcast each time the fragment stops, even though the poll loop keeps
        // running until the view is destroyed.
        viewIsVisible = false;
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "RESET_DATA");
        getActivity().sendBroadcast(intent);
        Log.e("home", "stop");
        super.onStop();
    }

    private void initView() {
        status_text = view.findViewById(R.id.status_text);
        battery_status_text = view.findViewById(R.id.battery_status_text);
        voltage_text = view.findViewById(R.id.voltage_text);
        capacity_text = view.findViewById(R.id.capacity_text);
        round_progress_bar = view.findViewById(R.id.round_progress_bar);
        soc_text = view.findViewById(R.id.quan_elect);
        detail_tips = view.findViewById(R.id.detail_tips);
        detail_title = view.findViewById(R.id.detail_title);
        // Casting here ties this fragment to NewMainActivity; the poll loop and receivers read its
        // connection state and send counters.
        mActivity = (NewMainActivity) this.getActivity();
        isConnected = mActivity.isConnected;
        if (isConnected) {
            detail_tips.setText(getString(R.string.online));
            detail_tips.setVisibility(View.GONE);
        } else {
            detail_tips.setVisibility(View.VISIBLE);
            detail_tips.setText(getString(R.string.offline));
        }


    }


    /**
     * Checks a received hex reply and copies its fields into this fragment's state, then always
     * refreshes the display once the CRC has passed.
     */
    private void updateUI(String curRxMsg) {

        byte[] byteArray = Utils.hexToBytes(curRxMsg);

        final int len = byteArray.length;
        int[] data = new int[len];


        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xff turns signed bytes into 0 to 255, so every later read of data can
            // use plain arithmetic.
            data[i] = byteArray[i] & 0xff;
        }

        // At least three bytes are needed because the frame type is read from index 2.
        if (len < 3) {
            Log.e("data", "length <3");
            return;
        }

        if (isConnected && mActivity.sendCount != -1) {
            detail_tips.setText("online");
        }


        // A reflected CRC-16: start at 0xFFFF and, for each bit, shift right and XOR 0xA001
        // whenever the dropped bit was 1, over every byte but the last two.
        int CRCResult = 0xFFFF; int polynomial = 0xA001; // 多项式值

        // 计算校验码，len - 2是因为校验码本身不参与校验
        for (int i = 0; i < len - 2; i++) {
            CRCResult ^= (data[i] & 0xFF); // 将数据字节与校验码异或

            for (int j = 0; j < 8; j++) {
                // 检查最低位是否为1
                if ((CRCResult & 0x0001) == 1) {
                    // 如果是，则右移一位并异或多项式
                    CRCResult = (CRCResult >> 1) ^ polynomial;
                } else {
                    // 如果不是，只右移一位
                    CRCResult >>= 1;
                }
            }
        }

        // Splits the 16-bit result into bytes; for example 0x1DFC gives CRCLeft 0x1D and CRCRight
        // 0xFC.
        int CRCLeft = CRCResult / 256;
        int CRCRight = CRCResult - CRCLeft * 256;

        // The frame carries the CRC low byte first, so the last byte must match the high half and
        // the byte before it the low half.
        int calcCRCLeft = data[len - 1] & 0xff;
        int calcCRCRight = data[len - 2] & 0xff;


        // A bad CRC drops the whole frame, so no field changes and the display is not refreshed.
        if ((CRCLeft != calcCRCLeft) | (CRCRight != calcCRCRight)) {
            Log.e("Main", "received crc error：Len:" + curRxMsg.length() + " [" + curRxMsg + "]");
            return;
        }

        // Non-short-circuit & and | are used in these tests, but data[2] is always in range
        // because shorter frames were already rejected.
        if ((len > 74) & (data[2] == 0x4C)) {

            voltageDifference = data[75] * 256 + data[76];//压差
            // Big-endian raw value times 10 then divided by 1000; for example bytes 0x14, 0xB4
            // give 5300, which becomes 53.0 V.
            totalVoltage = (data[77] * 256 + data[78]) * 10 / 1000f;//总电压

            VcellMax = (data[67]) * 256 + (data[68]);//最高电压
            Vcellmin= (data[69]) * 256 + (data[70]);//最低电压
            VcellMaxPosition = (data[71]) * 256 + (data[72]);//最高电压串数
            VcellminPosition = (data[73]) * 256 + (data[74]);//最低电压串数

            int voltageMsgIdx = 3;
            // Cells occupy indices 3 to 66, two bytes each, before the max/min block that starts
            // at index 67.
            for (int i = 0; i < 32; i++) {
                int voltage = (data[voltageMsgIdx] & 0xff) * 256 + (data[voltageMsgIdx + 1]);
                voltageMsgIdx += 2;
                serialVoltage[i] = voltage;
            }
        }

        if ((len > 30) & (data[2] == 0x32)) {

            float batteryHTempRaw = (data[23] * 256 + data[24]);
            // Raw value minus 400, then divided by 10; a raw 650 gives 25.0 degrees and a raw 300
            // gives -10.0.
            batteryHighTemperature = (batteryHTempRaw - 400) / 10;//最高温度
            currentChg = (data[27] * 256 + data[28]) / 10f;


            currentDsg = (data[29] * 256 + data[30]) / 10f;
            // The charge current wins whenever it is positive; otherwise the discharge current is
            // shown, even when that is zero.
            current = currentChg > 0 ? currentChg : currentDsg;//电流


            batteryLoopCount = data[41] * 256 + data[42];//循环次数
            // These two run before thirdSafetyStatusSecondByte is updated below, so they use the
            // previous frame's byte; the assignments further down overwrite them with the current
            // one.
            CHG_0C = (thirdSafetyStatusSecondByte & 0x10) > 0 ? 1 : 0;//充电过流
            DSG_0C = (thirdSafetyStatusSecondByte & 0x20) > 0 ? 1 : 0;//放电过流


            // Index 48 holds the eight voltage, current and temperature flags decoded below; index
            // 47 holds the second flag byte.
            thirdSafetyStatusSecondByte = (data[48] & 0xff);//保护状态字
            thirdSafetyStatus = (data[47] & 0xff);
            soc = data[31] * 256 + data[32];//SOC
            soh = data[33] * 256 + data[34];//SOH
            availableCapacity = data[35] * 256 + data[36];//剩余容量
            Vcell_0v = (thirdSafetyStatusSecondByte & 0x01) > 0 ? 1 : 0;//单串过压
            Vcell_UV = (thirdSafetyStatusSecondByte & 0x02) > 0 ? 1 : 0;//单串欠压
            Vbat_0V = (thirdSafetyStatusSecondByte & 0x04) > 0 ? 1 : 0;//总压过压
            Vbat_UV = (thirdSafetyStatusSecondByte & 0x08) > 0 ? 1 : 0;//总压低压
            CHG_0C = (thirdSafetyStatusSecondByte & 0x10) > 0 ? 1 : 0;//充电过流
            DSG_0C = (thirdSafetyStatusSecondByte & 0x20) > 0 ? 1 : 0;//放电过流
            Cellchg_0T = (thirdSafetyStatusSecondByte & 0x40) > 0 ? 1 : 0;//充电过温
            Celldsg_0T = (thirdSafetyStatusSecondByte & 0x80) > 0 ? 1 : 0;//放电过温


            Cellchg_UT = (thirdSafetyStatus & 0x01) > 0 ? 1 : 0;//充电低温
            Celldsg_UT = (thirdSafetyStatus & 0x02) > 0 ? 1 : 0;//放电低温
            Vdelta_0p = (thirdSafetyStatus & 0x04) > 0 ? 1 : 0;
            res = (thirdSafetyStatus & 0x08) > 0 ? 1 : 0;
            SOC_low_p = (thirdSafetyStatus & 0x10) > 0 ? 1 : 0;
            Tmos_OTP = (thirdSafetyStatus & 0x20) > 0 ? 1 : 0;

        }

        // Frame typed 0x2A: one byte per fault source at indices 21 to 41, with the two cbc bytes
        // read from indices 32 and 41.
        if ((len > 20) & (data[2] == 0x2A)) {
            AFE1 = data[21];
            AFE2 = data[22];
            CAN = data[23];//CAN通信故障
            EEPcommunicate = data[24];//eeprom通信故障
            SPI = data[25];
            Upper = data[26];// 上位机通信
            Client1 = data[27];
            LCD = data[28];
            Wifi = data[29];//wifi通信
            BLE = data[30];
            APP = data[31];
            EEPstorage = data[33];// eeprom存储
            HSE = data[34];
            LSE = data[35];
            FLASH = data[36];
            BALANCE = data[37];//均衡板故障
            ADC = data[38];
            HEAT = data[39];//加热板异常
            COOL = data[40];
            cbc_CHG = data[32];
            cbc_DSG = data[41];


            // The switch states come from the latest frame typed 0x18, so this zeroing depends on
            // which frame arrived last; cbc counts only while every MOS and relay is off.
            if (preMOS > 0 | chgMOS > 0 | dsgMOS > 0 | preRelay > 0 | chgRelay > 0 | dsgRelay > 0 | mainRelay > 0) {
                cbc_CHG = 0;
                cbc_DSG = 0;
            }

            // Reordered by rows of four: indices 9, 13, 17 first, then 10, 14, 18, then 11, 15,
            // 19, and last 12, 16, 20, giving twelve entries.
            protectionArray.clear();
            protectionArray.add(String.valueOf(data[9]));
            protectionArray.add(String.valueOf(data[13]));
            protectionArray.add(String.valueOf(data[17]));

            protectionArray.add(String.valueOf(data[10]));
            protectionArray.add(String.valueOf(data[14]));
            protectionArray.add(String.valueOf(data[18]));

            protectionArray.add(String.valueOf(data[11]));
            protectionArray.add(String.valueOf(data[15]));
            protectionArray.add(String.valueOf(data[19]));

            protectionArray.add(String.valueOf(data[12]));
            protectionArray.add(String.valueOf(data[16]));
            protectionArray.add(String.valueOf(data[20]));


        }

        // This frame type has no length check beyond the earlier three-byte minimum, because only
        // index 4 is read.
        if (data[2] == 0x18) {
            int statusB = data[4] & 0xff;

            // Bit 0 is startup, bits 1 to 3 are the MOS devices and bits 4 to 7 are the relays;
            // for example 0x0C sets chgMOS and dsgMOS only.
            startUp = (statusB & 0x01) > 0 ? 1 : 0;
            preMOS = (statusB & 0x02) > 0 ? 1 : 0;
            chgMOS = (statusB & 0x04) > 0 ? 1 : 0;
            dsgMOS = (statusB & 0x08) > 0 ? 1 : 0;

            preRelay = (statusB & 0x10) > 0 ? 1 : 0;
            chgRelay = (statusB & 0x20) > 0 ? 1 : 0;
            dsgRelay = (statusB & 0x40) > 0 ? 1 : 0;
            mainRelay = (statusB & 0x80) > 0 ? 1 : 0;

            // Any MOS bit set keeps MOS mode; with all three clear, the pack is treated as
            // relay-switched, even if no relay bit is set either.
            if (preMOS + chgMOS + dsgMOS > 0) {
                isRelayMode = 0;
            } else {
                isRelayMode = 1;
            }
            // Called after every frame of this type, so the label list follows the mode as frames
            // arrive.
            setTopSectionDisplayItems();

        }

        // Reached for every frame that passes the CRC, of any type, so the display shows the
        // latest known value of each field.
        refreshNewUI();
    }


    /**
     * Updates the screen and publishes SOC to myApplication from the current fields; it parses
     * nothing itself.
     */
    private void refreshNewUI() {
        soc_text.setText(soc + "%");

        // Published before the status chain below, which reads the shared value back to decide
        // "Full".
        myApplication.SOC = soc;
        round_progress_bar.setProgress((int) soc);

        DecimalFormat decimalFormat = new DecimalFormat("#.##"); // 创建一个格式为两位小数的DecimalFormat对象
        // The raw capacity is read as hundredths; 5025 becomes 50.25 Ah, and "#.##" drops trailing
        // zeros, so 5000 shows as "50".
        String formattedAvailableCapacity = decimalFormat.format(availableCapacity / 100f); // 使用DecimalFormat格式化浮点数
        capacity_text.setText(formattedAvailableCapacity + " Ah"); // 将格式化后的字符串设置到TextView中

        DecimalFormat decimalFormat1 = new DecimalFormat("#.##");
        String formattedTotalVoltage = decimalFormat1.format(totalVoltage);
        voltage_text.setText(formattedTotalVoltage + " V"); // 将格式化后的字符串设置到TextView中

        // Checks run in priority order and the first match wins: discharge, charge, short circuit,
        // over current, over temperature, full, under voltage, and then standby.
        if (currentDsg > 0) {
            status_text.setText("Discharging");
        } else {
            if (currentChg > 0) {
                status_text.setText("Charging");
            } else {
                if (cbc_DSG > 0 && preMOS == 0 && chgMOS == 0 && dsgMOS == 0 && preRelay == 0 && chgRelay == 0 && dsgRelay == 0 && mainRelay == 0) {
                    status_text.setText("Short  Circuit");
                } else {
                    if (CHG_0C > 0 || DSG_0C > 0) {
                        status_text.setText("Over Current");
                    } else {
                        if (Cellchg_0T > 0 || Celldsg_0T > 0) {
                            status_text.setText("Over temperature");
                        } else {
                            // Full is shown when SOC reaches 100 even with no overvoltage flag
                            // set.
                            if (Vcell_0v > 0 || Vbat_0V > 0 || myApplication.SOC >= 100) {
                                status_text.setText("Full");
                            } else {
                                if (Vcell_UV > 0 || Vbat_UV > 0) {
                                    status_text.setText("Under Voltage");
                                } else {
                                    status_text.setText("Standby");
                                }
                            }
                        }
                    }
                }
            }
        }


        // Same conditions as the status chain except charging, discharging and SOC; any one of
        // them marks the battery as faulty.
        if ((cbc_DSG > 0 && preMOS == 0 && chgMOS == 0 && dsgMOS == 0 && preRelay == 0 && chgRelay == 0 && dsgRelay == 0 && mainRelay == 0) || CHG_0C > 0 || DSG_0C > 0 || Cellchg_0T > 0 || Celldsg_0T > 0 || Vcell_0v > 0 || Vbat_0V > 0 || Vcell_UV > 0 || Vbat_UV > 0) {
            battery_status_text.setText(getActivity().getString(R.string.fault));
        } else {
            battery_status_text.setText(getActivity().getString(R.string.perfect));
        }


    }

    /**
     * Builds one text line from the current fields and writes it only to Logcat; fields with no
     * decoded source show their defaults.
     */
    private void writeLog() {
        String log = "";

        String serialsVoltageString = "";
        for (int i = 0; i < 32; i++) {
            // Each cell is labelled from 1, so cell 1 is serialVoltage[0].
            serialsVoltageString += (" cell " + (i + 1) + ": " + serialVoltage[i] + "mV");
        }


        log = getCurtime() + " CBC_chg:" + cbc_CHG + " CBC_dsg:" + cbc_DSG + " " + serialsVoltageString;
        log += getString(R.string.total_voltage) + " " + totalVoltage + "V ";
        log += getString(R.string.chargeCurrent) + currentChg + getString(R.string.dischargeCurrent) + currentDsg + "A ";
        log += " SOC:" + soc + "% ";
        // Prints the raw availableCapacity value, while refreshNewUI divides the same value by 100
        // and shows it in Ah.
        log += getString(R.string.Residual_capacity) + ":" + availableCapacity + "mAh ";
        log += getString(R.string.prefill_MOS) + ": " + preMOS + " " + getString(R.string.charge_MOS) + ": " + chgMOS + " " + getString(R.string.discharge_MOS) + ": " + dsgMOS;
        for (int i = 0; i < 6; i++) {
            log += " " + getString(R.string.Temperature_probes) + i + ": " + temperatureSensor[i] + "℃";
        }


        log += " " + getString(R.string.ambient_temperature) + "1: " + environmentTemperature1 + "℃";
        log += " " + getString(R.string.ambient_temperature) + "2: " + environmentTemperature2 + "℃";
        log += " " + getString(R.string.ambient_temperature) + "3: " + environmentTemperature3 + "℃";
        log += " " + getString(R.string.MOS_the_highest_temperature) + ": " + mosHighTemperature + "℃";
        log += " " + getString(R.string.The_lowest_temperature_of_MOS) + ": " + mosLowTemperature + "℃";

        log += " " + getString(R.string.Single_section_overvoltage) + ": " + Vcell_0v
                + " " + getString(R.string.Single_low_pressure) + ": " + Vcell_UV
                + " " + getString(R.string.Total_pressure_overvoltage) + ": " + Vbat_0V
                + " " + getString(R.string.Total_pressure_low) + ": " + Vbat_UV
                + " " + getString(R.string.Charge_overcurrent) + ": " + CHG_0C
                + " " + getString(R.string.Discharge_overcurrent) + ": " + DSG_0C
                + " " + getString(R.string.Over_temperature_charging) + ": " + Cellchg_0T
                + " " + getString(R.string.Charging_low_temperature) + ": " + Cellchg_UT
                + " " + getString(R.string.Discharge_over_temperature) + ": " + Celldsg_0T
                + " " + getString(R.string.Discharge_low_temperature) + ": " + Celldsg_UT
                + " " + getString(R.string.Vdelta_0p) + ": " + Vdelta_0p
                + " " + getString(R.string.Res) + ": " + res
                + " " + getString(R.string.MOS_over_temperature) + ": " + Tmos_OTP
                + " " + getString(R.string.SOC_over_low_temperature) + ": " + SOC_low_p;


        log = log + "\n";
        Log.e("home", "writelog" + log);
    }

    private String getCurtime() {
        Date now = new Date();
        // A new formatter on each call, using the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curtime = df.format(now);
        return curtime;
    }


    /**
     * Handles broadcasts from the connection layer: data replies go to updateUI, and connection
     * changes update the tips, title and counters.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                // Each reply is decoded as soon as it arrives, so the frame type decides which
                // fields change.
                if (type.equals("DID_UPDATE_DATA")) {
                    String readData = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + readData);
                    updateUI(readData);
                }


                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    if (status.equals("CONNECTED")) {
                        String DevName = intent.getStringExtra("NAME");
                        Log.e("ble", "device connected");
                        // isAdded guards getString and the views, which need the fragment
                        // attached; the connection state below is updated either way.
                        if (isAdded()) {
                            detail_tips.setText(getString(R.string.online));
                            detail_title.setText(DevName);
                        }


                        isConnected = true;
                        // -1 marks a fresh connection, so updateUI will not overwrite the tip with
                        // "online" until the poll loop next counts a send.
                        mActivity.sendCount = -1;
                        mActivity.receiveCount = 0;

                        if (DevName != null && isAdded()) {
                            detail_title.setText(DevName);
                        }

                    }

                    // On disconnect the poll loop keeps running but stops sending because
                    // isConnected is false.
                    if (status.equals("DISCONNECTED")) {
                        Log.e("ble", "device disconnected");
                        isConnected = false;
                        if (isAdded()) {
                            detail_tips.setText(getString(R.string.offline));
                            detail_title.setText("");
                        }

                    }

                }

            }
        }
    }


    /**
     * Sends six values as strings in this order: SOC, SOH, remaining capacity, full capacity,
     * factory capacity and cycle count.
     */
    private void sendSocData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "SOC_DATA");
        String[] dataA = {String.valueOf(soc), String.valueOf(soh), String.valueOf(availableCapacity),
                String.valueOf(fullCapacity), String.valueOf(factoryCapacity), String.valueOf(batteryLoopCount)};

        List<String> collectionList = Arrays.asList(dataA);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends the label list built for the current relay mode, not decoded alarm values.
     */
    private void sendAlarmData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) this.collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends the twelve entries from the latest frame typed 0x2A, or an empty list if none has
     * arrived yet.
     */
    private void sendProtectionData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) this.protectionArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * getString needs an attached fragment, so the list is left as it was while detached.
     */
    private void setTopSectionDisplayItems() {
        if (!isAdded()) {
            return;
        }

        // MOS mode gives 16 labels and relay mode gives 17, because the relay layout has four
        // switch entries where the MOS layout has three.
        if (isRelayMode == 0) {
            collectionList = Arrays.asList("SOC", getString(R.string.total_voltage), getString(R.string.current), getString(R.string.Startup), getString(R.string.prefill_MOS),
                    getString(R.string.charge_MOS), getString(R.string.discharge_MOS), getString(R.string.differential_pressure),
                    getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage), getString(R.string.No_of_single_highest_voltage_cell), getString(R.string.No_of_single_lowest_voltage_cell),
                    getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity));

        } else {
            collectionList = Arrays.asList("SOC", getString(R.string.total_voltage), getString(R.string.current), getString(R.string.Startup), getString(R.string.pre_Relay),
                    getString(R.string.main_Relay), getString(R.string.charge_Relay), getString(R.string.discharge_Relay), getString(R.string.differential_pressure),
                    getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage), getString(R.string.No_of_single_highest_voltage_cell), getString(R.string.No_of_single_lowest_voltage_cell),

                    getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On showing again, the data receiver is dropped and registered anew with the same filter;
        // it must already be registered here or the unregister call throws.
        if (!hidden) {

            IntentFilter intentFilterBLE = new IntentFilter();
            intentFilterBLE.addAction("com.handerstarBMS.DATA");

            getActivity().unregisterReceiver(bleReceiver);
            getActivity().registerReceiver(bleReceiver, intentFilterBLE, Context.RECEIVER_NOT_EXPORTED);

        }
    }

    /**
     * Takes requests from other components by the TYPE extra; several types only set a flag that
     * the poll loop reads on its next tick.
     */
    private class NewHomeMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + type);

                if (type.equals("SOC")) {
                    sendSocData();
                }

                if (type.equals("ALARM")) {
                    sendAlarmData();
                }

                if (type.equals("LOG")) {
                    writeLog();
                }

                if (type.equals("PROTECTION")) {
                    sendProtectionData();
                }
                if (type.equals("CLEARLOG")) {

                }

                if (type.equals("CLEARPROTECTION")) {
                    // Only sets the flag; the actual write goes out on the next poll tick that is
                    // not paused by a configuration sync.
                    isNeedForClearProtectRecord = true;
                }

                // START and END must come in pairs; without END, polling stays paused for the life
                // of the view.
                if (type.equals("SYNC_CONFIG_START")) {
                    isSyncConfig = true;
                }

                if (type.equals("SYNC_CONFIG_END")) {
                    isSyncConfig = false;
                }
            }
        }
    }


}
