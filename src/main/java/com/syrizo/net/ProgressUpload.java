/*
 * Uploads form fields and image files to an App module as one multipart POST on a background
 * thread, while a horizontal progress dialog shows the share of bytes sent. doInBackground
 * compresses each listed image into the temp directory, httpPost streams the text fields and then
 * the compressed files, and the temp files are deleted after the post. onPostExecute closes the
 * dialog and either passes the JSON to the registered OnDataFinishedListener or, when none is set,
 * records the status in LocalSys and shows a toast. Failures come back as a status -2 object, as
 * in ErpService.
 */
package com.syrizo.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.tools.ToolBitmap;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;

public class ProgressUpload extends AsyncTask<Hashtable<String, String>, Integer, JSONObject> {

    private Activity context;
    private String url; //URL路径
    private ProgressDialog progressDialog;
    private OnDataFinishedListener onDataFinishedListener;

    /**
     * Shared scratch directory for compressed images; clearTempDir deletes every plain file in it.
     */
    public static String PATH = Environment.getExternalStorageDirectory() + "/temp/";

    public ProgressUpload(Activity act, String mdl) {
        this.context = act;
        // Built from ServerUrl at construction time, like the base URL in ErpService.
        this.url = LocalSys.ServerUrl + "/index.php?s=/App/" + mdl;
    }

