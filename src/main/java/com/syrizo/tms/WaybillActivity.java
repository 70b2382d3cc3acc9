/*
 * Drives a waybill-entry screen: the user picks a customer or order from a paged popup list, fills
 * the form, picks a consignee from past receivers, then saves the waybill and can print labels
 * over Bluetooth. Each server call runs on ThreadPool through a ThreadPost, and its reply comes
 * back to onPostSuccess keyed by the request code (POST_LIST, POST_DATA, POST_INFO, POST_SAVE,
 * DATA_PRINT). The shared state is cuid, oid and wid: cuid must be set before saving or loading
 * consignees, and once wid is non-zero the save button turns into printing. Scanning or typing a
 * bill number checks it on the server, which may load an existing waybill into the form.
 */
package com.syrizo.tms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.module.printer.BluetoothPrint;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;
import com.syrizo.xview.OverScrollListView;

import java.util.HashMap;
import java.util.List;

public class WaybillActivity extends BaseActivity
        implements OverScrollListView.OnRefreshListener, OverScrollListView.OnLoadMoreListener {
    /**
     * Button captions: BTN_SAVE is shown while the waybill is unsaved, and BTN_PRINT once wid is
     * known. BTN_PRINT is also the print-toggle caption when labels are on.
     */
    private final String BTN_PRINT = "打印标签", BTN_SAVE = "保存运单";
    /**
     * Keys under which LocalSys.Defs keeps two values across sessions: WB_CU holds the selected
     * customer/order tab and WB_BEPRN holds the print-after-save flag.
     */
    private final String WB_CU = "WB_CU", WB_BEPRN = "WB_BEPRN";

    private EditText mBillCode, mDestKey, mCustomKey;
    private JsonArrayAdapter mCustomAdapter, mDestAdapter;
    private View mPopDest, mPopCustom;
    private TextView mTxtBePrint, mTxtCuname, mTxtSave, mTxtTip;
    private OverScrollListView mCustomView;
    private TabLayout mTabRule;
    private ViewTag mTagInfo;
    private BluetoothPrint btPrint;
    /**
     * Id of the waybill now in the form; 0 means not yet saved. save() and showPrn() branch on it,
     * and clear() resets it.
     */
    int wid = 0;
    /**
     * Restored from the stored default, so the print-after-save choice survives restarts;
     * setBePrint keeps it at 0 or 1.
     */
    private int bePrint = LocalSys.IntVal(LocalSys.Defs(WB_BEPRN));
    /**
     * Order id and customer id of the current selection, set by selCustom or by a loaded waybill;
     * an empty cuid blocks save() and loadDest().
     */
    private String oid = "", cuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill);
        setTitle("运单录入", true, " ");

        initView();
        initCustom();
        // Needs mCustomAdapter, so initCustom must come first; the reply (POST_LIST) opens the
        // customer popup.
        loadCustom();
        clear(true);
        // A negative argument only refreshes the toggle caption from the restored flag, without
        // writing it back.
        setBePrint(-1); //屏幕显示
        btPrint = new BluetoothPrint(mContext);
    }

    private void initView() {
        mPopDest = View.inflate(mContext, R.layout.pop_waybill_dest, null);
        mPopCustom = View.inflate(mContext, R.layout.pop_waybill_custom, null);
        mCustomView = mPopCustom.findViewById(R.id.CustomView);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtSave = mContext.findViewById(R.id.Txt_Save);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtBePrint = findViewById(R.id.Base_Action);
        mBillCode = findViewById(R.id.Edt_BillCode);
        mTabRule = mPopCustom.findViewById(R.id.Tab_Rule);
        mCustomKey = mPopCustom.findViewById(R.id.Custom_Key);
        mDestKey = mPopDest.findViewById(R.id.Dest_Key);
        mTagInfo = new ViewTag(findViewById(R.id.WB_Form));

        ListView mDestView = mPopDest.findViewById(R.id.Pop_List);
        mDestView.setAdapter(mDestAdapter = new JsonArrayAdapter(mContext, R.layout.xview_item_pop_dest));
        mDestAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();
        mTxtCuname.setOnClickListener(listener);
        mTxtSave.setOnClickListener(listener);
        mPopCustom.findViewById(R.id.Custom_Query).setOnClickListener(listener);
        mPopCustom.findViewById(R.id.Pop_Close).setOnClickListener(listener);
        mPopDest.findViewById(R.id.Dest_Query).setOnClickListener(listener);
        mPopDest.findViewById(R.id.Pop_Close).setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Scan_Photo).setOnClickListener(listener);
        findViewById(R.id.Txt_Dest).setOnClickListener(listener);


        // Tapping a receiver row copies its fields into the form and closes the popup.
        mDestView.setOnItemClickListener((parent, item, position, id) -> selDest(item));

        // Only the search action runs the query, and it returns false so the keyboard's default
        // handling still runs. Any other editor action returns true and is consumed.
        mBillCode.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                queryBill(v.getText().toString());
                return false;
            }
            return true;
        });


        // Searching from the customer key box restarts the list through the view's own refresh, so
        // paging starts over instead of appending.
        mCustomKey.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                mCustomView.startRefreshManually(null);
                return false;
            }
            return true;
        });

        mDestKey.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                loadDest();
                return false;
            }
            return true;
        });

        // Switching tabs rebuilds the adapter and reloads, because customer and order rows use
        // different layouts and endpoints.
        mTabRule.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTab(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Resets the form for the next waybill. With isnew=false the customer name and order number
     * are carried over and oid/cuid are kept, so several waybills can be entered for the same
     * customer in a row.
     */
    private void clear(boolean isnew) {
        LocalSys.hideWaitingDialog();
        mDestAdapter.clear();
        mCustomAdapter.clear();
        final HashMap<String, String> info = new HashMap<String, String>() {{
            put("startaddr", LocalSys.UserCity);
        }};

        // wid always goes back to 0, so the next save creates a new waybill instead of offering to
        // print the old one.
        wid = 0;
        if (isnew) {
            oid = "";
            cuid = "";
        } else {
            info.put("cuname", mTagInfo.get("cuname"));
            info.put("odno", mTagInfo.get("odno"));
        }
        // The form always gets startaddr set to the user's city, plus cuname/odno when they are
        // kept.
        mTagInfo.fill(info);
        mTxtSave.setText(BTN_SAVE);
    }

    /**
     * A param of 0 or above sets and stores the flag, and a negative param only redraws the
     * caption.
     */
    private void setBePrint(int param) {
        if (param >= 0) {
            // Anything other than 1 is stored as 0; for example, 5 becomes 0.
            bePrint = param == 1 ? 1 : 0;
            LocalSys.Defs(WB_BEPRN, String.valueOf(bePrint));
        }
        mTxtBePrint.setText(bePrint == 1 ? BTN_PRINT : "不打标签");
    }

    /**
     * Returns its argument so a call can both update the tip line and feed the same text to a
     * toast or waiting dialog.
     */
    private String setTips(String str) {
        mTxtTip.setText(str);
        return str;
    }

    private void save() {
        // A saved waybill is not saved again; the button then acts as print and opens the label
        // dialog.
        if (wid > 0) {
            showPrn();
            return;
        }
        if (TextUtils.isEmpty(cuid)) {
            ToolToast.warning(mContext, "请选择客户或订单").show();
            return;
        }
        LocalSys.showWaitingDialog(mContext, setTips("正在保存运单..."));
        // wid is always "0" here because a saved waybill returned above. The server's reply
        // arrives as POST_SAVE.
        final HashMap<String, String> pars = mTagInfo.get();
        pars.put("wid", String.valueOf(wid));
        pars.put("oid", oid);
        pars.put("cuid", cuid);
        ThreadPool.execute(new ThreadPost(this, "Waybill/save", pars, POST_SAVE));
    }


    /**
     * Loads past receivers for the selected customer, filtered by the popup's key and the
     * destination typed in the form; the reply is POST_DATA.
     */
    private void loadDest() {
        if (TextUtils.isEmpty(cuid)) {
            ToolToast.warning(mContext, "请先选择客户或订单").show();
            return;
        }
        final HashMap<String, String> pars = new HashMap<>();
        pars.put("cuid", cuid);
        pars.put("key", mDestKey.getText().toString());
        pars.put("dest", ((TextView) findViewById(R.id.Edt_Dest)).getText().toString());
        LocalSys.showWaitingDialog(mContext, "请稍候…");
        ThreadPool.execute(new ThreadPost(this, "Waybill/rec", pars, POST_DATA));
    }

    /**
     * Reads the six text views of the tapped receiver row and writes them into the matching form
     * keys.
     */
    private void selDest(View v) {
        hidePop();
        mTagInfo.set(new HashMap<String, String>() {
            {
                put("destaddr", ((TextView) v.findViewById(R.id.Dest_city)).getText().toString());
                put("receiver", ((TextView) v.findViewById(R.id.Dest_rec)).getText().toString());
                put("recaddr", ((TextView) v.findViewById(R.id.Dest_addr)).getText().toString());
                put("reclinkman", ((TextView) v.findViewById(R.id.Dest_rlink)).getText().toString());
                put("rectel", ((TextView) v.findViewById(R.id.Dest_tel)).getText().toString());
                put("recmp", ((TextView) v.findViewById(R.id.Dest_mp)).getText().toString());
            }
        });
    }

    /**
     * With init=true the tab comes from the stored WB_CU value, capped at the last tab. For
     * example, a stored 3 with two tabs becomes 1.
     */
    private void setTab(boolean init) {
        int tab = mTabRule.getSelectedTabPosition();

        if (init) {
            tab = LocalSys.IntVal(LocalSys.Defs(WB_CU));
            int max = mTabRule.getTabCount() - 1;
            if (tab > max) tab = max;
            if (tab != mTabRule.getSelectedTabPosition()) mTabRule.getTabAt(tab).select();
        }

        // A fresh adapter is made on every call, so page count and load flags start over for the
        // new tab. Tab 0 uses the customer row layout, and any other tab uses the order row
        // layout.
        mCustomAdapter = new JsonArrayAdapter(mContext, (tab == 0 ? R.layout.xview_item_customs : R.layout.xview_item_orders));
        mCustomView.setAdapter(mCustomAdapter);

        // During initialisation nothing is stored or loaded; onCreate triggers the first load
        // itself.
        if (!init) { //不是初始化时,保存并刷新列表
            LocalSys.Defs(WB_CU, String.valueOf(tab));
            mCustomView.startRefreshManually(null);
        }
    }

    /**
     * Sets the pull-to-refresh header and load-more footer and registers this activity for both
     * callbacks. It then builds the adapter through setTab(true), which loadCustom needs.
     */
    private void initCustom() {
        final View header = mContext.getLayoutInflater().inflate(R.layout.xview_header, null);
        final View footer = mContext.getLayoutInflater().inflate(R.layout.xview_footer, null);

        mCustomView.setPullToRefreshHeaderView(header);
        mCustomView.setPullToLoadMoreFooterView(footer);
        mCustomView.setOnRefreshListener(this);
        mCustomView.setOnLoadMoreListener(this);

        mCustomView.setOnItemClickListener((parent, item, position, id) -> selCustom(item));
        setTab(true);
    }

    /**
     * Requests the next page from the adapter, using Waybill/customs for tab 0 and Waybill/orders
     * otherwise; the reply is POST_LIST, which also opens the popup.
     */
    private void loadCustom() {
        final HashMap<String, String> map = new HashMap<>();
        map.put("key", mCustomKey.getText().toString());
        map.put("page", String.valueOf(mCustomAdapter.nextPage()));

        String path = String.format("Waybill/%s", mTabRule.getSelectedTabPosition() == 0 ? "customs" : "orders");
        LocalSys.showWaitingDialog(mContext, "请稍候…");
        ThreadPool.execute(new ThreadPost(this, path, map, POST_LIST));
    }

    /**
     * Rows whose customer-id cell is empty are ignored.
     */
    private void selCustom(View v) {
        String ccid = ((TextView) v.findViewById(R.id.Order_cuid)).getText().toString();
        if (ccid.isEmpty()) return;
        final HashMap<String, String> info = new HashMap<String, String>() {
            {
                put("odno", ((TextView) v.findViewById(R.id.Order_no)).getText().toString());
                put("cuname", ((TextView) v.findViewById(R.id.Order_cu)).getText().toString());
                put("product", ((TextView) v.findViewById(R.id.Order_product)).getText().toString());
            }
        };
        // Picking a different customer than the current one wipes the form. Picking the same one,
        // or the first one, only resets the button to save and keeps what was typed.
        if (!(TextUtils.isEmpty(cuid) || cuid.equals(ccid))) {
            clear(true); //客户发生变化
        } else {
            mTxtSave.setText(BTN_SAVE);
        }
        mTagInfo.set(info);
        // oid and cuid are set after clear(true), which would otherwise blank them again.
        oid = ((TextView) v.findViewById(R.id.Order_id)).getText().toString();
        cuid = ccid;
        hidePop();
    }

    @Override
    public void onLoadMore() {
        // Sets the load-more flag before requesting, so the POST_LIST reply knows to stop the
        // footer animation and clear the flag; the work runs later on the UI thread through the
        // view's queue.
        mCustomView.post(() -> {
            mCustomAdapter.setLoadMore(true);
            loadCustom();
        });
    }

    @Override
    public void onRefresh(Object o) {
        // Same as onLoadMore, but the refresh flag makes the reply stop the header animation
        // instead.
        mCustomView.post(() -> {
            mCustomAdapter.setRefresh(true);
            loadCustom();
        });
    }

    private void queryBill(String billno) {
        if (TextUtils.isEmpty(billno)) return;
        // ParseNo returns null for a code it cannot read, and that code is rejected with an error
        // toast before any request.
        HashMap<String, String> params = LocalSys.ParseNo(billno, true);
        if (params == null) {
            ToolToast.error(mContext, "无法识别的条码", 3000).show();
            return;
        }
        // The edit box gets the value of each parsed entry in turn, so it ends up showing the last
        // one iterated.
        for (String key : params.keySet()) mBillCode.setText(params.get(key));
        LocalSys.showWaitingDialog(mContext, setTips("正在较验单号..."));
        ThreadPool.execute(new ThreadPost(this, "Waybill/index", params, POST_INFO));
    }

    @Override
    public void onScanSuccess(String barcode) {
        queryBill(barcode);
    }

    @Override
    public void onRefreshAnimationEnd() {

    }

    /**
     * The positive button carries the cancel caption and only dismisses the dialog; the negative
     * button carries the confirm caption and finishes the activity.
     */
    @Override
    public void onClose() {
        DialogInterface.OnClickListener listener = (dialog, but) -> {
            if (but == DialogInterface.BUTTON_POSITIVE) dialog.cancel();
            else if (but == DialogInterface.BUTTON_NEGATIVE) finish();
        };
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle("提示")
                .setMessage("确定要退出运单录入？\n未保存数据会丢失！")
                .setIcon(R.drawable.icon_logo);
        build.setPositiveButton("取消", listener)
                .setNegativeButton("确定", listener)
                .create()
                .show();

    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        JSONObject dat = (JSONObject) msg.obj;
        // status is read once for every reply code: 1 means success, and POST_INFO also uses 2.
        int flag = dat.getInteger("status");
        switch (msg.what) {
            // POST_DATA is the reply to loadDest. The popup is opened only when no popup is
            // showing, so repeated searches refresh the list in place.
            case POST_DATA: //收货信息
                if (flag == 1) {
                    if (popup == null) showPop(mTxtCuname, mPopDest);
                    mDestAdapter.setData(dat.getJSONArray("data"));
                } else {
                    mDestAdapter.clear();
                    ToolToast.info(mContext, TextUtils.isEmpty(dat.getString("info")) ? "没有符合条件的历史收货记录" : dat.getString("info")).show();
                }
                mDestAdapter.notifyDataSetChanged();
                break;
            // The label data for the chosen range is sent to the Bluetooth printer; a false return
            // from print is reported on the tip line only.
            case DATA_PRINT: //打印标签数据
                setTips("正在打印...");
                if (dat.getInteger("status") == 1) {
                    if (btPrint.print(dat.getJSONObject("data"))) {
                        ToolToast.success(mContext, setTips("已完成打印"), 2000).show();
                    } else {
                        setTips("打印失败，请确认蓝牙打印机已连接");
                    }
                } else {
                    ToolToast.error(mContext, setTips(dat.getString("info")), 3000).show();
                }
                break;
            case POST_INFO: //查询单号结果
                switch (flag) {
                    // The bill number already belongs to a waybill, which is loaded into the form;
                    // setting wid makes the save button print that waybill.
                    case 1://单号已被使用
                        JSONObject row = dat.getJSONObject("data");
                        wid = row.getInteger("wid");
                        cuid = row.getString("cuid");
                        mTagInfo.fill(row);
                        ToolToast.warning(mContext, setTips("单号已被使用"), 3000).show();
                        mTxtSave.setText(BTN_PRINT);
                        break;
                    case 2://单号可以使用
                        // The number is free; if an existing waybill was being shown, the form is
                        // reset while keeping customer name and order number. The server's version
                        // of the number is put in the box.
                        if (wid > 0) clear(false);
                        mBillCode.setText(dat.getString("data"));
                        mTxtSave.setText(BTN_SAVE);
                        setTips("当前单号可以使用");
                        break;
                    default:
                        ToolToast.error(mContext, setTips(TextUtils.isEmpty(dat.getString("info")) ? "较验单号失败" : dat.getString("info")), 3000).show();
                        break;
                }
                break;
            // POST_LIST serves both first loads and paging. Load more stays enabled while the
            // returned page is below the page count; for example, page 2 of pc 3 allows one more
            // load.
            case POST_LIST://客户列表  or 订单列表
                // The popup opens on the first list reply even when it holds no data, so the user
                // can still change the key and search again.
                if (popup == null) showPop(mTxtCuname, mPopCustom);

                if (flag == 1) {
                    JSONObject jdata = dat.getJSONObject("data"); //分页数据
                    mCustomAdapter.setPage(jdata.getInteger("page"));
                    int pc = jdata.getInteger("pc");  //页数
                    mCustomAdapter.setData(jdata.getJSONArray("list"));
                    mCustomAdapter.notifyDataSetChanged();
                    mCustomView.enableLoadMore(mCustomAdapter.getPage() < pc);
                } else {
                    mCustomView.enableLoadMore(false);
                    ToolToast.info(mContext, TextUtils.isEmpty(dat.getString("info")) ? "没有数据了" : dat.getString("info"), 3000).show();
                }

                // Both pending animations are checked after either outcome, so a failed page still
                // stops the spinner.
                if (mCustomAdapter.hasLoadMore()) {
                    mCustomView.finishLoadingMore();
                    mCustomAdapter.setLoadMore(false);
                }

                if (mCustomAdapter.hasRefresh()) {
                    mCustomView.finishRefreshing();
                    mCustomAdapter.setRefresh(false);
                }
                break;
            // On success the new wid is kept. With printing off, the form clears for the next
            // waybill; otherwise the button becomes print and the label dialog opens at once.
            case POST_SAVE://保存运单
                if (dat.getInteger("status") == 1) {
                    JSONObject datarow = dat.getJSONObject("data");
                    wid = datarow.getInteger("wid");
                    ToolToast.success(mContext, setTips("保存运单成功"), 3000).show();
                    if (bePrint == 0) clear(false);
                    else {
                        mTxtSave.setText(BTN_PRINT);
                        showPrn();
                    }
                } else {
                    ToolToast.error(mContext, setTips(dat.getString("info")), 3000).show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens the label-range dialog; it needs a saved waybill, a printer list from BluetoothPrint,
     * and a piece count ("mount") above zero.
     */
    private void showPrn() {
        if (wid == 0) {
            ToolToast.warning(mContext, "请先保存运单", 3000).show();
            return;
        }
        List<String> printNames = btPrint.getDeviceNames(true);

        // A null device list ends the call without a message here.
        if (printNames == null) return;

        // The piece count bounds both bars. For example, mount=5 gives a start bar at 1 and an end
        // bar at 5, both with maximum 5.
        int mountNum = LocalSys.IntVal(mTagInfo.get().get("mount"));
        if (mountNum <= 0) {
            Toast.makeText(mContext, "件数应大于零", Toast.LENGTH_LONG).show();
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialog = inflater.inflate(R.layout.dialog_print, null);
        final SeekBar labelStart = dialog.findViewById(R.id.Print_LabelStart);
        final SeekBar labelEnd = dialog.findViewById(R.id.Print_LabelEnd);
        final TextView tStart = dialog.findViewById(R.id.Print_Start);
        final TextView tEnd = dialog.findViewById(R.id.Print_End);
        final Spinner printSpinner = dialog.findViewById(R.id.Print_Printer);

        if (printSpinner.getChildCount() == 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_simple_item, printNames);
            printSpinner.setAdapter(adapter);
        }

        // Preselects the printer stored as default by the last print.
        printSpinner.setSelection(btPrint.getDefPrinterIndex());
        int i = 1;
        tStart.setText(String.valueOf(i));
        labelStart.setMax(mountNum);
        labelStart.setProgress(i);
        labelStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                tStart.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tEnd.setText(String.valueOf(mountNum));
        labelEnd.setMax(mountNum);
        labelEnd.setProgress(mountNum);
        labelEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                tEnd.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("打印标签");
        builder.setView(dialog);
        builder.setNegativeButton("取消", null);
        // The chosen printer is remembered as the default. The range is read from the text views
        // that the bars keep in sync, and the label data comes back as DATA_PRINT.
        builder.setPositiveButton("打印", (dialogInterface, v) -> {
            btPrint.setDefPrinterIndex(printSpinner.getSelectedItemPosition());
            final HashMap<String, String> pars = new HashMap<String, String>() {
                {
                    put("wid", String.valueOf(wid));
                    put("pstart", tStart.getText().toString());
                    put("pend", tEnd.getText().toString());
                }
            };
            LocalSys.showWaitingDialog(mContext, setTips("正在加载打印数据..."));
            ThreadPool.execute(new ThreadPost(this, "Waybill/label", pars, DATA_PRINT));
        });
        builder.show();
    }

    /**
     * Sends every clickable view of the screen and both popups to its action; both popups' close
     * buttons share the Pop_Close id.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View button) {
            switch (button.getId()) {
                case R.id.Base_Action:
                    setBePrint(bePrint == 1 ? 0 : 1);
                    break;
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Dest_Query:
                case R.id.Txt_Dest:
                    loadDest();
                    break;
                case R.id.Pop_Close:
                    hidePop();
                    break;
                case R.id.Custom_Query:
                    mCustomView.startRefreshManually(null);
                    break;
                // Tapping the customer name loads a page, and its reply opens the customer popup.
                case R.id.Txt_Cuname:
                    loadCustom();
                    break;
                case R.id.Txt_Save:
                    save();
                    break;
                case R.id.Scan_Photo:
                    scanByCamera();
                    break;
            }
        }
    }
}
