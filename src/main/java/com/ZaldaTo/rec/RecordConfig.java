package com.ZaldaTo.rec;

import android.content.Context;

import com.ZaldaTo.rec.utils.PreferencesUtils;

/**
 * Recording settings kept in the SDK's preferences, and the base folder of its files.
 */
public class RecordConfig {
    private static final String KEY_VIDEO_QUALITY = "record_video_quality";
    private static final String KEY_AUDIO_ENABLE = "record_audio_enable";

    /**
     * The SDK's base folder. RecPlay.initialize rebases "/sdcard/" onto the real external storage
     * and stores the result here.
     */
    public static String DEFAULT_PATH = "/sdcard/youshixiu/";

    /** sd, hd or uhd */
    public String videoQuality = "sd";
    public boolean audioEnable = false;

    public static RecordConfig getConfig(Context context) {
        RecordConfig config = new RecordConfig();
        config.videoQuality = PreferencesUtils.getString(context, KEY_VIDEO_QUALITY, config.videoQuality);
        config.audioEnable = PreferencesUtils.getBoolean(context, KEY_AUDIO_ENABLE, config.audioEnable);
        return config;
    }

    public void saveConfig(Context context) {
        PreferencesUtils.putString(context, KEY_VIDEO_QUALITY, videoQuality);
        PreferencesUtils.putBoolean(context, KEY_AUDIO_ENABLE, audioEnable);
    }

    @Override
    public String toString() {
        return "RecordConfig [videoQuality=" + videoQuality + ", audioEnable=" + audioEnable + "]";
    }
}
