/*
 * Follows each capture path from the bridge call to what the page receives. The path runs through
 * the started camera, picker or recorder and the result fed back with receiveResult. It then
 * covers the upload to StubBackend and the javascript call that names the uploaded URL or cancels
 * the upload. Images are checked by fetching the upload and reading its size, and MP3s by their
 * first two bytes.
 */
package com.ixvenor.hlc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CaptureTest extends AppTest {

    /**
     * Grants camera, storage and microphone after launch so bridge calls act at once instead of
     * requesting permission.
     */
    private MainActivity.JavaScriptClass granted() {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        return bridge();
    }

    private Intent startedForResult() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The picked item, as the picker's content URI answers it. */
    private Intent picked(final String path, final int duration) {
        // Every column answers the same path and duration, whichever column the app asks for.
        Uri item = Uri.parse("content://picker/1");
        shadowOf(activity.getContentResolver()).setCursor(item, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return path;
            }

            @Override
            public int getInt(int column) {
                return duration;
            }
        });
        return new Intent().setData(item);
    }

    private static File image(File file) throws Exception {
        // A 1280×960 JPEG at quality 90, large enough that the app's downscaling shows in the
        // upload.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Waits for the page call that ends an upload, and returns the uploaded file's URL in it. */
    private String uploaded(String call, String suffix) throws Exception {
        waitFor(() -> web().getLastLoadedUrl().startsWith("javascript:" + call));
        String js = web().getLastLoadedUrl();
        assertTrue(js, js.endsWith(suffix + "')"));
        // For javascript:getPiciamge('U') with an empty suffix this keeps U. It takes from after
        // the first quote to before the suffix, the closing quote and the parenthesis.
        return js.substring(js.indexOf('\'') + 1, js.length() - suffix.length() - 2);
    }

    private static BitmapFactory.Options bounds(String url) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, giving width and height without loading pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    @Test
    public void cameraPhotoIsCompressedAndUploaded() throws Exception {
        granted().getcamera();
        Intent camera = startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("hlc.ixvenor.com.hlc2", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // Writes the photo where the app reads the camera output, temp/temp.jpg on external
        // storage, then reports success with no data.
        image(new File(Environment.getExternalStorageDirectory(), "temp/temp.jpg"));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The call ends with ,拍照,0, and the upload is half size: 1280×960 becomes 640×480.
        BitmapFactory.Options size = bounds(uploaded("getPicresources('", ",拍照,0"));
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
    }

    @Test
    public void failedUploadClosesTheLoadingDialog() throws Exception {
        granted().getPhotoalbum();
        Intent pick = startedForResult();
        // Changed after the picker started. Server reads the property on each call, so only the
        // upload goes to a base URL under which it fails.
        System.setProperty("hlc.server", backend.url() + "missing/");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked(image(folder.newFile("a.jpg")).getPath(), 0));
        waitFor(() -> "javascript:cancelUpload()".equals(web().getLastLoadedUrl()));
        // The upload's loading dialog is closed on failure as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void albumPickOnMyPageSendsPicImage() throws Exception {
        granted().getPhotoalbum();
        Intent pick = startedForResult();
        Intent album = picked(image(folder.newFile("album.jpg")).getPath(), 0);
        // Loading the My page before the result switches the answer to getPiciamge, which carries
        // only the URL.
        webView.loadUrl("https://www.portal.example/My/Index");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, album);
        assertEquals(480, bounds(uploaded("getPiciamge('", "")).outHeight);
    }

    @Test
    public void choosersLeadToAlbumAndRecordedVideoUpload() throws Exception {
        granted().getpicimage();
        // Item 1 of the image chooser picks from the album. Item 0 of the video chooser records.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_PICK, startedForResult().getAction());
        bridge().getvideow();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent record = startedForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // A 10000 ms video is accepted, and its duration ends the page call. 20000 ms is refused
        // below.
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, picked(folder.newFile("v.mp4").getPath(), 10000));
        uploaded("getPicresources('", ",视频,10000");
    }

    @Test
    public void tooLongVideoIsRefused() {
        granted().getLocalVideo();
        Intent pick = startedForResult();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked("/sdcard/video.mp4", 20000));
        assertEquals("视频太长啦,请重新录制！", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:cancelUpload()", web().getLastLoadedUrl());
    }

    @Test
    public void cancelledOrFailedPickerCancelsUpload() {
        granted().getPhotoalbum();
        Intent pick = startedForResult();
        // A cancelled pick and a failed one toast different texts, but both cancel the upload, on
        // the My page too.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:cancelUpload()", web().getLastLoadedUrl());
        webView.loadUrl("https://www.portal.example/My/Index");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_FIRST_USER, null);
        assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:cancelUpload()", web().getLastLoadedUrl());
    }

    @Test
    public void recordingSendsVolumeAndUploadsMp3() throws Exception {
        // The fake microphone returns a sine of amplitude 8000 and sleeps size/32 ms per read. At
        // 16 kHz 16-bit mono, 32 bytes take 1 ms, so this keeps real-time pace.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    // A sine of amplitude 8000 has a mean square of about 32,000,000, so the
                    // volume comes out near 75.
                    short sample = (short) (8000 * Math.sin(i / 8.0));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        granted().getrecording();
        // Records for over a second, then runs the main looper so queued volume updates reach the
        // page.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String volume = web().getLastLoadedUrl();
        assertTrue(volume, volume.startsWith("javascript:getVolume('") && !volume.contains("('0')"));
        bridge().getrecordingStop();
        byte[] mp3 = new byte[2];
        try (InputStream in = new URL(uploaded("getPicresources('", ",音频,1")).openStream()) {
            assertEquals(2, in.read(mp3));
        }
        // An MP3 starts either with a frame sync (eleven set bits) or with an ID3 tag beginning
        // ID.
        assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0 || new String(mp3).equals("ID"));
    }

    @Test
    public void tooShortRecordingToastsAndUploadsNothing() throws Exception {
        MainActivity.JavaScriptClass page = granted();
        // Stopping before any recording must show nothing. Idling flushes anything it posted.
        page.getrecordingStop();
        shadowOf(Looper.getMainLooper()).idle();
        page.getrecording();
        // Stopping at once gives too short a recording: a toast, no loading dialog, and
        // cancelUpload.
        page.getrecordingStop();
        waitFor(() -> "说话时间太短".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("javascript:cancelUpload()", web().getLastLoadedUrl());
    }
}
