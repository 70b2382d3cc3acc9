/*
 * Drives a shipping screen with two paged lists of waybills, a barcode field and a popup that
 * shows one waybill. A code from the field, a hardware or camera scan, or a tap on a row of the
 * first list goes through queryBill to TmArrive/query; onPostSuccess then shows the popup and
 * setInfo fills it, keeping the waybill id in tid. In the popup, the photo button takes a camera
 * picture into the app's external files folder and onActivityResult uploads it, while the save
 * button posts the radio choices. Both popup actions need a nonzero tid, and closing the popup
 * resets it to 0. Tab changes and pull gestures load the current list page by page through
 * loadData.
 */
package com.syrizo.tms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ProgressUpload;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;
import com.syrizo.xview.OverScrollListView;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Registers itself as refresh and load-more listener of the list, while the base class supplies
 * scanning, popups and the post reply callback.
 */
public class ArrivedActivity extends BaseActivity implements OverScrollListView.OnRefreshListener, OverScrollListView.OnLoadMoreListener {
    private RadioGroup  mRdoIsps, mRdoIsth;
    private EditText    mBaseCode;
    /**
     * mAdapter always points to whichever of mBeAdapter or mEdAdapter the list currently shows;
     * loadData and the POST_LIST handler work only through it.
     */
    private JsonArrayAdapter mAdapter, mBeAdapter, mEdAdapter;
    private OverScrollListView xView;

    /**
     * mBtnAr holds the selected tab button and is compared by identity with mBtnBe to tell which
     * list is shown.
     */
    private View mBtnAr, mBtnBe, mPopView;
    private ViewTag mTagInfo;

