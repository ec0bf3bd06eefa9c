/*
 * Java front for a native screen recorder, held as a lazily created singleton. Most methods wrap
 * one native call: they return early when isLoadSystemLib is false and catch UnsatisfiedLinkError,
 * giving 0, false or -6 instead. set passes key/value parameters to the native side and keeps a
 * local copy of the audio flag. Audio is captured on an AudioRecoderThread whose callback pushes
 * each buffer into writeAudioData. The static helpers handle a device whitelist: getNetConfig
 * reads a cached download from the app's files directory, and when the file is missing it starts a
 * background download that saves the server reply for later calls.
 */
package com.ZaldaTo.rec;

import com.ZaldaTo.rec.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Recorder {
    /**
     * Returned by set and supportRecord when the native side cannot be reached.
     */
    private static final int LOAD_LIB_FAILED = -6;
    /**
     * Not assigned in this class; while it is false, the wrappers below log and return a neutral
     * value without touching native code.
     */
    protected static boolean isLoadSystemLib = false;
    private static BufferedWriter bw;
    private static Recorder mRecordJNI = null;
    private int sampleRate = 8000;
    /**
     * Holds the audio-enable parameter given to set: integer text other than 0 means true, and
     * text that does not parse means false.
     */
    private Boolean hasAudio = true;
    private AudioRecoderThread mAudioRecoderThread = null;
    private boolean mRecordInited;
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private Recorder() {
    }

    /**
     * Posts minsdkversion and devicename to API_HOST/version/new_whitelist. On any exception or
     * non-200 status nothing is written, so the next getNetConfig downloads again.
     */
    private static void downloadWhiteList(String sdkVersion, String mobileModel) {
        LogUtils.i("downloadWhiteList sdkVersion=" + sdkVersion + "mobileModel=" + mobileModel);
        if (!isLoadSystemLib) {
            LogUtils.e("system load lib failed");
            return;
        }
        // Stays empty when a 200 response has no entity, and the empty string is still written, so
        // the cache file exists but is empty.
        String result = "";
        try {
            HttpClient httpClient = null;
            String api = Constants.API_HOST + "/version/new_whitelist";
            LogUtils.d("downloadWhiteList url = " + api);
            HttpPost httpRequest = new HttpPost(api);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("minsdkversion", sdkVersion));
            nvps.add(new BasicNameValuePair("devicename", mobileModel));
            httpRequest.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // Both the connect timeout and the socket read timeout are 5 seconds, given in
            // milliseconds.
            httpParams.setParameter("http.connection.timeout", 5 * 1000);
            httpParams.setParameter("http.socket.timeout", 5 * 1000);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    result = EntityUtils.toString(httpEntity);
                }
            } else {
                LogUtils.w("downloadWhiteList statusCode = " + statusCode);
                return;
            }
        } catch (Exception e) {
            LogUtils.w("downloadWhiteList getNetConfig(" + sdkVersion + ", " + mobileModel + ")", e);
            return;
        }
        LogUtils.d("downloadWhiteList result = " + result);
        //保存下载的数据到本地
        FileWriter fw = null;
        try {
            File dir = new File(RecordConfig.DEFAULT_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Same path that getNetConfig reads; once this file exists, getNetConfig returns its
            // contents instead of starting another download.
            File fileWhiteList = new File(RecPlay.context.getFilesDir() + File.separator + "V1.0.20_1429" +
                    File.separator + "white_list_download");
            if (!fileWhiteList.exists()) {
                fileWhiteList.createNewFile();
            }
            // FileWriter truncates the file, so each download replaces what was saved before.
            fw = new FileWriter(fileWhiteList);
            fw.write(result);
            fw.flush();
        } catch (IOException e) {
            LogUtils.e("downloadWhiteList write online white list fail " + e.getMessage());
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null when the library is not loaded, an empty string when RecPlay.context is null,
     * and otherwise the white_list.cfg path in the same folder as the downloaded list.
     */
    protected static String getConfigPath() {
        String configPath = null;
        if (!isLoadSystemLib) {
            LogUtils.e("system load lib failed");
            return configPath;
        }
        configPath = "";
        if (RecPlay.context != null) {
            configPath = RecPlay.context.getFilesDir() + File.separator + "V1.0.20_1429" + File.separator +
                    "white_list.cfg";
        }
        LogUtils.i("getConfigPath = " + configPath);
        return configPath;
    }

    /**
     * Creates the instance on the first call, with no locking.
     */
    public static Recorder getInstance() {
        if (mRecordJNI == null) {
            mRecordJNI = new Recorder();
        }
        return mRecordJNI;
    }

    /**
     * Returns null when the library is not loaded, the cached text when the download file exists,
     * and an empty string otherwise. A missing file also starts a download on a new thread, so the
     * first call returns empty and later calls can see the result.
     */
    protected static String getNetConfig(final String sdkVersion, final String mobileModel) {
        if (!isLoadSystemLib) {
            LogUtils.e("system load lib failed");
            return null;
        }
        File file = new File(RecPlay.context.getFilesDir() + File.separator + "V1.0.20_1429" +
                File.separator + "white_list_download");
        FileReader fr = null;
        try {
            if (file.exists()) {
                fr = new FileReader(file);
                char[] buf = new char[1024];
                int i = 0;
                int read;
                // 最多读取 1024 个字符
                while ((read = fr.read()) != -1 && i < 1024) {
                    buf[i] = (char) read;
                    i++;
                }
                fr.close();
                return new String(buf, 0, i);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("initialize from server download white list");
                        downloadWhiteList(sdkVersion, mobileModel);
                    }
                }).start();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
            }
        }
        return "";
    }

    /**
     * Native entry points; calling one whose implementation is not linked throws
     * UnsatisfiedLinkError, which the wrappers below catch.
     */
    private native int getRecordTimeMS();

    private native boolean isPaused();

    private native boolean isRecording();

    private native void pauseRecord();

    private native void resumeRecord();

    private native void setParam(String key, String value);

    private native boolean startRecord();

    private native boolean stopRecord();

    private native int support();

    private native boolean supportUHD();

    private native int writeAudioData(byte[] data, int size);

    /**
     * Recorded time in milliseconds from the native side, or 0 when the library is not loaded or
     * not linked.
     */
    public int getRecordTime() {
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return 0;
        }
        try {
            return getRecordTimeMS();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("getRecordTime method UnsatisfiedLinkError. " + e.getMessage());
            return 0;
        }
    }

    public boolean isPause() {
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return false;
        }
        try {
            return isPaused();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("isPause method UnsatisfiedLinkError. " + e.getMessage());
            return false;
        }
    }

    public boolean isRecord() {
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return false;
        }
        try {
            return isRecording();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("isRecord method UnsatisfiedLinkError. " + e.getMessage());
            return false;
        }
    }

    /**
     * Calls pauseRecord without checking the current state first, unlike resumeRecording.
     */
    protected void pauseRecording() {
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return;
        }
        try {
            pauseRecord();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("pauseRecording method UnsatisfiedLinkError. " + e.getMessage());
        }
    }

    protected void resumeRecording() {
        LogUtils.i("resumeRecording");
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return;
        }
        try {
            boolean isRecord = isRecording();
            boolean isPause = isPaused();
            // Resumes only when the native side reports both recording and paused; in any other
            // state it logs both flags and does nothing.
            if (isRecord && isPause) {
                resumeRecord();
            } else {
                LogUtils.w("resumeRecording [isRecording() = " + isRecord + " , isPaused() = " + isPause + "]");
            }
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("resumeRecording method UnsatisfiedLinkError. " + e.getMessage());
        }
    }

    protected int set(String key, String value) {
        LogUtils.i("set key = " + key + ",value = " + value);
        // The flag is updated before the native call, so it changes even when setParam then fails
        // and -6 is returned. For example, "0" gives false, "2" gives true, and "yes" gives false
        // through the parse exception.
        if (RecordManager.KEY_AUDIO_ENABLE.equals(key)) {
            try {
                hasAudio = Integer.parseInt(value) != 0;
            } catch (Exception e) {
                hasAudio = false;
            }
        }
        try {
            setParam(key, value);
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e("setParam method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
        // Returns 1 once the native call goes through.
        return 1;
    }

    protected void startAudioRecord() {
        LogUtils.i("startAudioRecord");
        if (!isLoadSystemLib) {
            LogUtils.e("system load lib failed");
            return;
        }
        // Each call creates a new thread object and replaces the stored reference; the callback
        // passes each captured buffer and its length to writeAudioData and returns that result.
        mAudioRecoderThread = new AudioRecoderThread();
        mAudioRecoderThread.setCallback(new AudioRecoderThread.Callback() {
            @Override
            public int onCallback(byte[] data, int length) {
                return writeAudioData(data, length);
            }
        });
        mAudioRecoderThread.startRecording();
    }

    protected boolean startRecording() {
        LogUtils.i("startRecording");
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return false;
        }
        try {
            return startRecord();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("start method UnsatisfiedLinkError. " + e.getMessage());
            return false;
        }
    }

    protected void stopAudioRecord() {
        LogUtils.i("stopAudioRecord");
        if (!isLoadSystemLib) {
            LogUtils.e("system load lib failed");
            return;
        }
        // Stops the thread from the most recent startAudioRecord, if any; the reference is kept
        // after stopping.
        if (mAudioRecoderThread != null) {
            mAudioRecoderThread.stopRecording();
        }
    }

    protected boolean stopRecording() {
        LogUtils.i("stopRecording");
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return false;
        }
        try {
            return stopRecord();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("stopRecord method UnsatisfiedLinkError. " + e.getMessage());
            return false;
        }
    }

    /**
     * Reports the native supportUHD result, or false when the library is not loaded or not linked.
     */
    protected boolean supportHDRecord() {
        LogUtils.i("supportHD");
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return false;
        }
        try {
            return supportUHD();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("supportHD method UnsatisfiedLinkError. " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the native support code, or -6 when the library is not loaded or support() is not
     * linked.
     */
    protected int supportRecord() {
        LogUtils.i("support");
        if (!isLoadSystemLib) {
            LogUtils.w("system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return support();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.w("support method UnsatisfiedLinkError. " + e.getMessage());
        }
        return LOAD_LIB_FAILED;
    }
}
