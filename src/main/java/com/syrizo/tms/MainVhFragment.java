/*
 * Shows the current trip and its waybill list, lets the user switch to another trip, and reports
 * the device's last location for the selected trip. initView wires the lists and buttons and at
 * once posts TmVh/info with no ttid. Every POST_INFO reply clears the trip panel and bill list,
 * then on status 1 refills them and updates ttid. The trip button posts TmVh/index; its POST_LIST
 * reply fills and opens a popup, and picking an entry requests that trip's info. The start button
 * sends the last known location to TmVehicle/location under POST_DATA, either at once or from
 * onRequestPermissionsResult.
 */
package com.syrizo.tms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.adapter.JsonObjectAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolLocation;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.ViewTag;

import java.util.HashMap;

public class MainVhFragment extends BaseFragment {

    /**
     * Waybill list for the current trip; each POST_INFO reply empties it with init() and refills
     * it from data.list.
     */
    private JsonObjectAdapter mBlAdapter;
    /**
     * Trip list shown in the popup; it receives the data array of a successful POST_LIST reply.
     */
    private JsonArrayAdapter mTpAdapter;
    /**
     * Trip id of the trip last filled from a successful POST_INFO reply; empty until then, and the
     * start, unload and end buttons check it.
     */
    private String ttid;

    /**
     * Popup content is inflated once in initView and reused by showPop and hidePop; viewInfo is
     * the anchor view passed to showPop.
     */
    private View popTrip;
    private View viewInfo;
    /**
     * ViewTag over the trip info panel; its "ttid" value is what onResume re-requests and what
     * getTrip compares against to decide on the waiting dialog.
     */
    private ViewTag mTagTrip;

    private void initView(){
        viewInfo=mContext.findViewById(R.id.Vh_Info_Trip);
        mTagTrip=new ViewTag(viewInfo);
        popTrip=mContext.getLayoutInflater().inflate(R.layout.pop_vh_trip,null,false);
        ListView lvTrip=popTrip.findViewById(R.id.Vh_List_Trip);
        ListView lvBill=mContext.findViewById(R.id.Vh_List_Bill);
        mTpAdapter=new JsonArrayAdapter(mContext,R.layout.xview_item_pop_trip);
        mBlAdapter=new JsonObjectAdapter(mContext,R.layout.xview_item_vh_bill,"bno",null);
        lvTrip.setAdapter(mTpAdapter);
        lvBill.setAdapter(mBlAdapter);

        OnClickListener listener=new OnClickListener();
        mContext.findViewById(R.id.Vh_Btn_Start).setOnClickListener(listener);
        mContext.findViewById(R.id.Vh_Btn_Un).setOnClickListener(listener);
        mContext.findViewById(R.id.Vh_Btn_End).setOnClickListener(listener);
        mContext.findViewById(R.id.Vh_Btn_Trip).setOnClickListener(listener);
        popTrip.findViewById(R.id.Vh_Trip_Close).setOnClickListener(listener);

        // The trip id is taken from the row's Pop_sid TextView, not the adapter position, so it is
        // whatever text that row displays.
        lvTrip.setOnItemClickListener((parent, view, position, id)->{
            String tid=((TextView) view.findViewById(R.id.Pop_sid)).getText().toString();
            getTrip(tid);
            hidePop();
        });

        // Opens DeliverActivity for the tapped bill, passing the row's Vh_Bill_tid text as the
        // "tid" extra.
        lvBill.setOnItemClickListener((parent, view, position, id)->{
            String tid=((TextView) view.findViewById(R.id.Vh_Bill_tid)).getText().toString();
            delivery(tid);
        });

        //得到最后一个行程信息
        ThreadPool.execute(new ThreadPost(this,"TmVh/info",new HashMap<>(),POST_INFO));
    }

    private void getTrip(String tid){

        // A null or empty tid does nothing, so the onResume refresh is a no-op until a trip has
        // been loaded.
        if(TextUtils.isEmpty(tid)) return;

        // The waiting dialog appears only when switching to a different trip; refreshing the trip
        // already shown, as onResume does, reloads without it.
        if(!tid.equals(mTagTrip.get("ttid"))){
            waiting("获取车次信息...");
        }


        HashMap<String,String> params=new HashMap<>();
        params.put("ttid",tid);
        ThreadPool.execute(new ThreadPost(this,"TmVh/info",params,POST_INFO));
    }

