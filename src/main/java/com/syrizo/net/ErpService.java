/*
 * Sends form-encoded POST requests to the App endpoints under LocalSys.ServerUrl and returns the
 * server's JSON reply, and downloads images. Transport, HTTP-status and parse failures are turned
 * into a local object with status -2 and an info message, so callers read status and info the same
 * way either way. The login and logout calls write their results into the static LocalSys fields
 * and persist them with saveConfig. Every POST carries the stored verify token, which login sets
 * and logout clears.
 */
package com.syrizo.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.utils.LocalSys;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ErpService {
    private String error = "";
    private String url = "";

    /**
     * 构造函数
     */
    public ErpService(){
        // Captured once per instance, so a later change to ServerUrl only reaches ErpService
        // objects created after it.
        this.url = LocalSys.ServerUrl + "/index.php?s=/App/";
    }

    /**
     * 获取错误信息
     */
    public String getError(){
        return this.error;
    }

    /**
     * 用户登录
     */
    public boolean userLogin(String user,String pass, boolean savePass){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("user",user);
        params.put("pass",pass);
        // httpPost adds the session, terminal, device and version fields to this map before
        // sending.
        JSONObject result = httpPost("Login",params);
        boolean isok = result.getInteger("status") == 1;
        if(!isok) {
            error = result.getString("info");
        } else {
            JSONObject data = result.getJSONObject("data");
            LocalSys.UserName  = user;
            LocalSys.UserPass  = savePass ? pass: "";  //保存密码
            LocalSys.RealName  = data.getString("name");
            LocalSys.UserMp    = data.getString("mp");
            LocalSys.UserCity  = data.getString("city");
            LocalSys.UserVerify= data.getString("verify");
            LocalSys.LoginTime = data.getString("ltime");

            // These keys are optional in the reply; when one is absent, the value already in
            // LocalSys is kept.
            if(data.containsKey("modules")) LocalSys.Modules     = data.getString("modules");
            if(data.containsKey("posrg"))   LocalSys.PosRegex    = data.getString("posrg");
            if(data.containsKey("boxrg"))   LocalSys.BoxRegex    = data.getString("boxrg");
            if(data.containsKey("billrg"))  LocalSys.RegBillRegex(data.getString("billrg"));
            if(data.containsKey("scancode"))LocalSys.ScanCode  = data.getString("scancode");
            if(data.containsKey("scansvr")) LocalSys.ScanSvr   = data.getString("scansvr");
            // Only a verify token that begins with "vh" gives type 1; for example "vh42" gives 1
            // and "u42" gives 0.
            LocalSys.UserType  = LocalSys.UserVerify.indexOf("vh") == 0 ? 1:0;  //所属车行
            // Persists the session fields set above, so a restart can reuse the token without
            // logging in again.
            LocalSys.saveConfig();
        }
        return isok;
    }

    /**
     * 检查用户是否已登录
     */
    public boolean userCheck() {
        // A valid session is judged only by status 1 for the stored token; the returned data is
        // not stored.
        JSONObject result = httpPost("Index",new HashMap<String, String>());
        boolean isok = result.getInteger("status") == 1;
        if(!isok) error = result.getString("info");
        else {
            JSONObject data = result.getJSONObject("data");
        }
        return isok;
    }

    /**
     * 用户退出
     */
    public boolean userLogout(){
        JSONObject result = httpPost("Login/logout",new HashMap<String, String>());
        boolean isok = result.getInteger("status") == 1;
        if(!isok) error = result.getString("info");
        // The token is cleared and saved whether or not the server confirmed the logout, so later
        // requests go out without it.
        LocalSys.UserVerify = "";  //防止用户登出不成功
        LocalSys.saveConfig();
        return isok;
    }

    /**
     * HTTP 获取图片
     */
    public Bitmap httpGet(String url){
        // A relative path such as "img/a.png" is resolved to ServerUrl + "/img/a.png".
        if(!LocalSys.IsUrl(url))
            url = String.format("%s/%s",LocalSys.ServerUrl,url);
        Bitmap result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.connect();
            // Only a 200 response is decoded; any other code leaves the result null.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream is = conn.getInputStream();
                result = BitmapFactory.decodeStream(is);
                is.close();
            }
            conn.disconnect();
        }catch(Exception ex){}
        return result;
    }

    /**
     * HTTP 提交请求
     */
    public JSONObject httpPost(String url, HashMap<String,String> params){
        JSONObject result = null;
        // These entries are written into the caller's map, which keeps them after the call.
        params.put("v",LocalSys.UserVerify);  //用户ID，需要进行身份验证
        params.put("tp","wms");               //手机终端判断
        params.put("dev",LocalSys.DeviceID);  //设备唯一ID UUID
        params.put("ver",LocalSys.Version);   //客户端版本号
        try {
            StringBuffer p = new StringBuffer();
            // Keys and values are URL-encoded as UTF-8, giving for example "v=abc&tp=wms", with
            // "&" only between pairs.
            for(String k:params.keySet()){ //格式：key1=xx&key2= ...
                p.append(String.format("%s%s=%s",p.length()>0?"&":"", URLEncoder.encode(k,"UTF-8"),URLEncoder.encode(params.get(k), "UTF-8")));
            }
            String param = p.toString(); //请求参数

            // A full address starting with "http", in any letter case, is used as given; a module
            // name such as "Login" becomes the base URL plus "Login".
            url = url.toLowerCase().startsWith("http")?url:this.url + url;
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(5000);  //超时时间（毫秒）
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);    //向服务器传(post)参数
            conn.setDoInput(true);
            conn.setUseCaches(false);  //禁止缓存
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("X-Requested-With", "xmlhttprequest");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The encoded body is pure ASCII, so its character count equals its byte count.
            conn.setRequestProperty("Content-Length", String.valueOf(param.length()));

            //2.向服务器提交数据
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is lossless here because the
            // body is ASCII.
            out.writeBytes(param);
            out.flush();
            out.close();

            //3.获取结果信息
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }
                return JSON.parseObject(response.toString()); //正常返回JSON
            } else {
                result = setError(String.format("服务器发生错误：%s",conn.getResponseCode()));
            }
        } catch (UnsupportedEncodingException e) { //其他任何异常，false+msg
            result = setError("编码失败："+e.getMessage());
        } catch (IOException e) {
            result = setError(String.format("网络通讯失败(IO)，%s",TextUtils.isEmpty(LocalSys.ServerUrl)?"服务器配置丢失，请重新登陆":e.getMessage()));
        } catch (JSONException e) {
            result = setError("通讯协议不匹配，可能功能尚未开通");
        } catch(Exception e){
            result = setError(String.format("无法连接服务器(%s)，%s",LocalSys.ServerUrl,e.getMessage()));
        }
        return result;
    }

    /**
     * Builds the same shape as a server reply, with status -2, so callers need no separate error
     * path.
     */
    private JSONObject setError(String msg){
        JSONObject result = new JSONObject();
        try {
            result.put("status",-2);
            result.put("data",null);
            result.put("info",msg);
        } catch (JSONException e) {
        }
        return result;
    }
}
