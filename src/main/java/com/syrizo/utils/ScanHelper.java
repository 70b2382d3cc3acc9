/*
 * Collects barcodes from two sources and hands each finished code to an OnScanListener on the
 * thread that built the helper. Scanner broadcasts are caught by a receiver registered on
 * construction for known actions plus the locally configured one. It reads the barcode from known
 * extra keys plus the configured one. Key events passed to onScan count as scanner input only when
 * they arrive within 80 ms of each other, and Enter ends the code. Both paths fill the shared
 * barBuffer and post the same runnable, which delivers the code and resets buffer and timer;
 * onDestroy must be called to unregister the receiver.
 */
package com.syrizo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Set;

public class ScanHelper {
    private Context context;
    private OnScanListener scanListener;
    private final Handler handler;
    private final Runnable runnable;
    /**
     * Longest gap in milliseconds between two key events for them to count as one scanner burst.
     * bartime holds the time of the last counted event, and 0 means no burst is running.
     */
    private long interval = 80;
    private long bartime = 0;
    /**
     * Set by a Shift press and cleared by the next non-Shift key that getInputChar handles, so
     * Shift affects exactly one following key.
     */
    private boolean mCaps = false;
    private StringBuffer barBuffer = new StringBuffer();
    private boolean isRegister = false;
    /**
     * Broadcast actions the receiver is registered for. The constructor appends the configured
     * action before registering, because the filter is built from this list only at registration.
     */
    private ArrayList<String> SCANSVRS = new ArrayList<String>() {{
        add("com.scanner.broadcast");
        add("com.android.server.scannerservice.broadcast");
        add("com.barcode.sendBroadcast");
        add("android.intent.ACTION_DECODE_DATA");
        add("android.intent.action.SCANRESULT");
        add("android.intent.action.RECEIVE_SCANDATA_BROADCAST");
        add("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"); // 商米广播
        add("com.jb.action.GET_SCANDATA");
        add("com.zsscan.ACTION");
        add("com.honeywell.tools.action.scan_result");
        add("nlscan.action.SCANNER_RESULT");
    }};
    /**
     * Extra keys checked for barcode text in a received broadcast; the constructor appends the
     * configured key.
     */
    private ArrayList<String> SCANCODES = new ArrayList<String>() {{
        add("data");
        add("scannerdata");
        add("scannerdatact");
        add("barcode_string");
        add("BARCODE");
        add("value");
        add("SCAN_BROADCAST_DATA");
        add("SCAN_BARCODE1");
        add("SCAN_BARCODE2");
        add("com.motorolasolutions.emdk.datawedge.data_string"); // Motorola
        add("decode_rslt");
    }};


