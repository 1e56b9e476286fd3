/*
 * Signs and posts device-initialization requests over HTTPS and turns the replies into a
 * bind-server model or a loaded protocol. One shared instance holds the Android context that
 * setContext stores and that each request hands to HttpUtils.doHttpsPost and ProtocolManager. That
 * context stays null until setContext runs. Each request puts its fields into a map and derives a
 * sign from the URL, the reordered fields and AppInfo.APP_SECRET through generateSign. It then
 * posts the same values plus the sign. A static timestamp, fixed at class load, goes out with
 * every request and is replaced only when a reply carries TIMESTAMP_ERROR with a numeric data
 * field.
 */
package com.calsalio.core.core.https;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.calsalio.core.AppInfo;
import com.calsalio.core.core.protocol.ProtocolManager;
import com.calsalio.core.core.protocol.model.ProtocolDataModel;
import com.calsalio.core.model.RetModel;
import com.calsalio.core.model.ServerModel;
import com.calsalio.core.utils.GsonUtils;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.SystemInfoUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HetHttpApi
{

    private Context  context = null;
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built object.
     */
    private static volatile HetHttpApi instance = null;
    /**
     * Shared by all callers of the single instance; within this class processError is its only
     * writer after class load, so every request repeats the same value until a correction arrives.
     */
    private static Long mTimestamp = System.currentTimeMillis();


    /**
     * Reply code for a rejected timestamp; processError then takes the corrected value from the
     * reply's data field.
     */
    public static final int TIMESTAMP_ERROR=100010104;

    public static HetHttpApi getInstance()
    {
        if (instance == null){
            synchronized (HetHttpApi.class){
                if (instance == null){
                    instance = new HetHttpApi();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Returns the server data only when the reply is non-empty, parses, has code 0 and non-null
     * data; any other outcome gives null, and an empty mac throws. A TIMESTAMP_ERROR reply also
     * gives null after the timestamp is corrected, so the caller must call again to send the new
     * value.
     */
    public  ServerModel getAuthServer(String mac, String deviceCode,String moduleType) throws Exception
    {
        if(TextUtils.isEmpty(mac)){
            throw new Exception("mac is null");
        }
        String timestamp = String.valueOf(mTimestamp);
        Map<String,String> mParam = new HashMap<>();
        mParam.put("appId",AppInfo.APPID);
        mParam.put("timestamp",timestamp);
        mParam.put("mac",mac.toUpperCase());
        mParam.put("deviceCode",deviceCode);
        mParam.put("moduleType",moduleType);
        String apiUrl = AppInfo.host+"/v1/device/init/getSDKBindConfig";
        if(AppInfo.isOpen){
            apiUrl = AppInfo.openhost + "/v1/init/getSDKBindConfig";
        }
        // The sign is computed before it is added to the map, so it covers only the five request
        // fields, while the logged URL below also shows the sign.
        String sign = generateSign(apiUrl,mParam);
        System.out.println("generateSign:"+sign);
        mParam.put("sign",sign);
        Logc.w("uuuugetRequest:"+getRequest(apiUrl,mParam));

        // The posted list must repeat exactly the values that went into mParam; a field added here
        // but not to mParam first is left out of the sign.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appId",AppInfo.APPID));
        params.add(new BasicNameValuePair("timestamp",timestamp));
        params.add(new BasicNameValuePair("mac",mac.toUpperCase()));
        params.add(new BasicNameValuePair("deviceCode",deviceCode));
        params.add(new BasicNameValuePair("moduleType",moduleType));
        params.add(new BasicNameValuePair("sign",sign));
        String result = HttpUtils.doHttpsPost(context,apiUrl,params);
        if(!TextUtils.isEmpty(result)){
            Logc.w("uu!TextUtils.isEmpty(result)");
            Type type = new TypeToken<RetModel<ServerModel>>() {}.getType();
            Logc.w("uuType type = new TypeToken<RetModel<ServerModel>>() {}.getType()");
            RetModel<ServerModel> ret = GsonUtils.getGson().fromJson(result,type);
            if(ret != null && ret.getCode()==TIMESTAMP_ERROR ){ //时间戳错误,校正时间戳
                processError(result);
            }
            Logc.w("uuret="+ret+" "+RetModel.class.toString()+" "+ServerModel.class.toString());
            if(ret != null && ret.getCode() ==0  && ret.getData() != null){
                return ret.getData();
            }
        }
        return null;
    }
    /**
     *  处理错误
     */
    private void processError(String json){
        // Malformed JSON or a non-numeric data field throws JSONException, which is caught and
        // printed, so the timestamp keeps its old value.
        try {
            JSONObject jsonObject=new JSONObject(json);
            if(jsonObject==null){
                return;
            }
            if(jsonObject.has("code")){
                int code=jsonObject.getInt("code");
                if(code==TIMESTAMP_ERROR){
                    if(jsonObject.has("data")){
                        // Overwrites the shared timestamp for every later request from any caller.
                        mTimestamp=jsonObject.getLong("data");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true when the reply is non-empty and ProtocolManager.loadFromJson returns a model
     * for it, false otherwise; the loaded model itself is not returned.
     */
    public boolean getProtocol(String deviceCode) throws Exception{
        String timestamp = String.valueOf(mTimestamp);
        String apiUrl = AppInfo.host + "/v1/device/init/getProtocol";
        if(AppInfo.isOpen){
            apiUrl = AppInfo.openhost + "/v1/init/getProtocol";
        }
        Map<String,String> mParam = new HashMap<String,String>();
        mParam.put("appId",AppInfo.APPID);
        mParam.put("timestamp",timestamp);
        mParam.put("deviceCode",deviceCode);
        String sign = generateSign(apiUrl,mParam);
        System.out.println("generateSign:"+sign);
        mParam.put("sign",sign);
        Logc.w("uuuugetRequest:"+getRequest(apiUrl,mParam));


        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appId",AppInfo.APPID));
        params.add(new BasicNameValuePair("timestamp",timestamp));
        params.add(new BasicNameValuePair("deviceCode",String.valueOf(deviceCode)));
        params.add(new BasicNameValuePair("sign",sign));
        String result = HttpUtils.doHttpsPost(context,apiUrl,params);
        System.out.println("uuww获取协议:"+result);

        if(!TextUtils.isEmpty(result)){
            // Runs on every non-empty reply but changes the timestamp only for TIMESTAMP_ERROR;
            // loading is attempted either way.
            processError(result);//错误处理,校正时间戳
            ProtocolDataModel arr = ProtocolManager.getInstance().loadFromJson(context,result);
            if(arr != null ){
                return true;
            }
        }
        return false;
    }

    /**
     * 生成签名
     */
    private String generateSign(String apiUrl,Map<String,String> mParam){
        // Hashed text is POST, then apiUrl with no separator, then each key=value& pair, then the
        // secret right after the last &. For pairs a=1 and b=2 it is POST<apiUrl>a=1&b=2&<secret>,
        // and the result of SystemInfoUtils.getMD5 on it is the sign.
        StringBuilder sb = new StringBuilder("POST");
        sb.append(apiUrl);
        // Iteration follows the map this helper returns rather than the HashMap's own order.
        mParam = MapKeyComparator.sortMapByKey(mParam);
        String tmp;
        for (Iterator<String> it = mParam.keySet().iterator(); it.hasNext();)
        {
            tmp = it.next();
            sb.append(tmp).append("=").append(mParam.get(tmp)).append("&");
        }
        Logc.d("http.sign param",sb.toString());
        // The secret is appended after the log call above, so it never appears in the logged text.
        sb.append(AppInfo.APP_SECRET);
        return SystemInfoUtils.getMD5(sb.toString());
    }

    /**
     * Renders apiUrl?key=value& for each entry in the helper's order, keeping the trailing &;
     * values are not URL-encoded, and in this class the result only goes to the log.
     */
    private String getRequest(String apiUrl,Map<String,String>mParam){
        StringBuilder sb = new StringBuilder();
        sb.append(apiUrl);
        sb.append("?");
        mParam = MapKeyComparator.sortMapByKey(mParam);
        String tmp;
        for (Iterator<String> it = mParam.keySet().iterator();it.hasNext();){
            tmp = it.next();
            sb.append(tmp).append("=").append(mParam.get(tmp)).append("&");
        }
        return sb.toString();
    }
}
