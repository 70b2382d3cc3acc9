/*
 * Holds the app's session and configuration as static fields shared by all screens. readConfig
 * loads these fields from the DbUtils config table and saveConfig writes them back; the static
 * context must be set before either is called, or before the Defs setter is used. Barcode handling
 * builds on the stored patterns: RegBillRegex turns BillRegex into the BillRegexs map, which
 * ParseNo then applies. A single shared waiting dialog can also be shown and hidden.
 */
package com.syrizo.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.tms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalSys {

    /**
     * Must be assigned before any method that opens DbUtils is called.
     */
    public static Context context;

    public static String HoDomain = "erp-host.example";
    public static String ServerUrl = "";
    public static String Company = "";
    public static String UserName = "";
    public static String UserPass = "";
    public static String UserMp = "";
    public static String UserVerify = "";
    public static int UserType;
    public static String UserCity = "";
    public static String RealName = "";
    public static String DeviceID = "";
    public static String LoginTime = "";
    public static String BoxRegex = "";
    public static String PosRegex = "";
    public static String BillRegex = "";
    /**
     * Maps each pattern to the result field it fills; only RegBillRegex rebuilds it.
     */
    public static HashMap<String, String> BillRegexs = new HashMap<String, String>();
    public static String AppName = "";
    public static String Modules = "";
    public static String Version = "";

    //Scan Config
    public static String ScanCode = "";
    public static String ScanSvr = "";

    /**
     * These defaults are returned by getScanSvr and getScanCode when the configured values are
     * blank.
     */
    public static String SCN_CUST_ACTION_SCODE = "com.scanner.broadcast";
    public static String SCN_CUST_EX_SCODE = "scannerdata";

    //bus info;
    public static JSONObject Defs = new JSONObject();
    public static String Barcode = "";
    /**
     * -1 until setFlag is called.
     */
    public static int Flag = -1;


    //waiting dialog
    public static Dialog waitingDialog;


    public static void readConfig(){
        DbUtils db = new DbUtils(context);
        // Each getCf call passes the current field value as the fallback, so a key missing from
        // the table leaves the field unchanged.
        ServerUrl = db.getCf("ServerUrl", ServerUrl);
        Company = db.getCf("Company", Company);
        DeviceID = db.getCf("DeviceID", DeviceID);
        UserName = db.getCf("UserName", UserName);
        UserPass = db.getCf("UserPass", UserPass);
        UserMp = db.getCf("UserMp", UserMp);
        UserCity = db.getCf("UserCity", UserCity);
        UserVerify = db.getCf("UserVerify", UserVerify);
        // UserType is 1 only when UserVerify starts with "vh": "vh123" gives 1, while "xvh" or ""
        // gives 0.
        UserType = (UserVerify.indexOf("vh") == 0 ? 1 : 0);
        RealName = db.getCf("RealName", RealName);
        LoginTime = db.getCf("LoginTime", LoginTime);
        ScanSvr = db.getCf("ScanSvr", ScanSvr);
        ScanCode = db.getCf("ScanCode", ScanCode);
        AppName = db.getCf("AppName", AppName);
        Modules = db.getCf("Modules", Modules);
        PosRegex = db.getCf("PosRegex", PosRegex);
        BoxRegex = db.getCf("BoxRegex", BoxRegex);

        RegBillRegex(db.getCf("BillRegex", BillRegex));
        // An absent Defs key parses as {}, an empty object.
        Defs = JSONObject.parseObject(db.getCf("Defs", "{}"));
        // On first run, a device id is generated and saved at once, so later loads return the same
        // value.
        if(LocalSys.DeviceID.isEmpty()) { db.setCf("DeviceID", LocalSys.DeviceID = getDevId()); } //初始化
        db.closeDb();
    }

    /**
     * DeviceID and Defs are not written here; readConfig and the Defs setter store those
     * themselves.
     */
    public static void saveConfig(){
        DbUtils db = new DbUtils(context);
        db.setCf("Company", Company);
        db.setCf("ServerUrl", ServerUrl);
        db.setCf("UserName", UserName);
        db.setCf("UserPass", UserPass);
        db.setCf("UserMp", UserMp);
        db.setCf("UserCity", UserCity);
        db.setCf("UserVerify", UserVerify);
        db.setCf("RealName", RealName);
        db.setCf("LoginTime", LoginTime);
        db.setCf("PosRegex", PosRegex);
        db.setCf("BoxRegex", BoxRegex);
        db.setCf("BillRegex", BillRegex);
        db.setCf("ScanSvr", ScanSvr);
        db.setCf("ScanCode", ScanCode);
        db.setCf("AppName", AppName);
        db.setCf("Modules", Modules);
        db.closeDb();
    }

    public static String getScanSvr(){ return (TextUtils.isEmpty(ScanSvr) ? SCN_CUST_ACTION_SCODE : ScanSvr); }
    public static String getScanCode(){ return (TextUtils.isEmpty(ScanCode) ? SCN_CUST_EX_SCODE : ScanCode); }

    public static String createSn(){
        // Gives a 12-digit timestamp to the second, so two calls within the same second return the
        // same value.
        return new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Parsing goes through Double, so "3.9" gives 3 and "-2.5" gives -2. A null or empty value
     * gives 0, and non-numeric text throws NumberFormatException.
     */
    public static Integer IntVal(Object val){
        int rt = 0;
        if(val != null) {
            String txt = String.valueOf(val);
            if (!TextUtils.isEmpty(txt)) {
                rt = Double.valueOf(txt).intValue();
            }
        }
        return rt;
    }

    public static String HtVal(HashMap<String, String> data, String code){ return HtVal(data, code, ""); }

    /**
     * The default is used only for a missing key; a key present with a null value returns null.
     */
    public static String HtVal(HashMap<String, String> data, String code, String def){
        return (data.containsKey(code) ? data.get(code) : def);
    }

    /**
     * An empty pattern means no barcode counts as a location; String.matches requires the whole
     * barcode to match.
     */
    public static boolean IsPos(String barcode){ return (!PosRegex.isEmpty() && barcode.matches(PosRegex)); }

    public static boolean IsBox(String barcode){ return (!BoxRegex.isEmpty() && barcode.matches(BoxRegex)); }

    public static HashMap<String, String> ParseNo(String barcode){ return  ParseNo(barcode, false); }
    public static HashMap<String, String> ParseNo(String barcode, boolean wtSfx){
        HashMap<String, String> rt = new HashMap<String, String>();
        if(TextUtils.isEmpty(barcode)) return null;
        barcode = barcode.trim();
        if(BillRegexs.isEmpty()) {
            if(IsUrl(barcode)){
                Matcher m = Pattern.compile("[/?&]([a-z0-9]+)[/=]([^/=]+)[/]?$", Pattern.CASE_INSENSITIVE).matcher(barcode);
                if(m.find()){
                    rt.put(m.group(1), lblNo(m.group(2), wtSfx));
                }
            } else {
                rt.put("bno", lblNo(barcode, wtSfx));
            }
        } else {
            try {
                for (String reg : BillRegexs.keySet()) {
                    String field = BillRegexs.get(reg);
                    Matcher m = Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barcode);
                    if(m.find()){
                        if(!rt.containsKey(field)) {
                            String bno = (m.groupCount() > 0 ? m.group(m.groupCount()) : m.group(0));
                            rt.put(field, lblNo(bno, wtSfx));
                        }
                    }
                }
            } catch (Exception e) {}
        }
        if(!rt.isEmpty()) { rt.put("_bar", barcode); return rt; } else return null;
    }

    public static boolean IsUrl(String txt){
        return (txt != null && txt.toLowerCase().startsWith("http"));
    }

    /**
     * Strips a separator followed by one to three trailing digits only when wtSfx is set;
     * "AB12-1234" is unchanged because its suffix has four digits.
     */
    public static String lblNo(String no, boolean wtSfx){
        // For example, "AB12-3" becomes "AB12", while "AB12"
        // is unchanged because the character before the trailing digits must be a non-alphanumeric
        // separator.
        if(wtSfx && no != null) no = no.replaceFirst("[^a-zA-Z0-9][0-9]{1,3}$", "");
        return no;
    }

    public static void RegBillRegex(String regex){
        JSONObject def = new JSONObject();
        // A null argument keeps the current BillRegex, and the map is rebuilt from it.
        if(regex == null) regex = BillRegex;
        BillRegex = regex;
        // Text that starts with {" is read as a JSON object mapping pattern to field, and invalid
        // JSON leaves no patterns. Any other non-empty text is a single pattern for "bno". For
        // example, {"^B(\\d+)$":"bno","^W(\\d+)$":"wno"} registers two patterns.
        if(regex.startsWith("{\"")) {
            try { def = JSON.parseObject(BillRegex); } catch (JSONException e) { def = new JSONObject(); }
        } else if(!TextUtils.isEmpty(BillRegex)) {
            def.put(BillRegex, "bno");
        }
        BillRegexs = new HashMap<String, String>();
        for (String reg : def.keySet()) {
            if(!TextUtils.isEmpty(reg) && !BillRegexs.containsKey(reg))
                BillRegexs.put(reg, def.getString(reg));
        }
    }

    public static String Defs(String key){ return Defs.containsKey(key) ? Defs.getString(key) : null; }

    /**
     * A null key clears all entries and a null value removes one key; otherwise the value is
     * stored. Each call saves the whole object to the config table right away.
     */
    public static void Defs(String key, String val){
        if(key == null) {
            Defs = new JSONObject();
        } else if(val == null) {
            Defs.remove(key);
        } else {
            Defs.put(key, val);
        }
        DbUtils db = new DbUtils(context);
        db.setCf("Defs", Defs.toString());
        db.closeDb();
    }

    public static int getFlag(){ return Flag; }

    public static void setFlag(int flag){ Flag = flag; }

    /**
     * Returns "AD" followed by 13 digits, each the length of one build property mod 10; for
     * example, a 12-character MODEL contributes 2. The id depends only on those lengths, so it
     * stays the same from run to run on one build.
     */
    private static String getDevId(){
        String devId = "AD" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                Build.USER.length()%10 ;
        return devId;
    }

    public static Dialog showWaitingDialog(Context mContext, String msg) {
        // Any dialog still showing is dismissed first, so waitingDialog always refers to the only
        // open one.
        hideWaitingDialog();
        View view = View.inflate(mContext, R.layout.dialog_waiting, null);
        LinearLayout layout = view.findViewById(R.id.dialog_waiting_view);
        TextView tipTextView = view.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        // The dialog is kept in the static field so hideWaitingDialog can close it without the
        // caller holding a reference.
        waitingDialog = new Dialog(mContext, R.style.DialogWaitingStyle);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        Window window = waitingDialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);

        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        waitingDialog.show();
        return waitingDialog;
    }

    public static void hideWaitingDialog(){
        // Safe to call when nothing was shown or the dialog is already gone.
        if(waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
        }
    }




}
