/*
 * Runs one ErpService POST on whatever thread executes this Runnable and hands the reply back
 * through a Handler bound to the thread that built the object. The constructor must therefore run
 * on a thread with a Looper, usually the main thread, so that onPostSuccess runs there. The what
 * value lets one listener tell several requests apart.
 */
package com.syrizo.net;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class ThreadPost implements Runnable {
    public interface OnPostListener {
        void onPostSuccess(Message msg);
    }
    private int          what = 0;                //消息的值
    private String       module;
    private ErpService   erpService;
    private OnPostListener  listener;
    private Handler      handler;
    private HashMap<String, String> params;

    public ThreadPost(OnPostListener lis, String mdl, HashMap<String, String> param)
    { initialize(lis, mdl, param, 0); }

    public ThreadPost(OnPostListener lis, String mdl, HashMap<String, String> param, int wht)
    { initialize(lis, mdl, param, wht); }

    private void initialize(OnPostListener lis, String mdl, HashMap<String, String> param, int wht) {
        this.erpService = new ErpService();
        this.listener = lis;
        this.module = mdl;
        this.params   = param;
        this.what     = wht;
        // The no-Looper Handler constructor binds to the constructing thread's Looper and throws
        // if that thread has none.
        this.handler  = new Handler(msg -> {
            if(listener != null)
                listener.onPostSuccess(msg);
            // Returning false lets the Handler's own handleMessage run as well after the listener.
            return false;
        });
    }

    @Override
    public void run() {
        Message msg = handler.obtainMessage();             //更新主线程
        // Blocking network call, so run must not execute on the main thread; msg.obj holds either
        // the server's JSON or a status -2 error object.
        msg.obj = erpService.httpPost(module, params);    //发送请求
        msg.what = what;                                   //标识是哪个任务
        handler.sendMessage(msg);
    }
}
