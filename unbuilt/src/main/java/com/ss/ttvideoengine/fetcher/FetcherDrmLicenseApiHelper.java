/*
 * Builds the request URL for a Widevine DRM license from an authorization string. getAPIString
 * first calls addHostToUrl, which gets a host from getHost. If the authorization is already a URL,
 * the host is swapped into it; otherwise the host and "?" are put in front of it. addParam then
 * appends device, app and key-id query parameters. getHost tries these in order: the configured
 * open API host, the host-selection result, the first top-host entry, and finally the built-in
 * default. Values from setKid and setParams are read only when getAPIString runs.
 */
package com.ss.ttvideoengine.fetcher;

import android.os.Build;
import android.text.TextUtils;

import com.ss.ttvideoengine.AppInfo;
import com.ss.ttvideoengine.InfoWrapper;
import com.ss.ttvideoengine.net.ChannelSelect;
import com.ss.ttvideoengine.utils.TTHelper;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FetcherDrmLicenseApiHelper {
    private final static String TAG = "FetcherDrmLicenseApiHelper";

    private String mKid;
    private String mAuthorization;
    /**
     * This holds a private copy of the caller's parameters and stays null until setParams receives
     * a non-empty map.
     */
    private HashMap<String, String> mParams;
    /**
     * Fixed at 4. It is passed as the version argument to ChannelSelect and returned by
     * getApiVersion.
     */
    private final int mApiVersion = 4;

    public FetcherDrmLicenseApiHelper(String authString){
        this.mAuthorization = authString;
        TTVideoEngineLog.d(TAG, "new FetcherDrmLicenseApiHelper authorization " + mAuthorization);
    }

    public void setKid(String kid){
        this.mKid = kid;
    }

    public void setParams(Map<String, String> paramsMap){
        // A null or empty map leaves any earlier parameters in place instead of clearing them.
        if (paramsMap == null || paramsMap.isEmpty()) return;
        // Because the entries are copied, later changes to the caller's map do not reach the URL.
        mParams = new HashMap<>();
        mParams.putAll(paramsMap);
    }

    public String getAuthorization(){
        return mAuthorization;
    }

    public String getAPIString(){
        // An empty authorization yields null, because both the URL and its query start from it.
        if (TextUtils.isEmpty(mAuthorization)){
            TTVideoEngineLog.d(TAG, "getAPIString null");
            return null;
        }
        String url = addHostToUrl();
        String apiString = addParam(url, mKid);
        TTVideoEngineLog.d(TAG, "getAPIString " + apiString);
        return apiString;
    }

    private String addHostToUrl(){
        String host = getHost();
        TTVideoEngineLog.d(TAG, "getHost " + host);
        boolean hostEmpty = TextUtils.isEmpty(host);
        // With no host found, the authorization is used unchanged as the URL.
        if (hostEmpty){
            return mAuthorization;
        }else if (mAuthorization.startsWith("http")){
            String urlNew = TTHelper.replaceHostInURL(mAuthorization, host);
            if (TextUtils.isEmpty(urlNew)){
                //替换host失败，直接返回mAuthorization
                return mAuthorization;
            }
            return urlNew;
        } else {
            StringBuilder urlNew =new StringBuilder();
            // A host that already starts with "http" is used as it stands, so no second scheme is
            // added.
            if (host.startsWith("http")){
                urlNew.append(host);
            }else{
                urlNew.append("https://");
                urlNew.append(host);
            }
            urlNew.append("?");
            urlNew.append(mAuthorization);
            return urlNew.toString();
        }
    }

    private String getHost(){
        //首先判断客户端是否设置openApiHostName 或者 ttvideoengine自动选路的结果，最后取defaultVodTopHostV2

        if (!TextUtils.isEmpty(AppInfo.mOpenApiHostName)){
            return AppInfo.mOpenApiHostName;
        }

        // The host list is registered under the API version right before selection, so selection
        // sees the current top-host array.
        if (InfoWrapper.getUseHostSelect()) {
            //如果ttvideoengine自动选路功能打开，用topHostArrayV2选路
            ChannelSelect.getInstance().setHostList(mApiVersion, InfoWrapper.getTopHostArrayV2());
            String bestHost = ChannelSelect.getInstance().selectNext(mApiVersion, null);
            if (!TextUtils.isEmpty(bestHost)) return bestHost;
        }

        // This is also reached when host selection is off or returns an empty host.
        JSONArray topHostArray = InfoWrapper.getTopHostArrayV2();
        //如果topHostArrayV2没有数据，返回内置的defaultVodTopHostV2
        if (!TTHelper.isEmpty(topHostArray)){
            // topHostArrayV2不为空，取topHost作为域名
            Object objTopHost = topHostArray.opt(0);
            // A non-string first entry is skipped, and the built-in default is used instead.
            if (objTopHost instanceof String) {
                return (String)objTopHost;
            }
        }
        return AppInfo.getDefaultVodTopHostV2();
    }

    private String addParam(String url, String kid) {
        Map<String, String> urlParams;
        // When caller parameters exist, the fixed keys are written into mParams itself. They stay
        // there for later calls and overwrite any caller entry with the same name.
        if (mParams != null && !mParams.isEmpty()) {
            urlParams = mParams;
        }
        else {
            urlParams = new HashMap<>();
        }
        urlParams.put("device_type", Build.MODEL);
        urlParams.put("device_platform", "android");
        urlParams.put("aid", InfoWrapper.getAppID());
        urlParams.put("Kid", kid);
        urlParams.put("ThirdPartyDrmType", "widevine");

		// device_id and version_code are added only when non-empty, so they are left out rather
		// than sent as blanks.
		String deviceID = InfoWrapper.getDeviceID();
		if (!TextUtils.isEmpty(deviceID)) {
			urlParams.put("device_id", deviceID);
		}
		if (!TextUtils.isEmpty(AppInfo.mAppVersion)) {
			urlParams.put("version_code", AppInfo.mAppVersion);
		}
        StringBuilder finalUrl = new StringBuilder(url);
        // Each pair is prefixed with "&" and only its value is URL-encoded. Parameter order
        // follows HashMap iteration order, not insertion order.
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            finalUrl.append(String.format("&%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue())));
        }
        return finalUrl.toString();
    }

    public int getApiVersion(){
        return mApiVersion;
    }
}