    public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener) {
        this.onDataFinishedListener = onDataFinishedListener;
    }

    @Override
    protected void onPreExecute() {
        // Created here on the UI thread and dismissed in onPostExecute; it cannot be cancelled, so
        // it stays up until the task finishes.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("上传中....");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Receives the 0 to 100 percentages published from httpPost.
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        progressDialog.dismiss();
        // With a listener set, the listener alone handles the outcome and no toast is shown.
        if (null != onDataFinishedListener) {
            if (result != null) {
                onDataFinishedListener.onDataSuccess(result);
            } else {
                onDataFinishedListener.onDataFailed();
            }
        } else {
            LocalSys.setFlag(result.getInteger("status"));
            if (LocalSys.getFlag() == 1) {
                ToolToast.success(this.context, "上传成功", 3000).show();
            } else {
                ToolToast.info(this.context, result.getString("info"), 3000).show();
            }
        }
    }

    @Override
    protected JSONObject doInBackground(Hashtable<String, String>... params) {
        // execute must be given two tables, text fields first and files second, because index 1 is
        // read directly.
        Hashtable<String, String> parms = params[0] == null ? new Hashtable<String, String>() : params[0];
        Hashtable<String, String> files = params[1] == null ? new Hashtable<String, String>() : params[1];
        Hashtable<String, File> files2 = new Hashtable<String, File>();

        //处理文件流
        if (!ProgressUpload.makeTempDir()) {
            // The directory must exist before compressImage writes its output there.
            return setError("创建临时压缩目录失败！");
        }

        for (String n : files.keySet()) {
            String p = files.get(n); //文件路径+名称
            String f = new File(p).getName(); //文件名称
            File t = null;
            try {
                File src = new File(p);
                if (!src.exists()) {
                    return setError("要上传的文件不存在：" + f);
                }
                // The upload sends the compressed copy, not the original file.
                t = new File(ToolBitmap.compressImage(p)); //压缩临时文件路径
            } catch (Exception ex) {
                return setError("压缩图片出错！");
            }
            // When a file's key equals its own path, the bare file name becomes the key; the key
            // is later sent as the multipart filename.
            files2.put(n.equals(p) ? f : n, t);
        }

        JSONObject result = httpPost(parms, files2);
        // Runs after every completed post, whether it succeeded or not.
        ProgressUpload.clearTempDir(); //清空临时文件
        return result;
    }

    public JSONObject httpPost(Hashtable<String, String> params, Hashtable<String, File> files) {
        JSONObject result = null;
        // Current time in hex, for example "----18c2f3a1b00", so the delimiter changes with each
        // request.
        String boundary = "----" + Long.toHexString(Calendar.getInstance().getTimeInMillis());

        // Adds the session token and device ID to the caller's field table.
        params.put("v", LocalSys.UserVerify);
        params.put("dev", LocalSys.DeviceID);  //设备唯一ID UUID
        try {
            StringBuffer p = new StringBuffer();
            // Each text field becomes a part with its own boundary line, a name header, a blank
            // line and then the value.
            for (String k : params.keySet()) { //multipart 文本字段
                p.append(String.format("--%s%s", boundary, "\r\n"));
                p.append(String.format("Content-Disposition: form-data; name=\"%s\"%s%s", k, "\r\n", "\r\n"));
                p.append(params.get(k));
                p.append("\r\n");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setConnectTimeout(10000);  //超时时间（毫秒）
            conn.setDoOutput(true);  //向服务器传(post)参数
            conn.setDoInput(true);
            conn.setUseCaches(false);  //禁止缓存
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("X-Requested-With", "xmlhttprequest");

            conn.setRequestMethod("POST");
            // The server splits the body on this boundary; the closing "--boundary--" line is
            // written after the last file.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            //2.向服务器提交数据
            long length = 0, total = 0;
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(p.toString().getBytes());
            // The text fields count as already sent, so progress starts above zero when there is
            // text.
            total += p.length(); //文本数据长度
            length = total;

            if (null != files) {
                for (String k : files.keySet()) {
                    // Total is the text length plus every compressed file's size, all summed
                    // before any file bytes are written.
                    total += files.get(k).length();  //文件长度
                }

                for (String k : files.keySet()) {
                    out.writeBytes(String.format("--%s%s", boundary, "\r\n"));
                    // All files share the part name Filedata[], so the server receives them as one
                    // array; the table key becomes the filename.
                    out.writeBytes(String.format("Content-Disposition: form-data; name=\"Filedata[]\"; filename=\"%s\"%s", k, "\r\n"));
                    out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

                    File sends = files.get(k);
                    FileInputStream fIn = new FileInputStream(sends.getAbsolutePath());
                    byte[] bs = new byte[1024];
                    int len = -1;
                    while ((len = fIn.read(bs)) != -1) {
                        out.write(bs, 0, len);
                        length += len; //已传输多少
                        // With 100 bytes of text and one 1900-byte file, the first 1024-byte read
                        // gives 1124 * 100 / 2000 = 56 percent.
                        publishProgress((int) (length * 100 / total));
                    }
                    fIn.close();
                    out.writeBytes("\r\n");
                }
            }
            out.writeBytes(String.format("--%s--%s", boundary, "\r\n"));
            out.flush();
            out.close();
            // Ensures the bar reaches 100 even when no files were sent.
            publishProgress(100);

            //3.获取结果信息
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }
                return JSON.parseObject(response.toString()); //正常返回JSON
            } else {
                result = setError(String.format("服务器发生错误：%s", conn.getResponseCode()));
            }
        } catch (UnsupportedEncodingException e) { //其他任何异常，false+msg
            result = setError("编码失败：" + e.getMessage());
        } catch (IOException e) {
            result = setError("网络通讯失败(IO)，" + e.getMessage());
        } catch (JSONException e) {
            result = setError("无法识别服务器返回的信息，通讯协议不匹配！");
        } catch (Exception e) {
            result = setError("上传失败(未知错误)，服务器：" + LocalSys.ServerUrl);
        }
        return result;
    }

    /**
     * Gives failures the same status/data/info shape as a server reply.
     */
    private JSONObject setError(String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", -2);
            result.put("data", null);
            result.put("info", msg);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * 创建临时压缩目录
     */
    public static boolean makeTempDir() {
        File dir = new File(PATH);
        // Only the last path level is created; true if the directory already exists or was just
        // made.
        return (dir.exists() || dir.mkdir());
    }

    /**
     * 清空压缩的临时文件
     */
    public static void clearTempDir() {
        File dir = new File(PATH);
        if (dir.exists() && dir.isDirectory()) {
            File[] tmps = dir.listFiles();
            // Only files are deleted; subdirectories and their contents stay.
            for (File f : tmps) {
                if (f.isFile()) f.delete();
            }
        }
    }
}
