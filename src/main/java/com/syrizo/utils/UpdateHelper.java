/*
 * Checks a version service for a newer build of the app, downloads the package and hands it to the
 * system installer. checkVersion posts to the service on the thread pool, and onPostSuccess passes
 * the reply's data to checkVersion(JSONObject). That method compares versions and may open a
 * confirm dialog. Confirming runs the download on a background thread that reports through the
 * handler, which dismisses the progress dialog and calls installApk. Installation proceeds only
 * when the downloaded package has this app's package name and the same signature set.
 */
package com.syrizo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public class UpdateHelper implements ThreadPost.OnPostListener {
    private Activity mContext;
    private String updUrl;
    private String apkUrl;
    ProgressDialog pd;
    public UpdateHelper(Activity context) {
        mContext = context;
        // The URL is built from LocalSys.HoDomain once, on construction, so a later change to that
        // value does not reach this instance.
        updUrl = String.format("http://my.%s/app/ver/c/tmsapp", LocalSys.HoDomain);
    }

    public void checkVersion() {
        if (TextUtils.isEmpty(updUrl)) {
            ToolToast.warning(mContext, "版本升级服务器未配置", 3000).show();
            return;
        }
        LocalSys.showWaitingDialog(mContext, "检查新版本...");
        // The wait dialog shown here is hidden in onPostSuccess.
        ThreadPool.execute(new ThreadPost(this, updUrl, new HashMap<>(), 0));
    }

    public void checkVersion(JSONObject obj) {
        String ver = getVersion();
        String upg = obj.getString("ver");
        // apkUrl is stored before any check so downLoadApk can use it once the dialog is
        // confirmed.
        apkUrl = obj.getString("url");
        if(TextUtils.isEmpty(ver)) {
            ToolToast.warning(mContext, "无法获取旧版本号", 3000).show();
        } else if(TextUtils.isEmpty(upg)) {
            ToolToast.info(mContext, "没有新版本", 3000).show();
        } else if(versionCompare(upg,ver)<=0 ) {
            ToolToast.success(mContext, "已经是最新版了", 3000).show();
        } else if(TextUtils.isEmpty(apkUrl)) {
            ToolToast.warning(mContext, "没有获取到新版本的下载地址", 3000).show();
        } else {
            showUpdateDialog();
        }
    }

    /**
     * 显示升级提示对话框
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("版本升级")
                .setMessage("检测到有新版本，点击确定进行更新")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downLoadApk();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 在子线程中下载apk程序
     */
    public void downLoadApk() {
        //显示进度条
        pd = new ProgressDialog(mContext);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        //启动子线程下载
        new Thread() {
            @Override
            public void run() {
                // what 0 carries the File and what -1 carries the exception message; the handler
                // branches on these values.
                Message msg = new Message();
                try {
                    File file = getFileFromServer();
                    msg.obj = file;
                    msg.what = 0;
                    // The two-second pause happens only after a successful download, before the
                    // result message is sent.
                    sleep(2000);
                } catch (Exception e) {
                    msg.what = -1;
                    msg.obj = e.getMessage();
                }
                handler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * 获取文件
     */
    public File getFileFromServer() throws Exception {
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Requires mounted external storage; otherwise the exception reaches downLoadApk and
            // is shown as a download failure.
            URL url = new URL(apkUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The connect timeout is 5 seconds. The progress maximum comes from the reported
            // content length, which is -1 when the server sends none.
            conn.setConnectTimeout(5000);
            //获取到文件的大小
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            // The file always has the same name in the app's external files directory, so each
            // download overwrites the previous one.
            File file = new File(mContext.getExternalFilesDir(null), "update.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            // Copies in 1 KB chunks and updates the progress bar with the running byte total after
            // each chunk.
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                //获取当前下载量
                pd.setProgress(total);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        else {
            throw new Exception("存储卡不存在");
        }
    }


    /**
     * Created with the object, so it uses the Looper of the thread that constructed the helper,
     * and the dialog dismissal and install run there.
     */
    private Handler handler = new Handler(msg -> {
        if(pd!=null) pd.dismiss();
        if(msg.what == 0) {
            installApk((File)msg.obj);
        } else {
            ToolToast.error(mContext, String.format("下载新版本失败，%s", msg.obj), 3000).show();
        }
        return false;
    });

    /**
     * 安装apk
     */
    protected void installApk(File file) {
        if(!file.exists()) return;
        // A package failing the check is deleted before the error is shown.
        if (!hasSameSignature(file)) {
            file.delete();
            ToolToast.error(mContext, "新版本安装包签名与当前应用不一致，无法安装", 3000).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N a file URI may not be passed to another app. A content URI from the
        // FileProvider with authority packageName + ".fileProvider" is used instead, with a read
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数三：与provider标签的authorities属性对应
            Uri contentUri = FileProvider.getUriForFile(mContext.getApplication().getApplicationContext(), mContext.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // The installer is started only if some activity handles the intent, but the process is
        // ended in either case.
        if (mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            mContext.startActivity(intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 安装包须与当前应用包名相同且签名一致
     */
    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo current = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Both the archive and the installed app must report at least one signature, otherwise
            // the check fails.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || current.signatures == null || current.signatures.length == 0) {
                return false;
            }
            if (!mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Signatures are compared as sets, so order does not matter, but the archive must have
            // exactly the same signatures as the installed app.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(current.signatures)));
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        JSONObject result = (JSONObject) msg.obj;
        // Any status other than 1 shows the server's info text as a warning, which may be empty.
        if(result.getInteger("status")==1) {
            checkVersion(result.getJSONObject("data"));
        } else {
            ToolToast.warning(mContext,
                    TextUtils.isEmpty(result.getString("info")) ? "" : result.getString("info"),
                    3000
            ).show();
        }
    }

    public String getVersion() {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            // An empty result makes checkVersion(JSONObject) warn that the old version is unknown.
            return "";
        }
    }


    /**
     * 比较两个版本号
     *
     * @param versionA 版本号1
     * @param versionB 版本号2
     * @return 1 A>B, -1 A<B, 0 A=B, -2 版本号格式不对
     */
    public static int versionCompare(String versionA, String versionB) {
        //版本号规则 由数字和点组成 如： 2 2.0 2.0.1  "2."或者"2.0.acd"则不符规则
        String regEx = "\\d+(\\.\\d+)*";
        Pattern pattern = Pattern.compile(regEx);
        if (!pattern.matcher(versionA).matches() || !pattern.matcher(versionB).matches()) {
            return -2;
        }

        String[] partsA = versionA.split("\\.");
        String[] partsB = versionB.split("\\.");

        int minLen = Math.min(partsA.length, partsB.length);
        int diff;
        for (int i = 0; i < minLen; i++) {
            // Segments compare as numbers, so "2.10" is newer than "2.9". A segment too large for
            // an int makes parseInt throw NumberFormatException.
            diff = Integer.parseInt(partsA[i]) - Integer.parseInt(partsB[i]);
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            }
        }
        // 公共部分相同时，较长版本号的剩余非零段决定大小
        for (int i = minLen; i < partsA.length; i++) {
            if (Integer.parseInt(partsA[i]) > 0) return 1;
        }
        for (int i = minLen; i < partsB.length; i++) {
            if (Integer.parseInt(partsB[i]) > 0) return -1;
        }
        // Reached when every extra segment is zero, so "2.0.0" equals "2", while "2.0.1" against
        // "2.0" has already returned 1.
        return 0;
    }
}
