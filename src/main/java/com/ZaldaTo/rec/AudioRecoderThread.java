/*
 * Records microphone audio on a worker thread and streams it to a callback. startRecording sets
 * the running flag before starting the thread, and run reads buffers while the flag holds.
 * stopRecording clears the flag and waits up to one second for run to leave its loop, stop the
 * recorder and release it. Being a Thread, an instance can be started only once, so each recording
 * needs a new object.
 */
package com.ZaldaTo.rec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ZaldaTo.rec.utils.LogUtils;

/**
 * Captures PCM (8 kHz, mono, 16 bit) from the microphone and hands each buffer to the callback
 * until stopRecording.
 */
public class AudioRecoderThread extends Thread {
    private static final int SAMPLE_RATE = 8000;

    public interface Callback {
        int onCallback(byte[] data, int length);
    }

    private Callback mCallback;
    /**
     * Volatile so that the loop in run, on the worker thread, sees the false written by
     * stopRecording on the caller's thread.
     */
    private volatile boolean mRunning;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void startRecording() {
        mRunning = true;
        start();
    }

    public void stopRecording() {
        mRunning = false;
        try {
            // Waits at most one second. If a read is still blocked, stopRecording returns while
            // the worker keeps going until that read ends.
            join(1000);
        } catch (InterruptedException e) {
            LogUtils.w("stop audio record interrupted.");
        }
    }

    @Override
    public void run() {
        // The platform's minimum buffer for 8 kHz mono 16-bit; the same size serves as the
        // recorder's buffer and as the read chunk.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            byte[] buffer = new byte[size];
            while (mRunning) {
                int read = record.read(buffer, 0, size);
                if (read > 0 && mCallback != null) {
                    // The callback's return value is ignored. The same buffer is refilled on the
                    // next pass, so a callback that keeps data past the call must copy it first.
                    mCallback.onCallback(buffer, read);
                }
            }
            record.stop();
        } catch (Exception e) {
            LogUtils.e("audio record failed. " + e.getMessage());
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }
}
