/*
 * Makes the SDK's calls to its API server through one shared Apache HttpClient. A caller builds an
 * HttpPost, sets headers with setHeaders and attaches parameters with addParams. addParams adds
 * the app and channel identity, turns the whole map into JSON and sends it AES-encrypted in a
 * single "encrypt" field, as a form or, when a file is given, as multipart. The request then runs
 * on getHttpClient. Replies are read either as Gson-mapped Result objects through fromResponse or,
 * in the two request methods here, as JSON whose "result" field holds an encrypted inner JSON.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.Authorizer;
import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.http.Result;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Keys of the reply envelope: RESULT is read from the outer JSON, and RESULT_CODE and
     * RESULT_DATA from the decrypted inner one.
     */
    private static final String RESULT = "result";
    private static final String RESULT_CODE = "result_code";
    private static final String RESULT_DATA = "result_data";

    /**
     * Created once in getHttpClient under the class lock and shared by every request made through
     * this class.
     */
    private static DefaultHttpClient httpClient;
    private static final int RETRY_COUNT = 3;
    private static final int DEFAULT_MAX_CONNECTIONS = 30;
    private static final int DEFAULT_SOCKET_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    private static final int DEFAULT_HOST_CONNECTIONS = 10;

    /**
     * A 200 with a body is parsed by Gson, and un-gzipped first when Content-Encoding says gzip.
     * Any other status gives a new instance carrying only that status as result_code; a 404, for
     * example, yields result_code 404. Parse failures fall through to the same empty result. The
     * method returns null only when cls cannot be created with its no-argument constructor.
     */
    public static <T extends Result> T fromResponse(HttpResponse httpResponse, Class<T> cls) {
        HttpEntity entity = httpResponse == null ? null : httpResponse.getEntity();
        InputStream inputStream = null;
        T t = null;
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (entity != null) {
            try {
                if (statusCode == HttpStatus.SC_OK) {
                    Gson gson = new Gson();
                    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().toLowerCase().equals("gzip")) {
                        inputStream = new GZIPInputStream(entity.getContent());
                        // The gzip branch parses straight from the stream, so unlike the plain
                        // branch it does not log the body.
                        t = gson.fromJson(new InputStreamReader(inputStream), cls);
                    } else {
                        String result = EntityUtils.toString(entity);
                        LogUtils.d("http", "rs = " + result);
                        t = gson.fromJson(result, cls);
                    }
                } else {
                    // No parsing is done for a non-200 status; the caller learns the HTTP status
                    // only through result_code.
                    t = cls.newInstance();
                    t.setResult_code(statusCode);
                }
                return t;
            } catch (IllegalStateException e) {
                LogUtils.w("IllegalStateException:" + e.getMessage());
            } catch (IOException e) {
                LogUtils.w("IOException:" + e.getMessage());
            } catch (JsonSyntaxException e) {
                LogUtils.w("JsonSyntaxException:" + e.getMessage());
            } catch (InstantiationException e) {
                LogUtils.w("InstantiationException:" + e.getMessage());
            } catch (IllegalAccessException e) {
                LogUtils.w("IllegalAccessException:" + e.getMessage());
            } finally {
                try {
                    // This runs on every path through the try, including the return above, so the
                    // body is always consumed and the connection goes back to the pool.
                    entity.consumeContent();
                } catch (IOException e) {
                }

                if (inputStream instanceof GZIPInputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // No entity or parsing failed: return an empty result carrying the HTTP status code
        try {
            // Reached when there is no entity or a listed exception was caught. A 200 whose body
            // is not valid JSON therefore comes back as an empty result with result_code 200.
            t = cls.newInstance();
            t.setResult_code(statusCode);
            return t;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    /**
     * Any exception from Gson gives an empty instance with result_code 0. Gson returns null for an
     * empty string, and that null is passed back unchanged.
     */
    public static <T extends Result> T fromResponse(String result, Class<T> cls) {
        Gson gson = new Gson();
        T t = null;
        try {
            t = gson.fromJson(result, cls);
        } catch (Exception e) {
            try {
                t = cls.newInstance();
                t.setResult_code(0);
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
            }
        }
        return t;
    }

    /**
     * Set both as the client default in getHttpClient and as an explicit header in setHeaders.
     */
    private static final String DEFAULT_USER_AGENT = "android/sdk-V1.0.20_1429";

    /**
     * Adds the same five identity values as the multipart overload below, unencrypted. A null list
     * is skipped.
     */
    public static void addCommonParams(Context context, List<NameValuePair> params) {
        if (params == null) {
            return;
        }
        params.add(new BasicNameValuePair("udid", AndroidUtils.getAndroidId(context)));
        params.add(new BasicNameValuePair("app_id", PreferencesUtils.getAppId(context)));
        params.add(new BasicNameValuePair("app_key", PreferencesUtils.getAppKey(context)));
        params.add(new BasicNameValuePair("channel_id", PreferencesUtils.getChannelId(context)));
        params.add(new BasicNameValuePair("channel_key", PreferencesUtils.getChannelKey(context)));
    }

    /**
     * This overload returns early on a null context rather than a null entity. An encoding failure
     * is logged, and parts added before it stay in place.
     */
    public static void addCommonParams(Context context, MultipartEntity entity) {
        if (context == null) {
            return;
        }
        try {
            entity.addPart("udid", new StringBody(AndroidUtils.getAndroidId(context), Constants.UTF_8));
            entity.addPart("app_id", new StringBody(PreferencesUtils.getAppId(context), Constants.UTF_8));
            entity.addPart("app_key", new StringBody(PreferencesUtils.getAppKey(context), Constants.UTF_8));
            entity.addPart("channel_id", new StringBody(PreferencesUtils.getChannelId(context), Constants.UTF_8));
            entity.addPart("channel_key", new StringBody(PreferencesUtils.getChannelKey(context), Constants.UTF_8));
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
        }

    }

    public static void addParams(Context context, HttpPost post, HashMap<String, String> params) {
        addParams(context, post, params, null);
    }

    /**
     * Writes into the caller's map, adding seven keys and overwriting any of the same name; a null
     * map is replaced by a new one. For example, {"uid":"5"} goes out as eight keys inside one
     * encrypted string. If building the entity fails, the post is left without a body.
     */
    public static void addParams(Context context, HttpPost post, HashMap<String, String> params, File file) {

        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("ysx_ua", AndroidUtils.getPhoneInfo());
        params.put("ysx_os", "1");
        params.put("ysx_appid", PreferencesUtils.getAppId(context));
        params.put("ysx_appkey", PreferencesUtils.getAppKey(context));
        params.put("channel_key", PreferencesUtils.getChannelKey(context));
        params.put("channel_id", PreferencesUtils.getChannelId(context));
        params.put("ysx_version", "sdk_V1.0.20_1429");

        // All parameters are sent as one AES-encrypted JSON payload
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        // HTML escaping is off, so characters such as <, > and = stay literal in the JSON. Pretty
        // printing adds line breaks and indentation before encryption.
        String json = gson.toJson(params);
        // The two request methods below decrypt replies with the same key string given to
        // AES.decrypt.
        String encrypt = AES.encrypt("YOUR_AES_KEY_16B", json);
        try {
            if (file != null) {
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("encrypt", new StringBody(encrypt, Constants.UTF_8));
                reqEntity.addPart("file", new FileBody(file));
                post.setEntity(reqEntity);
            } else {
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("encrypt", encrypt));
                post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Built once under the class lock. It waits 1 second for a free pooled connection, allows 20
     * seconds for connect and for each read, and caps connections at 10 per host and 30 overall.
     */
    public static HttpClient getHttpClient() {
        synchronized (HttpUtils.class) {
            if (httpClient == null) {
                HttpParams params = new BasicHttpParams();
                ConnManagerParams.setTimeout(params, 1000L);

                // default connection and socket timeout of 20 seconds
                HttpConnectionParams.setConnectionTimeout(params, DEFAULT_SOCKET_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
                ConnPerRoute connPerRoute = new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS);
                ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
                ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);

                HttpProtocolParams.setUseExpectContinue(params, true);
                HttpConnectionParams.setStaleCheckingEnabled(params, true);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");
                // Redirects are not followed, so a 3xx reply reaches the caller as is;
                // fromResponse turns it into an empty result with that status.
                HttpClientParams.setRedirecting(params, false);
                HttpProtocolParams.setUserAgent(params, DEFAULT_USER_AGENT);
                // disable Nagle algorithm
                HttpConnectionParams.setTcpNoDelay(params, true);
                // set socket buffer to 8192
                HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);

                // Create and initialize scheme registry
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                // Create an HttpClient with the ThreadSafeClientConnManager.
                // This connection manager must be used if more than one thread
                // will be using the DefaultHttpClient
                ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                httpClient = new DefaultHttpClient(cm, params);
                httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
                    @Override
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        boolean retry = false;
                        // Only a NoHttpResponseException is retried. executionCount counts failed
                        // runs, so counts 1 to 3 retry and the 4th failure stops, giving at most
                        // four attempts.
                        if (exception instanceof NoHttpResponseException && executionCount <= RETRY_COUNT) {
                            LogUtils.i("NoHttpResponseException retry count = " + executionCount);
                            retry = true;
                        }
                        return retry;
                    }
                });
            }
            return httpClient;
        }
    }

    /**
     * Defaults the Content-Type to a URL-encoded form.
     */
    public static void setHeaders(HttpRequestBase httpRequestBase, String oAuthorization) {
        setHeaders(httpRequestBase, "application/x-www-form-urlencoded", oAuthorization);
    }

    /**
     * Headers are replaced rather than added. When contentType is null or empty, no Content-Type
     * is set here, so the client takes it from the entity, which for multipart includes the
     * boundary.
     */
    public static void setHeaders(HttpRequestBase httpRequestBase, String contentType, String oAuthorization) {
        if (!TextUtils.isEmpty(oAuthorization)) {
            httpRequestBase.setHeader("Authorization", oAuthorization);
        }
        httpRequestBase.setHeader("User-Agent", DEFAULT_USER_AGENT);
        if (!TextUtils.isEmpty(contentType)) {
            httpRequestBase.setHeader("Content-Type", contentType);
        }
        httpRequestBase.setHeader("charset", "UTF-8");
    }

    /**
     * 获取渠道的悬浮窗开关，请求失败时返回 0
     * 
     * @param context
     * @return
     */
    public static int requestFloatViewFlag(Context context) {
        // Reads the outer JSON, decrypts its "result" field and parses that as JSON. A result_code
        // of "1" returns result_data as an int; for example, {"result_code":"1","result_data":"2"}
        // gives 2. Any other code, a non-200 status or a caught exception leaves 0.
        StringBuilder builder = new StringBuilder(Constants.API_HOST);
        builder.append("/v2_switchs/get_channel_switch").append("?ysx_api_version=2.0");
        HttpPost post = new HttpPost(builder.toString());
        setHeaders(post, null);
        int result = 0;
        JSONObject data = null;
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            params.put("appid", PreferencesUtils.getAppId(context));
            params.put("channel_id", PreferencesUtils.getChannelId(context));
            addParams(context, post, params);

            HttpResponse httpResp = getHttpClient().execute(post);
            JSONObject jsonObject = null;
            // On 200, EntityUtils.toString reads the body to the end, which also frees the
            // connection.
            if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResp.getEntity();
                String retString = EntityUtils.toString(entity, "UTF-8");
                jsonObject = new JSONObject(retString);
                retString = jsonObject.getString(RESULT);
                retString = AES.decrypt("YOUR_AES_KEY_16B", retString);
                data = new JSONObject(retString);
                String resultCode = data.getString(RESULT_CODE);
                if (resultCode.equals("1")) {
                    result = Integer.parseInt(data.getString(RESULT_DATA));
                }
            } else if (httpResp.getEntity() != null) {
                httpResp.getEntity().consumeContent(); // hands the connection back to the pool
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        } catch (ClientProtocolException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        } catch (IOException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        } catch (JSONException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        }
        return result;
    }

    /**
     * 上传用户错误日志，没有可上传的错误文件时返回 -2
     * 
     * @param context
     * @param contact
     * @param errorMessage
     * @param isUpload
     * @return
     */
    public static int sendErrorLogs(Context context, String contact, String errorMessage, boolean isUpload) {

        // Returns -2 when an upload is asked for but there are no error files or the zip is
        // missing. It returns 0 when no user is saved, the status is not 200, or a caught
        // exception occurs, and otherwise the server's result_code. Once the zip exists, it is
        // deleted on every path that returns.
        int result = 0;
        File file = null;
        if (isUpload) {
            if (!FileUtils.checkErrorFiles()) {
                return -2;
            }
            FileUtils.filterErrorFiles(0);
            File filesDir = new File(FileUtils.ERR_PATH);
            // Zips the folder FileUtils.ERR_PATH into a file named FileUtils.YOUSHIXIU_PATH, then
            // the current time in DateUtil.YMDHMS_FORMAT, then FileUtils.ZIP_FILE_ENDS.
            file = FileUtils.zipFile(FileUtils.YOUSHIXIU_PATH + DateUtil.getDateFormat(System.currentTimeMillis(), DateUtil.YMDHMS_FORMAT) + FileUtils.ZIP_FILE_ENDS, filesDir);
            if (!file.exists()) {
                return -2;
            }
        }
        StringBuilder builder = new StringBuilder(Constants.API_HOST);
        builder.append("/v2_user/save_user_error_file_log").append("?ysx_api_version=2.0");
        HttpPost httpPost = new HttpPost(builder.toString());
        // With no content type given, the multipart entity, or the form entity when there is no
        // file, supplies its own Content-Type.
        setHeaders(httpPost, null, null);
        Authorizer auth = Authorizer.getInstance(context);
        Authorizer.User user = auth.getUser();
        // The user is checked only after the zip is built, so the zip has to be cleaned up here.
        if (user == null) {
            if (file != null) {
                file.delete(); // the zip made above is not sent
            }
            return result;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getUid() + "");
        params.put("contact", contact);
        params.put("memo", errorMessage);
        // With isUpload false, file is null and the request goes out as a plain encrypted form.
        addParams(context, httpPost, params, file);
        try {
            HttpResponse httpResp = getHttpClient().execute(httpPost);
            JSONObject jsonObject = null;
            if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResp.getEntity();
                String retString = EntityUtils.toString(entity, "UTF-8");
                jsonObject = new JSONObject(retString);
                retString = jsonObject.getString(RESULT);
                retString = AES.decrypt("YOUR_AES_KEY_16B", retString);
                jsonObject = new JSONObject(retString);
                // The server's result_code is passed back unchanged as an int.
                result = Integer.parseInt(jsonObject.getString(RESULT_CODE));
            } else if (httpResp.getEntity() != null) {
                httpResp.getEntity().consumeContent(); // hands the connection back to the pool
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs whatever the request's outcome, so the zip never outlives the call.
        if (file != null && file.exists()) {
            file.delete();
        }
        return result;
    }

}
