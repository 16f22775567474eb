/*
 * Records the microphone as 16 kHz mono 16-bit PCM on a background thread that appends each read
 * to the raw file and updates a volume figure, then converts that file to MP3. Call
 * startRecording, poll getAmplitude while recording, then call stopRecordingAndConvertFile, and
 * call close to release the recorder. The volatile isRecording flag is the only link between the
 * caller and the recording thread.
 */
package com.ixvenor.hlc.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 录音（16 位单声道 PCM 写入 rawPath），停止后转成 MP3（mp3Path）
 */
public class Audio2Mp3Utils {

    /**
     * Used for both the recorder and the encoder's input format. If the two differed, the MP3
     * would play at the wrong speed.
     */
    private static final int SAMPLE_RATE = 16000;
    private final String rawPath;
    private final String mp3Path;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Read by the recording loop and cleared from the caller's thread to stop it, hence volatile.
     */
    private volatile boolean isRecording;
    private volatile int amplitude;

    public Audio2Mp3Utils(Context context, String rawPath, String mp3Path) {
        this.rawPath = rawPath;
        this.mp3Path = mp3Path;
    }

    /**
     * Returns false if already recording or if the recorder fails to initialise, for example
     * without microphone permission.
     */
    public boolean startRecording() {
        if (isRecording) {
            return false;
        }
        // The minimum buffer size serves both as the recorder's buffer and as the chunk read per
        // loop.
        final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return false;
        }
        audioRecord.startRecording();
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[size];
                try (OutputStream out = new FileOutputStream(rawPath)) {
                    while (isRecording) {
                        int read = audioRecord.read(buffer, 0, size);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                            amplitude = volume(buffer, read);
                        }
                    }
                } catch (IOException e) {
                    Log.d("2020", e.toString());
                    // A write failure ends the loop. stopRecordingAndConvertFile then returns
                    // false because the flag is already clear.
                    isRecording = false;
                }
            }
        });
        recordThread.start();
        return true;
    }

    /**
     * 音量：缓冲区均方值的分贝数，静音为 0
     */
    private static int volume(byte[] pcm, int length) {
        double sum = 0;
        // Samples are little-endian. The high byte is shifted and keeps its sign, the low byte is
        // masked to 0..255, and an odd trailing byte is skipped.
        for (int i = 0; i + 1 < length; i += 2) {
            short sample = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff));
            sum += sample * sample;
        }
        // A one-byte read gives 0/0, which is NaN, so the test below fails and the method returns
        // 0.
        double mean = sum / (length / 2);
        // Every sample at ±8000 gives a mean of 64,000,000, and 10·log10 of that is 78.06,
        // returned as 78.
        return mean > 1 ? (int) (10 * Math.log10(mean)) : 0;
    }

    public int getAmplitude() {
        return amplitude;
    }

    public boolean stopRecordingAndConvertFile() {
        if (!isRecording) {
            return false;
        }
        // Clearing the flag ends the loop after its current read. The join waits until the raw
        // file is closed, so the encoder reads all of it.
        isRecording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        // The format must match the raw file exactly: 16 kHz, 16-bit, one signed little-endian
        // channel. The 32 is the bit rate in kbps.
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (InputStream in = new FileInputStream(rawPath); OutputStream out = new FileOutputStream(mp3Path)) {
            int read;
            while ((read = in.read(pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            // Flushes frames still held by the encoder. Without it the end of the recording would
            // be lost.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return true;
        } catch (IOException e) {
            Log.d("2020", e.toString());
            return false;
        } finally {
            encoder.close();
        }
    }

    /**
     * @param type 1 为录音原始文件，2 为 MP3 文件
     */
    public String getFilePath(int type) {
        // Any type other than 1 gives the MP3 path.
        return type == 1 ? rawPath : mp3Path;
    }

    public void cleanFile(int type) {
        new File(getFilePath(type)).delete();
    }

    public void close() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