    /**
     * pic is the file name of the photo being taken, kept between starting the camera and
     * onActivityResult, where it names both the upload key and the file.
     */
    private String pic = "";
    /**
     * tid is the loaded waybill's id, 0 when none is loaded; photo and save refuse to run while it
     * is 0.
     */
    private int tid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_arrived);
        initView();
        setTitle("发货操作", true, "");
    }

    private void initView() {
        // The popup view is inflated once and reused on every showPop, so its fields keep old
        // values until setInfo overwrites them.
        mPopView  = View.inflate(mContext, R.layout.pop_arrived, null);
        mBaseCode = findViewById(R.id.Base_Barcode);

        mBtnBe = findViewById(R.id.Arr_Bebtn);
        View mBtnEd  = findViewById(R.id.Arr_Edbtn);
        mTagInfo  = new ViewTag(mPopView.findViewById(R.id.Pop_Info));
        mRdoIsps  = mPopView.findViewById(R.id.Pop_Isps);
        mRdoIsth  = mPopView.findViewById(R.id.Pop_Isth);

        xView = createScrollViewer(R.id.ArrivedView);
        mBeAdapter = new JsonArrayAdapter(mContext, R.layout.xview_item_bearrive);
        mEdAdapter = new JsonArrayAdapter(mContext, R.layout.xview_item_arrived);

        OnClickListener listener = new OnClickListener();
        mBtnBe.setOnClickListener(listener);
        mBtnEd.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        findViewById(R.id.Base_Query).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Close).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Scan).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Photo).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Save).setOnClickListener(listener);

        // Only the search key runs a query, and its default handling goes on. Returning true
        // consumes every other action, as on the other scan screens.
        mBaseCode.setOnEditorActionListener((view, actionID, event) -> {
            if (actionID ==  EditorInfo.IME_ACTION_SEARCH) {
                queryBill(view.getText().toString());
            }
            return actionID != EditorInfo.IME_ACTION_SEARCH;
        });

        xView.setOnItemClickListener((a, v, position, id) -> {
            // Only rows of the first tab load a waybill, read from their Arrbe_Billid text; taps
            // on the other tab's rows do nothing.
            if(mBtnAr == mBtnBe) {
                LocalSys.hideWaitingDialog();
                String code = ((TextView)v.findViewById(R.id.Arrbe_Billid)).getText().toString();
                queryBill(code);
            }
        });

        // mBtnAr is first set to the other tab so that changeTab(mBtnBe) passes its early return,
        // styles both buttons, assigns mAdapter and starts the first load; mAdapter stays null
        // until then.
        mBtnAr = mBtnEd;
        changeTab(mBtnBe);
    }

    private void queryBill(String code) {
        // Empty input is ignored; ParseNo turns the code into request parameters, or gives null
        // for an unrecognised code, which shows an error toast instead of sending a request.
        if (TextUtils.isEmpty(code))  return;
        HashMap<String, String> dataMap = LocalSys.ParseNo(code, true);
        if (dataMap != null) {
            LocalSys.showWaitingDialog(mContext, "加载运单，请稍候...");
            // The reply comes back to onPostSuccess tagged POST_INFO, where the base call hides
            // this waiting dialog.
            ThreadPool.execute(new ThreadPost(ArrivedActivity.this, "TmArrive/query", dataMap, POST_INFO));
        } else {
            ToolToast.error(mContext, "无法识别的条码", 3000).show();
        }
    }

    @Override
    public void onScanSuccess(String code) {
        queryBill(code);
    }

    private void setInfo(JSONObject obj) {
        mTagInfo.fill(obj);
        // getIntValue yields 0 when tid is absent, so filling with an empty object, as Pop_Close
        // does, clears tid.
        tid = obj.getIntValue("tid");
        ViewTag.setRadioVal(mRdoIsps, mTagInfo.get("isps"));
        ViewTag.setRadioVal(mRdoIsth, mTagInfo.get("isth"));
        // The isth choice is editable only when istrip is the string "1"; each radio button is set
        // in turn because setEnabled on the group does not reach its children.
        mRdoIsth.setEnabled("1".equals(obj.getString("istrip")));
        for (int i = 0; i < mRdoIsth.getChildCount(); i++) mRdoIsth.getChildAt(i).setEnabled(mRdoIsth.isEnabled());
    }

    private OverScrollListView createScrollViewer(int xViewId) {
        OverScrollListView view = findViewById(xViewId);
        // Header and footer are inflated without a parent and handed to the list, which shows them
        // during pull-to-refresh and load-more.
        View headerView = getLayoutInflater().inflate(R.layout.xview_header, null);
        View footerView = getLayoutInflater().inflate(R.layout.xview_footer, null);
        view.setPullToRefreshHeaderView(headerView);
        view.setPullToLoadMoreFooterView(footerView);

        view.setOnRefreshListener(this);
        view.setOnLoadMoreListener(this);
        return view;
    }

    private void changeTab(View curBtn) {
        // Selecting the tab that is already active returns at once, so it does not reload the
        // list.
        if (curBtn == mBtnAr) return;

        changeButtonStyle(mBtnAr, false);
        changeButtonStyle(curBtn, true);

        if(curBtn == mBtnBe ) {
            xView.setAdapter(mAdapter = mBeAdapter);
        } else {
            xView.setAdapter(mAdapter = mEdAdapter);
        }

        mBtnAr = curBtn;
        // Each tab keeps its own adapter and page state; startRefreshManually leads to onRefresh,
        // which sets the refresh flag and loads through loadData.
        xView.startRefreshManually(null);
    }

    private void changeButtonStyle(View btnView, boolean bSelected) {
        TextView curTab;
        int textColor = bSelected ? R.color.tab_text_active : R.color.tab_text_normal;
        textColor = this.getResources().getColor(textColor);

        // Each tab button must be a LinearLayout whose first child is the TextView to restyle, or
        // these casts throw ClassCastException.
        LinearLayout ll = (LinearLayout) btnView;
        curTab = (TextView) ll.getChildAt(0);

        curTab.setTextColor(textColor);
        curTab.setSelected(bSelected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // 8 is the request code used when starting the camera for Pop_Photo; a cancelled capture
        // is not RESULT_OK and uploads nothing. The base onActivityResult is not called here, so
        // its photo grid routing does not run for this screen.
        if(resultCode == RESULT_OK && requestCode == 8) {
            Hashtable<String, String> files = new Hashtable<>();
            // The upload map is keyed by file name and holds the full path, e.g. pic
            // 4##12##B7-x.jpg maps to getExternalFilesDir(null) + "/4##12##B7-x.jpg".
            files.put(pic, getExternalFilesDir(null) +"/"+ pic);
            new ProgressUpload(mContext, "Rtnphoto").execute(null, files);
        }
    }

    private void loadData() {
        HashMap<String, String> maps = new HashMap<>();
        // The page number comes from the adapter's nextPage, and the endpoint suffix picks the
        // list: jd for mBeAdapter, dp otherwise, giving TmArrive/listjd or TmArrive/listdp.
        maps.put("page", String.valueOf(mAdapter.nextPage()));
        String gUrl = String.format("TmArrive/list%s", mAdapter == mBeAdapter ? "jd" : "dp");
        ThreadPool.execute(new ThreadPost(ArrivedActivity.this, gUrl, maps, POST_LIST));
    }

    @Override
    public void onLoadMore() {
        // Posting to the list runs the flag change and request on the UI thread after the gesture
        // callback; the load-more flag tells onPostSuccess to close the footer animation.
        xView.post(() -> {
            mAdapter.setLoadMore(true);
            loadData();
        });
    }

    @Override
    public void onRefresh(Object object) {
        xView.post(new Runnable() {
            @Override
            public void run() {
                // The refresh flag is how onPostSuccess knows to stop the header animation when
                // the reply arrives.
                mAdapter.setRefresh(true);
                loadData();
            }
        });
    }

    @Override
    public void onRefreshAnimationEnd() {}

    @Override
    public void onPostSuccess(Message msg) {
        // The base call hides the waiting dialog before any branch runs.
        super.onPostSuccess(msg);
        JSONObject root = (JSONObject) msg.obj;

        switch (msg.what) {
            case POST_INFO:
                // status 1 is success; otherwise the server's info text is shown, or a fixed error
                // when it is empty.
                if(root.getInteger("status") == 1) {
                    showPop(mBaseCode, mPopView);
                    setInfo(root.getJSONObject("data"));
                }else if(TextUtils.isEmpty(root.getString("info"))) {
                    ToolToast.error(mContext, "发生错误，无法加载运单", 3000).show();
                }else {
                    ToolToast.info(mContext, root.getString("info"), 3000).show();
                }
                break;
            case POST_LIST:
                if (root.getInteger("status") == 1) {
                    JSONObject data = root.getJSONObject("data");
                    // The reply's page becomes the adapter's current page and pc is the page
                    // count; load-more stays on only while page is below pc, e.g. page 2 of pc 3
                    // keeps it on and page 3 of 3 turns it off.
                    mAdapter.setPage(data.getInteger("page"));
                    int pc = data.getInteger("pc");

                    mAdapter.setData(data.getJSONArray("list"));
                    mAdapter.notifyDataSetChanged();
                    xView.enableLoadMore(!(mAdapter.getPage() >= pc));
                } else {
                    // A failed or empty page turns load-more off and shows the server message or a
                    // default one.
                    xView.enableLoadMore(false);
                    ToolToast.info(mContext,!TextUtils.isEmpty(root.getString("info"))?root.getString("info")
                            :"没有数据了",3000).show();
                }

                // Whichever gesture started the request is finished here on both outcomes, and its
                // flag is cleared so a later reply does not finish it again.
                if(mAdapter.hasLoadMore()) {
                    xView.finishLoadingMore();
                    mAdapter.setLoadMore(false);
                }
                if(mAdapter.hasRefresh()) {
                    xView.finishRefreshing();
                    mAdapter.setRefresh(false);
                }
                break;
            case POST_SAVE:
                // The save result is only reported; the popup stays open and the list is not
                // reloaded.
                if(root.getInteger("status") == 1) {
                    ToolToast.success(mContext, "操作成功！").show();
                }else {
                    ToolToast.error(mContext, "操作失败：" + root.getString("info"), 3000).show();
                }
                break;
        }
    }

    /**
     * One listener serves every button of the screen and the popup, switching on the view id.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            HashMap<String, String> dataMap;
            switch (view.getId()) {
                case R.id.Arr_Edbtn:
                case R.id.Arr_Bebtn:
                    changeTab(view);
                    break;
                case R.id.Base_Query:
                    queryBill(mBaseCode.getText().toString());
                    break;
                case R.id.Base_Photo:
                // The toolbar photo button and the popup scan button both open the camera scanner
                // activity through the base class.
                case R.id.Pop_Scan:
                    scanByCamera();
                    break;
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Pop_Close:
                    // Filling with an empty object clears the shown fields and resets tid to 0
                    // before the popup closes.
                    setInfo(new JSONObject());
                    hidePop();
                    break;
                case R.id.Pop_Photo:
                    if(tid == 0) {
                        ToolToast.error(mContext, "请先选择或扫描运单", 3000).show();
                        return;
                    }
                    // The name joins 4, wid and bno with ## and ends with a new serial, e.g. wid
                    // 12 and bno B7 give 4##12##B7-<serial>.jpg.
                    pic = String.format("4##%s##%s-%s.jpg", mTagInfo.get("wid"),
                            mTagInfo.get("bno"),LocalSys.createSn());
                    // The photo is written to the app's external files folder, so the camera is
                    // started only when external storage is mounted.
                    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File outFile = new File(getExternalFilesDir(null), pic);
                        // The authority must match the package name plus ".fileProvider", as
                        // declared for this app's FileProvider. Otherwise getUriForFile throws.
                        Uri fileUri = FileProvider.getUriForFile(mContext, getPackageName() + ".fileProvider", outFile);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("orientation", 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // The result comes back to onActivityResult with request code 8.
                        startActivityForResult(intent, 8);
                    }else {
                        ToolToast.error(mContext, "存储卡不存在，无法调用相机拍照！", 3000).show();
                    }
                    break;
                case R.id.Pop_Save:
                    if(tid == 0)	{
                        ToolToast.error(mContext, "请先扫描或选择运单！", 3000).show();
                        return;
                    }
                    LocalSys.showWaitingDialog(mContext, "请稍候，正在保存数据...");
                    dataMap = new HashMap<>();
                    // wid and tid are sent as the strings held by the popup's tags, not the int
                    // field; the radio values are whatever is checked at save time.
                    dataMap.put("wid", mTagInfo.get("wid"));
                    dataMap.put("tid", mTagInfo.get("tid"));
                    dataMap.put("isps", ViewTag.getRadioVal(mRdoIsps));
                    dataMap.put("isth", ViewTag.getRadioVal(mRdoIsth));
                    // The reply comes back as POST_SAVE.
                    ThreadPool.execute(new ThreadPost(ArrivedActivity.this, "TmArrive/save", dataMap, POST_SAVE));
                    break;
            }
        }
    }
}