    private void delivery(String tid){
        Intent intent=new Intent(mContext,DeliverActivity.class);
        intent.putExtra("tid",tid);
        startActivity(intent);
    }

    private void postLocation(){

        // When no last location is available, nothing is sent and no message is shown.
        JSONObject location= ToolLocation.getLastLocation(mContext);
        if(location==null) return;
        waiting("正在发送当前地理位置...");
        HashMap<String,String> params=new HashMap<>();
        // The position is sent as the location JSON's string form, together with the current ttid.
        params.put("pos",location.toString());
        params.put("ttid",String.valueOf(ttid));
        ThreadPool.execute(new ThreadPost(this,"TmVehicle/location",params,POST_DATA));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //使用地理位置之前先请求针对地理位置的使用权
        if(requestCode== ToolLocation.REQUEST_LOCATION){
            // Any result for the REQUEST_LOCATION code leads to postLocation, which returns early
            // when no location can be read.
            postLocation();
        }
    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        JSONObject rst= (JSONObject) msg.obj;
        int status=rst.getInteger("status");
        // Any non-empty server info is toasted for every request code, in addition to the per-code
        // handling below.
        if(!TextUtils.isEmpty(rst.getString("info"))){
            ToolToast.info(mContext,rst.getString("info"),3000).show();
        }
        switch (msg.what){
            case POST_DATA://汇报位置
                if(status==1){
                    Toast.makeText(mContext,"汇报成功！",Toast.LENGTH_LONG).show();
                }
                break;
            case POST_INFO://车次信息及运单列表
                // Clearing happens before the status check, so a failed POST_INFO leaves a blank
                // trip panel and an empty bill list, while ttid keeps its previous value.
                mBlAdapter.init();
                mTagTrip.fill();
                if (status==1){
                    JSONObject data=rst.getJSONObject("data");

                    mTagTrip.fill(data.getJSONObject("info"));
                    // ttid is read back from what the panel now shows, so it matches the "ttid"
                    // field of data.info.
                    ttid=mTagTrip.get("ttid");

                    JSONArray list=data.getJSONArray("list");
                    for (int i=0;i<list.size();i++){
                        mBlAdapter.add(list.getJSONObject(i));
                    }
                }
                // Runs on both branches so the emptied list is redrawn even after a failed reply.
                mBlAdapter.notifyDataSetChanged();
                break;
            case POST_LIST://获取运行中车次信息
                if(status==1){
                    mTpAdapter.setRefresh(true);
                    mTpAdapter.setData(rst.getJSONArray("data"));
                    mTpAdapter.notifyDataSetChanged();
                    // The popup opens only on status 1; on failure, the info toast above is the
                    // only feedback.
                    showPop(viewInfo,popTrip);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh runs only while the fragment is visible; getTrip then re-requests the trip
        // currently shown in the panel.
        if(isVisible()) {
            getTrip(mTagTrip.get("ttid"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vh,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Vh_Btn_Trip:
                    waiting("正在获取车次列表...");
                    // The reply comes back as POST_LIST in onPostSuccess, which fills and opens
                    // the trip popup.
                    ThreadPool.execute(new ThreadPost(MainVhFragment.this,"TmVh/index",new HashMap<>(),POST_LIST));
                    break;
                case R.id.Vh_Btn_Start:
                    if(TextUtils.isEmpty(ttid)){
                        Toast.makeText(mContext,"请先选择要操作的车次",Toast.LENGTH_LONG).show();
                    }else {
                        // When requestPermissions returns true, the location is sent at once;
                        // otherwise postLocation runs later from onRequestPermissionsResult.
                        if (ToolLocation.requestPermissions(mContext)) {
                            postLocation();
                        }
                    }
                    break;
                case R.id.Vh_Btn_Un:
                    if(TextUtils.isEmpty(ttid)){
                        Toast.makeText(mContext,"请选择要操作的车次",Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.Vh_Btn_End:
                    // With a trip selected, End only shows a not-authorized toast and makes no
                    // request.
                    if(TextUtils.isEmpty(ttid)){
                        Toast.makeText(mContext,"请选择要操作的车次！",Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(mContext,"您没有被授权操作本功能！",Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.Vh_Trip_Close:
                    hidePop();
                    break;
                default:
                    break;
            }
        }
    }
}