    private final BroadcastReceiver scanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SCANSVRS.contains(intent.getAction())) {
                try {
                    Bundle extras = intent.getExtras();
                    if (extras == null) return;
                    Set<String> keys = extras.keySet();
                    String barcodeRet = "";
                    // When several known keys are present, the last one seen wins. Reaching the
                    // configured ScanCode key stops the loop, so that key overrides every other
                    // one.
                    for (String key : keys) {
                        if (SCANCODES.contains(key)) barcodeRet = extras.getString(key);
                        if (!TextUtils.equals(key, ScanCode)) continue;
                        break;
                    }
                    if (!TextUtils.isEmpty(barcodeRet)) {
                        barBuffer.setLength(0);
                        // One trailing newline is stripped, so "ABC123\n" is delivered as
                        // "ABC123". The buffer is replaced rather than appended to, which discards
                        // any partial keyboard input.
                        barBuffer.append(barcodeRet.replaceAll("\n$", ""));
                        handler.post(runnable);
                    }
                } catch (Exception e) {
                    // Any failure reading the extras is logged and that broadcast is dropped.
                    Log.e("-----BROADCAST", e.toString());
                }
            }
        }
    };

    /**
     * These initialisers run before the constructor body, which adds the configured values to the
     * two lists.
     */
    private String ScanSvr = LocalSys.getScanSvr();
    private String ScanCode = LocalSys.getScanCode();

    public ScanHelper(Context context, OnScanListener scanListener) {
        if (!SCANSVRS.contains(ScanSvr)) SCANSVRS.add(ScanSvr);
        if (!SCANCODES.contains(ScanCode)) SCANCODES.add(ScanCode);
        this.context = context;
        this.scanListener = scanListener;
        // The Handler uses the Looper of the constructing thread, so listener calls arrive on that
        // thread.
        handler = new Handler();
        runnable = () -> ScanSuccess();
        register();
    }

    public void register() {
        // The flag stops a second registration of the same receiver; unregister clears it so
        // register can be called again.
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            for (String svr : SCANSVRS) filter.addAction(svr);
            this.context.registerReceiver(scanDataReceiver, filter);
        }
    }

    public void unregister() {
        if (isRegister) {
            this.context.unregisterReceiver(scanDataReceiver);
            isRegister = false;
        }
    }

    // 键盘扫描
    public void onScan(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Shift counts when pressed: it is released only after the key it shifts.
        boolean isShift = keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT;
        if (event.getAction() != (isShift ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP)) return;
        long currentTime = System.currentTimeMillis();
        // With the 80 ms limit, keys at 1000, 1030 and 1060 ms form one burst, while a key at 1200
        // ms after one at 1060 ms starts a new buffer.
        boolean isScanCode = currentTime - bartime <= interval;
        boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
        String inputChar = getInputChar(event);
        bartime = currentTime;

        // A slow key means manual typing or the first key of a burst, so the buffer restarts with
        // just this character and a scanner's first character is kept. A slow Enter delivers
        // nothing and zeroes bartime, so the next key cannot join a burst.
        if (!isScanCode) {
            barBuffer.setLength(0);
            if (isEnter) bartime = 0;
            if (!inputChar.isEmpty()) barBuffer.append(inputChar);
        } else {
            if (isEnter) {
                // Enter inside a burst delivers the buffer; Enter itself adds no character because
                // getInputChar maps it to an empty string.
                handler.post(runnable);
            } else if (!inputChar.isEmpty()) {
                barBuffer.append(inputChar);
            }
        }
    }

    // Shift 键只记录大写状态，作用于下一个按键
    private String getInputChar(KeyEvent event) {
        char input;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                mCaps = true;
                return "";
            default:
                // Letters are offsets from KEYCODE_A: KEYCODE_C is 2 past it, giving 'c', or 'C'
                // after Shift.
                if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
                    input = (char) ((mCaps ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A);
                } else if (!mCaps && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    input = (char) (keyCode - KeyEvent.KEYCODE_0 + '0');
                } else {
                    // 如果不是数字和大小写字母，再判断其它字符
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0:
                            input = ')';
                            break;
                        case KeyEvent.KEYCODE_1:
                            input = '!';
                            break;
                        case KeyEvent.KEYCODE_2:
                            input = '@';
                            break;
                        case KeyEvent.KEYCODE_3:
                            input = '#';
                            break;
                        case KeyEvent.KEYCODE_4:
                            input = '$';
                            break;
                        case KeyEvent.KEYCODE_5:
                            input = '%';
                            break;
                        case KeyEvent.KEYCODE_6:
                            input = '^';
                            break;
                        case KeyEvent.KEYCODE_7:
                            input = '&';
                            break;
                        case KeyEvent.KEYCODE_8:
                            input = '*';
                            break;
                        case KeyEvent.KEYCODE_9:
                            input = '(';
                            break;
                        case KeyEvent.KEYCODE_MINUS:
                            input = mCaps ? '_' : '-';
                            break;
                        case KeyEvent.KEYCODE_EQUALS:
                            input = mCaps ? '+' : '=';
                            break;
                        case KeyEvent.KEYCODE_LEFT_BRACKET:
                            input = mCaps ? '{' : '[';
                            break;
                        case KeyEvent.KEYCODE_RIGHT_BRACKET:
                            input = mCaps ? '}' : ']';
                            break;
                        case KeyEvent.KEYCODE_BACKSLASH:
                            input = mCaps ? '|' : '\\';
                            break;
                        case KeyEvent.KEYCODE_SEMICOLON:
                            input = mCaps ? ':' : ';';
                            break;
                        case KeyEvent.KEYCODE_APOSTROPHE:
                            input = mCaps ? '"' : '\'';
                            break;
                        case KeyEvent.KEYCODE_GRAVE:
                            input = mCaps ? '~' : '`';
                            break;
                        case KeyEvent.KEYCODE_COMMA:
                            input = mCaps ? '<' : ',';
                            break;
                        case KeyEvent.KEYCODE_PERIOD:
                            input = mCaps ? '>' : '.';
                            break;
                        case KeyEvent.KEYCODE_SLASH:
                            input = mCaps ? '?' : '/';
                            break;
                        case KeyEvent.KEYCODE_SPACE:
                            input = ' ';
                            break;
                        // Keys with no character mapping, such as Enter, yield an empty string and
                        // also cancel a pending Shift.
                        default:
                            mCaps = false;
                            return "";

                    }
                }
        }
        mCaps = false;
        return String.valueOf(input);
    }

    /**
     * Runs through the handler for both paths. It resets bartime to 0 as well as the buffer, so
     * the key after Enter starts a fresh burst.
     */
    private void ScanSuccess() {
        String barcode = barBuffer.toString();
        if (scanListener != null) {
            scanListener.onScan(barcode);
        }
        barBuffer.setLength(0);
        bartime = 0;
    }

    public void onDestroy() {
        // Removing the pending runnable first keeps a queued delivery from reaching the listener
        // after teardown.
        this.handler.removeCallbacks(runnable);
        this.unregister();
        scanListener = null;
    }

    public interface OnScanListener {
        void onScan(String barcode);
    }

}
