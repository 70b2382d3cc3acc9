/*
 * An Android screen for putting waybills onto a trip: it lists pending trips from TmLoad/index,
 * opens one through TmLoad/trip, adds waybills by barcode or list tap through TmLoad/add, and
 * takes them off through TmLoad/del. A dialog builds a new trip, looking up cars through
 * TmLoad/cars and saving through TmLoad/save. Each request runs on ThreadPool with a request code,
 * and onPostSuccess switches on msg.what to handle the reply. The fields ttid (the open trip) and
 * tid (the selected waybill) carry state between these steps. A trip must be open before camera
 * scanning, and a waybill must be selected before removal.
 */
package com.syrizo.tms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.adapter.JsonObjectAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LoadActivity extends BaseActivity {

    /**
     * Built on the first showNewtp call and reused afterwards, so values typed into the form stay
     * between openings.
     */
    private Dialog dialogNewtp;
    /**
     * mTpAdapter lists pending trips, mCarsAdapter holds car search results, and mBlAdapter holds
     * the open trip's waybill rows.
     */
    private JsonArrayAdapter mTpAdapter;
    private JsonArrayAdapter mCarsAdapter;
    private JsonObjectAdapter mBlAdapter;

    private EditText mBaseCode;
    private TextView mStats;
    private TextView mBtnTrip;
    private TextView mBtnSnew;

    /**
     * Popup contents, inflated once in initView and passed to showPop; viewNewtp instead becomes
     * the content of dialogNewtp.
     */
    private View viewBill;
    private View viewTrip;
    private View viewCars;
    private View viewNewtp;

    /**
     * Wrap the trip and waybill info panels: fill(json) shows values, fill() with no argument
     * resets them, and get reads one back.
     */
    private ViewTag mTagTrip;
    private ViewTag mTagBill;

    /**
     * Id of the open trip, 0 until fillTrip parses it; it is sent with every add and delete
     * request, and Base_Photo refuses to scan while it is 0.
     */
    private int ttid = 0;
    /**
     * Id of the selected waybill, 0 meaning none; fillTrip and the POST_DEL reply reset it, so
     * Base_Action refuses to delete.
     */
    private int tid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_load);

        // initView ends by calling initTrip, so the pending trip list is requested as soon as the
        // screen opens.
        initView();
        setTitle("装车配载",true,"撤消配载");
    }

    private void initView() {
        // Inflated with no parent and not attached, because they are shown later inside popups or
        // a dialog rather than in the activity layout.
        viewBill = getLayoutInflater().inflate(R.layout.pop_load_bill, null, false);
        viewTrip = getLayoutInflater().inflate(R.layout.pop_load_trip, null, false);
        viewCars = getLayoutInflater().inflate(R.layout.pop_load_cars, null, false);

        mBaseCode=findViewById(R.id.Base_Barcode);
        mStats=findViewById(R.id.Load_Stats);
        mBtnTrip=findViewById(R.id.Load_Btn_Trip);

        mTagTrip=new ViewTag(mContext.findViewById(R.id.Load_Info_Trip));
        mTagBill=new ViewTag(mContext.findViewById(R.id.Load_Info_Bill));

        ListView List_Trip=viewTrip.findViewById(R.id.Load_List_Trip);
        ListView List_Bill=viewBill.findViewById(R.id.Load_List_Bill);
        ListView List_Pop=viewCars.findViewById(R.id.Pop_List);

        // The three keys here are the same ones updateStats passes to stats for the totals line.
        mBlAdapter = new JsonObjectAdapter(mContext,R.layout.xview_item_load_bill,"bno",new String[]{ "qty", "w", "v"});
        mTpAdapter = new JsonArrayAdapter(mContext,R.layout.xview_item_load_trip);
        mCarsAdapter = new JsonArrayAdapter(mContext,R.layout.xview_item_pop_trip);
        List_Bill.setAdapter(mBlAdapter);
        List_Trip.setAdapter(mTpAdapter);
        List_Pop.setAdapter(mCarsAdapter);


        // One listener serves every button in the activity, the popups and the new-trip dialog,
        // and dispatches on the view id.
        OnClickListener mCustomClick=new OnClickListener();
        mBtnTrip.setOnClickListener(mCustomClick);
        findViewById(R.id.Base_Return).setOnClickListener(mCustomClick);
        findViewById(R.id.Base_Query).setOnClickListener(mCustomClick);
        findViewById(R.id.Base_Photo).setOnClickListener(mCustomClick);
        findViewById(R.id.Base_Action).setOnClickListener(mCustomClick);
        findViewById(R.id.Load_Btn_Bill).setOnClickListener(mCustomClick);

        viewTrip.findViewById(R.id.Load_Trip_New).setOnClickListener(mCustomClick);
        viewTrip.findViewById(R.id.Load_Trip_Close).setOnClickListener(mCustomClick);
        viewBill.findViewById(R.id.Load_Bill_Close).setOnClickListener(mCustomClick);

        //新建车次
        viewNewtp = getLayoutInflater().inflate(R.layout.pop_load_newtp, null, false);
        mBtnSnew = viewNewtp.findViewById(R.id.Trip_Btn_Carno);
        mBtnSnew.setOnClickListener(mCustomClick);
        viewNewtp.findViewById(R.id.Trip_Close).setOnClickListener(mCustomClick);
        viewNewtp.findViewById(R.id.Trip_Save).setOnClickListener(mCustomClick);
        //查询车辆
        viewCars.findViewById(R.id.Pop_Close).setOnClickListener(mCustomClick);
        viewCars.findViewById(R.id.Trip_Cars_Query).setOnClickListener(mCustomClick);


       //打开待配车次
        List_Trip.setOnItemClickListener((parent, view, position, id) -> {
            // The id comes from a text view in the tapped row and shadows the field of the same
            // name; a row with an empty id sends nothing.
            String ttid=((TextView)view.findViewById(R.id.Load_List_Trip_ttid)).getText().toString();
            if(TextUtils.isEmpty(ttid)) return;
            LocalSys.showWaitingDialog(mContext,"请稍候，获取车次信息...");
            HashMap<String,String> params=new HashMap<>();
            params.put("id",ttid);
            ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/trip",params, POST_INFO));
        });

        //车次明细
        List_Bill.setOnItemClickListener((parent, view, position, id) -> {
            // The field ttid goes along with the waybill id; request code 5 only shows and selects
            // the waybill and leaves the list as it is.
            String tid =((TextView)view.findViewById(R.id.Load_Bill_tid)).getText().toString();
            if(tid.isEmpty()) return;
            LocalSys.showWaitingDialog(mContext,"请稍候，获取运单信息...");
            HashMap<String,String> params=new HashMap<>();
            params.put("tid", tid);
            params.put("ttid", String.valueOf(ttid));
            ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/add",params, 5));
        });

        //车辆列表
        List_Pop.setOnItemClickListener((parent, view, position, id) -> {
            // Copies car number, driver and the other value from the tapped row into the new-trip
            // form; the popup closes even when the row has no car number.
            String carno=((TextView)view.findViewById(R.id.Pop_sid)).getText().toString();
            String mp=((TextView)view.findViewById(R.id.Pop_s1)).getText().toString();
            String driver=((TextView)view.findViewById(R.id.Pop_s3)).getText().toString();
            if(!TextUtils.isEmpty(carno)) {
                ((TextView)viewNewtp.findViewById(R.id.Trip_Carno)).setText(carno);
                ((TextView)viewNewtp.findViewById(R.id.Trip_Driver)).setText(driver);
                ((TextView)viewNewtp.findViewById(R.id.Trip_Mp)).setText(mp);
            }
            hidePop();
        });

        initTrip();
    }

    private void showNewtp(){
        // The dialog must be shown before its window is adjusted; clearing FLAG_ALT_FOCUSABLE_IM
        // lets EditTexts in an AlertDialog bring up the soft keyboard.
        if (dialogNewtp==null) {
            dialogNewtp = new AlertDialog.Builder(mContext).create();
            dialogNewtp.show();
            dialogNewtp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialogNewtp.getWindow().getDecorView().setPadding(0,0,0,0);
            dialogNewtp.setContentView(viewNewtp);
        }else{
            dialogNewtp.show();
        }
        // Reset to the current time, to the minute, each time the dialog opens, even when other
        // fields keep earlier input.
        String date=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        ((TextView)viewNewtp.findViewById(R.id.Trip_Ttdate)).setText(date);

    }

    private void updateStats(){
        // Each placeholder is %s, so whatever types getItems and stats return are formatted with
        // their string form.
        mStats.setText(String.format(Locale.getDefault(),"%s票，%s件，%sKG，%s方",
                        mBlAdapter.getItems(),
                        mBlAdapter.stats("qty"),
                        mBlAdapter.stats("w"),
                        mBlAdapter.stats("v"))
        );
    }

    /**
     * Shadows View.OnClickListener by name inside this activity, which is why the listener is
     * created with the bare name.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.Base_Action:
                    // tid is set only by opening a waybill from the list or by a successful scan
                    // reply.
                    if(tid==0){
                        ToolToast.error(mContext, "请先扫描或打开配载明细选择运单！", 3000).show();
                        return;
                    }
                    LocalSys.showWaitingDialog(mContext, "正在撤消...");
                    HashMap<String, String> params=new HashMap<>();
                    params.put("tid", String.valueOf(tid));
                    params.put("ttid", String.valueOf(ttid));
                    ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/del",params, POST_DEL));
                    break;

                case R.id.Base_Query:
                    // Uses whatever is typed in the barcode field, with the same path as a camera
                    // scan.
                    queryBill(mBaseCode.getText().toString());
                    break;

                case R.id.Base_Return:
                    onClose();
                    break;

                case R.id.Base_Photo:
                    // The scanned code arrives in onScanSuccess, which sends it with ttid, so a
                    // trip has to be open first.
                    if(ttid==0){
                        ToolToast.info(mContext,"请先选择车次！",3000).show();
                        return;
                    }
                    scanByCamera();
                    break;

                case R.id.Load_Bill_Close:
                case R.id.Pop_Close:
                case R.id.Load_Trip_Close:
                    hidePop();
                    break;
                case R.id.Load_Btn_Bill:
                    // The waybill popup is anchored to the trip button, not to the button that was
                    // tapped.
                    showPop(mBtnTrip, viewBill);
                    break;

                case R.id.Load_Btn_Trip:
                    // Re-requests the pending list; the POST_LIST reply opens the trip popup.
                    initTrip();
                    break;

                case R.id.Load_Trip_New:
                    showNewtp();
                    hidePop();
                    break;

                case R.id.Trip_Btn_Carno:
                    //调出车辆查询窗
                    loadCars(((TextView)viewNewtp.findViewById(R.id.Trip_Carno)).getText().toString());
                    // The popup opens at once, anchored to the car button, and its list fills when
                    // the POST_CARS reply arrives.
                    showPop(mBtnSnew, viewCars);
                    break;
                case R.id.Trip_Save:
                    saveTrip();
                    break;
                case R.id.Trip_Cars_Query:
                    loadCars(((TextView)viewCars.findViewById(R.id.Trip_Cars_key)).getText().toString());
                    break;
                case R.id.Trip_Close:
                    // dialogNewtp exists here because this button lives inside the dialog, which
                    // showNewtp has already built.
                    dialogNewtp.dismiss();
                    break;

            }
        }
    }

    private void initTrip(){
        LocalSys.showWaitingDialog(mContext, "请稍候，正在获取车次信息...");
        ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/index", new HashMap<>(), POST_LIST));
    }

    private void fillTrip(JSONObject data){
        // Expects a reply of the form data.info (trip panel values) plus data.list (waybill rows);
        // the waybill panel, tid and list are reset before the new rows are added.
        JSONObject trip=data.getJSONObject("data");
        JSONArray bls=trip.getJSONArray("list");
        mTagTrip.fill(trip.getJSONObject("info"));
        mTagBill.fill();
        tid=0;
        mBlAdapter.init();
        for(int i=0;i<bls.size();i++){
            mBlAdapter.add(bls.getJSONObject(i));
        }
        updateStats();
        mBlAdapter.notifyDataSetChanged();
        // ttid is read back from the filled panel last, so a missing or non-numeric value throws
        // NumberFormatException after the list is already replaced.
        ttid=Integer.parseInt(mTagTrip.get("ttid"));
    }

    private void saveTrip(){
        LocalSys.showWaitingDialog(mContext, "正在保存车次...");
        //保存单头
        HashMap<String,String> params=new HashMap<>();
        // The two radio groups are read separately because the loop below collects only EditTexts.
        params.put("paytype", ViewTag.getRadioVal(viewNewtp.findViewById(R.id.Trip_Paytype)));
        params.put("tttype", ViewTag.getRadioVal(viewNewtp.findViewById(R.id.Trip_Tttype)));

        TableLayout mFormData=viewNewtp.findViewById(R.id.Trip_Form);
        // Every direct child of the form must be a TableRow, or the cast throws; each tagged
        // EditText adds one parameter, so a field tagged "x" containing "y" sends x=y.
        for (int i=0;i<mFormData.getChildCount();i++){
            TableRow row=(TableRow)mFormData.getChildAt(i);
            for (int j=0;j<row.getChildCount();j++){
                View ev=row.getChildAt(j);
                if(ev instanceof EditText && ev.getTag()!=null){
                    params.put(ev.getTag().toString(),((TextView)ev).getText().toString());
                }
            }
        }
        // Request code POST_SAVE closes the dialog, clears its fields and loads the saved trip as
        // the current one.
        ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/save",params, POST_SAVE));
    }

    private void loadCars(String key){
        ((TextView)viewCars.findViewById(R.id.Trip_Cars_key)).setText(key);
        LocalSys.showWaitingDialog(mContext, "加载车辆列表...");
        HashMap<String, String> params=new HashMap<>();
        params.put("carno",key);
        ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/cars",params, POST_CARS));
    }

    /**
     * Turns a JSON array into a string adapter for auto-complete rows; a null array gives an empty
     * adapter.
     */
    private ArrayAdapter<String> getAcAdapter(JSONArray data){
        List<String> iArray=new ArrayList<>();
        if(data!=null)
            for(int i=0;i<data.size();i++)
                iArray.add(data.getString(i));
        return  new ArrayAdapter<>(this, R.layout.xview_item_auto_complete,iArray);
    }

    private void queryBill(String qrcode){
        // An empty code sends nothing; a code that LocalSys.ParseNo cannot parse returns null and
        // shows an error instead.
        if(TextUtils.isEmpty(qrcode)) return;
        HashMap<String,String> params= LocalSys.ParseNo(qrcode,true);
        if(params==null){
            ToolToast.error(mContext,"无法识别的条码",3000).show();
            return;
        }
        LocalSys.showWaitingDialog(mContext, "正在查询，请稍候...");
        // The parsed barcode parameters are extended with the open trip id.
        params.put("ttid",String.valueOf(ttid));
        // Request code POST_DATA makes the reply append the waybill to the list and select it,
        // unlike code 5 from the list click.
        ThreadPool.execute(new ThreadPost(LoadActivity.this, "TmLoad/add",params, POST_DATA));
    }

    @Override
    public void onScanSuccess(String qrcode) {
        // The scanned text is shown in the barcode field so it can be re-queried by hand with
        // Base_Query.
        mBaseCode.setText(qrcode);
        queryBill(qrcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        JSONObject data=(JSONObject) msg.obj;
        // For example, status 0 with info "x" shows "操作失败：x" and stops; status 1 goes straight to
        // the switch.
        int status=data.getInteger("status");
        // A non-positive status with an empty "info" does not stop here; it falls through to the
        // switch, where cases POST_LIST and POST_CARS show their "nothing found" message for
        // status other than 1.
        if(status<1 && !data.getString("info").isEmpty()){
            ToolToast.error(mContext, "操作失败："+data.getString("info"), 3000).show();
            return;
        }

        switch (msg.what) {
            case POST_LIST: //打开配载
                // The trip popup opens even with no trips, so the new-trip button is still
                // reachable.
                showPop(mBtnTrip, viewTrip);
                if(status==1){
                    // setData replaces the whole trip list with the reply's array.
                    mTpAdapter.setRefresh(true);
                    mTpAdapter.setData(data.getJSONArray("data"));
                    mTpAdapter.notifyDataSetChanged();
                }else{
                    ToolToast.info(mContext, "没有待配载的车次", 2000).show();
                }
                break;
            case 5: //打开运单
                // Only the waybill panel and tid change here; the list and totals stay as they
                // were.
                mTagBill.fill(data.getJSONObject("info"));
                tid=Integer.parseInt(mTagBill.get("tid"));
                hidePop();
                break;
            case POST_INFO: //打开车次
                // The trip popup closes first, then the chosen trip replaces the panel and the
                // list.
                hidePop();
                fillTrip(data);
                break;
            case POST_DEL: //删除运单
                // Removes the row whose "tid" equals the stored tid, then clears the waybill
                // panel and tid, so the same waybill is not deleted twice.
                mBlAdapter.remove("tid", String.valueOf(tid));
                tid=0;
                mTagBill.fill();
                updateStats();
                ToolToast.success(mContext, "撤消操作成功！", 3000).show();
                break;
            case POST_DATA: //查询运单
                // true puts the scanned waybill at the top of the list; the list is refreshed
                // after the stats are updated.
                mBlAdapter.add(data.getJSONObject("data"),true);
                mTagBill.fill(data.getJSONObject("info"));
                updateStats();
                mBlAdapter.notifyDataSetChanged();
                tid=Integer.parseInt(mTagBill.get("tid"));
                ToolBeep.play(mContext,R.raw.success,false);
                break;
            case POST_CARS: //车辆列表
                // The list is cleared first, so a search with no match leaves it empty beside the
                // message.
                mCarsAdapter.clear();
                mCarsAdapter.setRefresh(true);
                if(status==1){
                    mCarsAdapter.setData(data.getJSONArray("data"));
                }else{
                    ToolToast.info(mContext, "没有符合条件的车辆", 2000).show();
                }
                mCarsAdapter.notifyDataSetChanged();
                break;

            case POST_SAVE: //创建车次
                // hide keeps the dialog for reuse by showNewtp; the save reply has the same shape
                // as TmLoad/trip, so fillTrip makes the new trip current.
                dialogNewtp.hide();
                new ViewTag(viewNewtp).fill();
                fillTrip(data);
                break;

        }
    }
}
