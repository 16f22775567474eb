/*
 * Hosts a web app inside a WebView and links it to native features. Page scripts call the object
 * named android to start sharing, map and video screens, photo, video and audio capture, push on
 * or off, and payments. Native code answers by running named JavaScript functions on the page.
 * Media goes through permission checks, then a camera or picker launched with
 * startActivityForResult, then onActivityResult, which reads paths and durations and compresses
 * images, then upload, which posts a multipart file and passes the server's reply to the page. On
 * creation the activity registers for push, sets up the WebView, loads the home page and checks
 * for a newer version.
 */
package com.ixvenor.hlc.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.action.hgy.R;
import com.alipay.sdk.app.PayTask;
import com.ixvenor.hlc.MainApp;
import com.ixvenor.hlc.server.Server;
import com.ixvenor.hlc.server.Server2;
import com.ixvenor.hlc.server.version.ConfInfosRes;
import com.ixvenor.hlc.server.version.UploadBack;
import com.ixvenor.hlc.utils.Audio2Mp3Utils;
import com.ixvenor.hlc.utils.NetsUtil;
import com.ixvenor.hlc.utils.PayResult;
import com.ixvenor.hlc.utils.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Created when the activity is constructed on the main thread, so work posted here runs on the
     * UI thread. Bridge calls, the recording volume poll and payment results all use it to reach
     * the views. onDestroy clears and nulls it.
     */
    private Handler handler = new Handler();
    /**
     * The single loading dialog shared by page loads and uploads. showLoadingDialog replaces it
     * and dismissLoadingDialog hides it.
     */
    private AlertDialog alertDialog;
    private WebView web_view;
    private WebSettings webSettings;
    private ImageView errorPage;
    /**
     * Wall-clock milliseconds taken when recording starts and stops. Their difference gives the
     * recording length in seconds, used both for the too-short check and for the duration sent
     * with the upload.
     */
    private long startVoiceT;
    private long endVoiceT;
    /**
     * Delay in milliseconds between volume polls while recording.
     */
    private static final int POLL_INTERVAL = 300;
    /**
     * Set by stop to the converted file path, or left null when conversion fails.
     */
    private String mp3Path;
    private MediaPlayer mMediaPlayer;
    /**
     * Recorder that writes raw audio and converts it on stop. It is created in start and is
     * non-null until stop closes it and clears it.
     */
    private Audio2Mp3Utils audio2Mp3Util = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the page draw under a transparent status bar. The translucent flag is cleared, the
        // layout is extended behind the system bars, and the bar colour is set transparent on
        // Lollipop and later, where that call exists.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_main);
        web_view = findViewById(R.id.web_webview);
        errorPage = findViewById(R.id.error);
        // Registers the device with the push service, using its registration ID as the alias and a
        // tag set that holds only "1". It then resumes push, which the page can turn off through
        // the stopPush bridge call.
        String jPushID = JPushInterface.getRegistrationID(this);
        Log.d("2020", "jPushID:" + jPushID);
        JPushInterface.setAlias(this, 0, jPushID);
        Set<String> tag = new HashSet<>();
        tag.add("1");
        JPushInterface.setTags(this, 1, tag);
        Log.d("2020", "jPushTag:1");
        JPushInterface.resumePush(this);
        Log.d("2020", "jPushID:开启推送");
        initWebView();
        // The check runs asynchronously, so the update dialog may appear after the page has
        // started loading.
        CheckVersion();
    }

    /**
     * 检查APP版本是否要更新
     */
    private void CheckVersion() {
        // Fetches configuration from the server. A response is acted on only if it succeeds, its
        // code string equals "2000", and it carries a non-empty version and download URL.
        Call<ConfInfosRes> call = Server.getInterfaceApi().getConfInfos();
        call.enqueue(new Callback<ConfInfosRes>() {
            @Override
            public void onResponse(Call<ConfInfosRes> call, Response<ConfInfosRes> response) {
                try {
                    if (response.isSuccessful()) {
                        ConfInfosRes rsp = response.body();
                        if (rsp != null && "2000".equals(rsp.getCode())) {
                            // The installed version, compared with the server's. The dialog
                            // appears only when the server version sorts higher. For example,
                            // local 1.0.4 against server 1.0.10 compares negative and shows it,
                            // while 1.0.4 against 1.0.4 shows nothing.
                            String versionName = "1.0.4";
                            String version = rsp.getData().getVersionCode();
                            final String apkUrl = rsp.getData().getSourceUrl();
                            final String isForce = rsp.getData().getForceUpdate();
                            if (version != null && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(apkUrl) && !TextUtils.isEmpty(versionName.trim())) {
                                if (compareVersion(versionName.trim(), version) < 0) {
                                    //弹版本更新框框
                                    ShowVersionDialog(apkUrl,isForce);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception while reading the body, such as a null data object, ends here
                    // with the same toast as a network failure.
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ConfInfosRes> call, Throwable t) {
                Toast.makeText(MainActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 逐段比较版本号，数字段按数值比较，如 1.0.4 < 1.0.10
     */
    private static int compareVersion(String v1, String v2) {
        // Splits both strings on dots and compares them segment by segment. A missing segment
        // counts as "0", so 1.0 equals 1.0.0. Two all-digit segments compare as numbers (4 against
        // 10 gives negative); otherwise they compare as case-insensitive text. The first non-zero
        // result is returned, and 0 means equal. A digit run too long for a long throws
        // NumberFormatException, which the caller's catch turns into the connection-failure toast.
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].trim() : "0", y = i < b.length ? b[i].trim() : "0";
            int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareToIgnoreCase(y);
            if (c != 0)
                return c;
        }
        return 0;
    }

    /**
     * APP版本更新
     * 显示版本更新提示框
     *
     * @param url
     * @param isForce
     */
    private void ShowVersionDialog(final String url , final String isForce) {
        // Uses the support-library builder and a local dialog, separate from the loading-dialog
        // field. The dialog cannot be cancelled by back or an outside touch. When isForce equals
        // "1" the cancel text is also hidden, so confirm is the only way out.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        View dialogView = View.inflate(MainActivity.this, R.layout.activity_versiondialog, null);
        TextView txt_confirm = dialogView.findViewById(R.id.txt_confirm);
        TextView txt_cancel = dialogView.findViewById(R.id.txt_cancel);
        builder.setView(dialogView);
        builder.setCancelable(false);
        if ("1".equals(isForce)) {
            //强制更新
            txt_cancel.setVisibility(View.GONE);
        } else {
            txt_cancel.setVisibility(View.VISIBLE);
        }
        final android.support.v7.app.AlertDialog alertDialog = builder.create();
        txt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the download URL with a VIEW intent, stores firstLogin as true in private
                // preferences named after the app, then finishes this activity.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
                getSharedPreferences(getString(R.string.app_name), Activity.MODE_PRIVATE).edit().putBoolean("firstLogin", true).apply();
                finish();
            }
        });
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the current page stays in use.
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Clears cache, history and form data, then enables JavaScript, DOM storage and viewport
     * fitting. It installs the bridge object and the page callbacks before loading the home page.
     */
    private void initWebView() {
        web_view.clearCache(true);
        web_view.clearHistory();
        web_view.clearFormData();
        webSettings = web_view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages may not load HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        // Replaces the cache-first mode set above, so pages are always fetched from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes JavaScriptClass to page scripts as window.android. Only methods marked
        // @JavascriptInterface can be called, and they run on a WebView background thread, not the
        // UI thread.
        web_view.addJavascriptInterface(new JavaScriptClass(), "android");
        web_view.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the request, so pages with certificate errors do
                // not load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start hides the error image and shows the loading dialog;
                // onPageFinished dismisses it.
                errorPage.setVisibility(View.GONE);
                showLoadingDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoadingDialog();
                // After each page finishes loading, passes the push registration ID to the page's
                // getJushID function.
                web_view.loadUrl("javascript:getJushID('" + JPushInterface.getRegistrationID(MainActivity.this) + "')");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the top-level document shows the error image; failed images or
                // scripts inside the page leave it hidden. This overload is called only on
                // Marshmallow and later.
                if (request.isForMainFrame())
                    errorPage.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links are always consumed here. Without CALL_PHONE, it requests the
                // permission with code 5 and does nothing else. With the permission, the text
                // after the first colon (tel:12345 gives 12345) is shown in a confirm dialog whose
                // OK button calls Utils.startDIAL.
                if (url.startsWith("tel:")) {
                    try {
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    5);
                            return true;
                        } else {
                            final String tel = url.split(":")[1];
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setCancelable(false);
                            builder.setMessage(tel);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Utils.startDIAL(MainActivity.this, tel);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } catch (Exception e) {
                    }
                    // Any exception from the permission check or the dialog is swallowed, and the
                    // link is still reported as handled.
                    return true;
                } else {
                    view.loadUrl(url);
                    return false;
                }
            }
        });
        // The first page. onBackPressed treats its /Home/Index path as a root page.
        web_view.loadUrl("https://www.portal.example/Home/Index");
        web_view.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Offers camera or album. Each choice calls the same bridge method the page would, on a new
     * JavaScriptClass instance; this works because that class keeps no state of its own.
     */
    private void uploadHeaderImg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        new JavaScriptClass().getcamera();
                        break;
                    case 1:
                        new JavaScriptClass().getPhotoalbum();
                        break;
                }
            }
        }).create().show();

    }

    /**
     * 一键分享
     *
     * @param shareTitle
     * @param content
     * @param sharePic
     * @param currentUrl
     */
    private void showShare(String shareTitle, String content, String sharePic, String currentUrl) {
        // Builds the share sheet from the title, text, image URL and link supplied by the page.
        // Only share errors are reported to the user, as a toast.
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(shareTitle);
        oks.setText(content);
        oks.setImageUrl(sharePic);
        oks.setUrl(currentUrl);
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Toast.makeText(MainActivity.this, "分享出错啦", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });
        oks.show(MainActivity.this);
    }

    /**
     * Methods that page scripts call through the android object. Results from camera and picker
     * intents come back through onActivityResult and then upload. Permission requests come back
     * through onRequestPermissionsResult, which repeats the call on a new instance.
     */
    class JavaScriptClass {
        /**
         * 分享内容
         *
         * @param title
         * @param content
         * @param pic
         * @param url
         */
        @JavascriptInterface
        public void getShare(String title, String content, String pic, String url) {
            // Sharing needs a network connection; without one, only a toast is shown.
            if (NetsUtil.hasNetWorkConnection(MainActivity.this))
                showShare(title, content, pic, url);
            else
                Toast.makeText(MainActivity.this, "请检查当前网络", Toast.LENGTH_SHORT).show();
        }

        /**
         * 跳转至地图导航
         *
         * @param latitude     纬度
         * @param longitude    经度
         * @param locationName 位置名
         */
        @JavascriptInterface
        public void navigationStart(String latitude, String longitude, String locationName) {
            // Passes the coordinates and place name to MapActivity unchanged, as the string extras
            // address, lat and lon.
            Intent map = new Intent(MainActivity.this, MapActivity.class);
            map.putExtra("address", locationName);
            map.putExtra("lat", latitude);
            map.putExtra("lon", longitude);
            startActivity(map);
        }

        /**
         * 视频播放
         *
         * @param url 播放地址
         */
        @JavascriptInterface
        public void playVideo(String url) {
            // A null or empty URL only shows a toast; otherwise VideoActivity receives it as the
            // url extra.
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(MainActivity.this, "url为空", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        /**
         * 清理缓存
         */
        @JavascriptInterface
        public void clearCache() {
            Toast.makeText(MainActivity.this, "清理完成", Toast.LENGTH_SHORT).show();
        }

        /**
         * 启动拍照
         */
        @JavascriptInterface
        public void getcamera() {
            // Needs both camera and storage-write permission. Otherwise it requests both with code
            // 2, and onRequestPermissionsResult calls this method again once the first permission
            // in the result is granted.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                Intent intentCamera = new Intent();
                // Fixed capture target under external storage. onActivityResult reads the same
                // path when the camera returns no data, so the two paths must stay the same.
                File tempFile = new File(Environment.getExternalStorageDirectory(), "/temp/temp.jpg");
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                Uri out = Uri.fromFile(tempFile);
                Log.d("2020", out.toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    out = FileProvider.getUriForFile(MainActivity.this,
                            "hlc.ixvenor.com.hlc2", tempFile);
                }
                Log.d("2020", out.toString());
                intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentCamera.setAction("android.media.action.IMAGE_CAPTURE");
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, out);
                // Request code 2 marks a photo capture in onActivityResult.
                startActivityForResult(intentCamera, 2);

            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }

        /**
         * 获取相册
         */
        @JavascriptInterface
        public void getPhotoalbum() {
            // Without read permission, it requests it with code 3. Otherwise it opens the gallery
            // picker, whose result arrives with request code 3.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
            } else {
                Intent intentToPickPic = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intentToPickPic.setType("image/*");
                startActivityForResult(intentToPickPic, 3);
            }
        }

        /**
         * 选择相机拍摄或本地视频
         */
        @JavascriptInterface
        public void getvideow() {
            // Two-item chooser: index 0 records a new video and 1 picks an existing one, and the
            // dialog closes as soon as an item is tapped. Cancelling it tells the page to drop its
            // pending upload. That call is posted to the handler so the WebView is touched on the
            // UI thread.
            new AlertDialog.Builder(MainActivity.this)
                    .setSingleChoiceItems(new String[]{"相机拍摄",
                            "本地视频"}, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == 0) {
                                getNewVideo();
                            } else {
                                getLocalVideo();
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cancelUpload();
                        }
                    });
                }
            }).create().show();
        }

        /**
         * 获取新视屏
         */
        @JavascriptInterface
        public void getNewVideo() {
            // Starts the camera's video capture, capped at 15 seconds, with result code 1. Without
            // permission it requests camera and storage with code 1; granting that reopens the
            // chooser through getvideow, not this method.
            if ((ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);//设置视频质量 0-最差 1-最好
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);//设置视屏最大时长 单位秒
                startActivityForResult(intent, 1);
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        /**
         * 获取本地视屏
         */
        @JavascriptInterface
        public void getLocalVideo() {
            // Without read permission, it requests it with code 6, and granting that calls this
            // method again. Otherwise it opens a video picker whose result comes back with request
            // code 5.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        6);
            } else {
                Intent intentToPickVideo = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intentToPickVideo.setType("video/*");
                startActivityForResult(intentToPickVideo, 5);
            }
        }

        @JavascriptInterface
        public void getrecording() {
            // Stops any playback, records the start time, and begins recording to a raw file that
            // stop converts to MP3. Without microphone and storage permission it requests both
            // with code 4, and one second later tells the page to close its recording indicator.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                stopPlayVoice();
                startVoiceT = System.currentTimeMillis();
                start(Environment.getExternalStorageDirectory() + "/temp.raw", Environment.getExternalStorageDirectory() + "/temp.mp3");
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelRadioIcon();
                    }
                }, 1000);
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
            }
        }

        @JavascriptInterface
        public void getrecordingStop() {
            // Length is in whole seconds, truncated. For example, 800 ms gives 0: the MP3 is
            // discarded and a toast follows 500 ms later. 1500 ms gives 1 and the recording is
            // uploaded. stop runs through the handler because it touches the WebView.
            endVoiceT = System.currentTimeMillis();
            int time = (int) ((endVoiceT - startVoiceT) / 1000);
            if (time < 1) {
                //录音太短，清理Mp3文件
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop(true);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "说话时间太短", Toast.LENGTH_SHORT).show();
                    }
                }, 500);
            } else {
                //继续上传录音
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop(false);
                    }
                });
            }
        }

        /**
         * JPUSH
         */
        @JavascriptInterface
        public void resumePush() {
            Log.d("2020", "jPushID:恢复推送");
            // Turns push delivery back on; stopPush below turns it off until this or the next
            // launch resumes it.
            JPushInterface.resumePush(MainActivity.this);
        }

        @JavascriptInterface
        public void stopPush() {
            Log.d("2020", "jPushID:停止推送");
            JPushInterface.stopPush(MainActivity.this);
        }

        @JavascriptInterface
        public void getpicimage() {
            // Lets the page open the camera-or-album chooser.
            uploadHeaderImg();
        }

        @JavascriptInterface
        public void wxPay(String appData) {
            try {
                // Expects a JSON object with string fields partnerId, packageValue, nonceStr,
                // prepayId, sign and timeStamp. Invalid JSON or a missing field shows a
                // parameter-error toast, and no payment request is sent.
                JSONObject object = new JSONObject(appData);
                MainActivity.this.wxPay(object.getString("partnerId"), object.getString("packageValue"), object.getString("nonceStr"), object.getString("prepayId"), object.getString("sign"), object.getString("timeStamp"));
            } catch (JSONException e) {
                Toast.makeText(MainActivity.this, "支付参数错误", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void aliPay(String orderInfo) {
            // Hands the order string to the activity's aliPay, which runs the blocking pay call on
            // its own thread.
            MainActivity.this.aliPay(orderInfo);
        }

        @JavascriptInterface
        public void getunionpay(String data) {
            // Opens the trimmed URL supplied by the page with a VIEW intent, so another app or
            // browser handles the payment.
            Intent intent = new Intent();
            // 指定动作，android.intent.action.VIEW是Intent的一个内置常量，表明Intent的动作是查看。
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(data.trim());// 生成Uri对象
            intent.setData(content_url);//设置数据：支付Url
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry of grantResults is checked, so for a two-permission request the
        // retry happens once the first permission is granted. Code 1 reopens the video chooser, 2
        // the camera, 3 the album, 4 recording and 6 the local video picker. Any other code,
        // including 5 from tel links, does nothing on grant. A denial or an empty result shows a
        // toast pointing to settings.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                new JavaScriptClass().getvideow();
            }
            if (requestCode == 2) {
                new JavaScriptClass().getcamera();
            }
            if (requestCode == 3) {
                new JavaScriptClass().getPhotoalbum();
            }
            if (requestCode == 4) {
                new JavaScriptClass().getrecording();
            }
            if (requestCode == 6) {
                new JavaScriptClass().getLocalVideo();
            }
        } else {
            Toast.makeText(MainActivity.this, "您没有授权该权限，请在设置中打开授权", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("2020：", "onActivityResult");
        // RESULT_OK with no intent, or with an intent that has no URI, is treated as a camera
        // photo. The fixed temp file is compressed and uploaded with the photo label and duration
        // 0. Any exception there cancels the page's upload and shows a failure toast.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                //拍照的返回值没地址
                try {
                    File temp = new File(Environment.getExternalStorageDirectory(), "/temp/temp.jpg");
                    String absolutePath = temp.getAbsolutePath();
                    String path = temp.getPath();
                    Log.d("2020：", absolutePath + "\n" + path);
                    absolutePath = picCompress(absolutePath);
                    upload(absolutePath, "拍照",0);
                    return;
                } catch (Exception e) {
                    Log.d("2020", e.toString());
                    e.printStackTrace();
                    cancelUpload();
                    Log.d("2020：", "data.uri == null");
                    Toast.makeText(MainActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                }
            } else {
                Uri realUri = data.getData();
                if (realUri == null) {
                    //拍照的返回值没地址
                    try {
                        File temp = new File(Environment.getExternalStorageDirectory(), "/temp/temp.jpg");
                        String absolutePath = temp.getAbsolutePath();
                        String path = temp.getPath();
                        Log.d("2020：", absolutePath + "\n" + path);
                        absolutePath = picCompress(absolutePath);

                        upload(absolutePath, "拍照",0);
                        return;
                    } catch (Exception e) {
                        Log.d("2020", e.toString());
                        e.printStackTrace();
                        cancelUpload();
                        Log.d("2020：", "data.uri == null");
                        Toast.makeText(MainActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.d("2020：", data.getData().toString());
                    // For a returned URI, the file path comes from the DATA column. Video codes 1,
                    // 4 and 5 also read the duration in milliseconds as column 1; photo codes 2
                    // and 3 read only the path. Any other code leaves the cursor null.
                    Cursor cursor = null;
                    switch (requestCode) {
                        case 1:
                        case 4:
                        case 5:
                            cursor = getContentResolver().query(realUri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
                            break;
                        case 2:
                        case 3:
                            cursor = getContentResolver().query(realUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                            break;
                    }
                    String filPath = null;
                    int dur = 0;

                    // If there is no cursor or no row, filPath stays null, and upload then reports
                    // a load failure.
                    if (cursor != null && cursor.moveToFirst()) {
                        filPath = cursor.getString(0);
                        Log.d("2020：", filPath);
                    }
                    switch (requestCode) {
                        case 1:
                            // A video is rejected when its duration is above 16000 or strictly
                            // between 16 and 160. For example, 17000 and 100 are rejected, while
                            // 15000, 160 and 10 pass and are uploaded with that duration.
                            if (cursor != null && cursor.moveToFirst()) {
                                dur = cursor.getInt(1);
                                Log.d("2020：", "时长：" + dur);
                                if (16000 < dur) {
                                    Toast.makeText(MainActivity.this, "视频太长啦,请重新录制！", Toast.LENGTH_LONG).show();
                                    cancelUpload();
                                    return;
                                } else if (16 < dur && dur < 160) {
                                    Toast.makeText(MainActivity.this, "视频太长啦,请重新录制！", Toast.LENGTH_LONG).show();
                                    cancelUpload();
                                    return;
                                }
                            }
                            upload(filPath, "视频", dur);
                            break;
                        case 2:
                            // Photos are shrunk before upload. A null path makes picCompress
                            // return null, which upload turns into a load-failure toast.
                            filPath = picCompress(filPath);
                            upload(filPath, "拍照", dur);
                            break;
                        case 3:
                            filPath = picCompress(filPath);
                            upload(filPath, "相册", dur);
                            break;
                        case 4:
                            if (cursor != null && cursor.moveToFirst()) {
                                dur = cursor.getInt(1);
                                Log.d("2020：", "时长：" + dur);
                            }
                            // Audio is uploaded with whatever duration the row holds, without the
                            // video limits.
                            upload(filPath, "音频", dur);
                            break;
                        case 5:
                            // Picked videos use the same duration limits as recorded video.
                            if (cursor != null && cursor.moveToFirst()) {
                                dur = cursor.getInt(1);
                                Log.d("2020：", "时长：" + dur);
                                if (16000 < dur) {
                                    Toast.makeText(MainActivity.this, "视频太长啦,请重新录制！", Toast.LENGTH_LONG).show();
                                    cancelUpload();
                                    return;
                                } else if (16 < dur && dur < 160) {
                                    Toast.makeText(MainActivity.this, "视频太长啦,请重新录制！", Toast.LENGTH_LONG).show();
                                    cancelUpload();
                                    return;
                                }
                            }
                            upload(filPath, "视频", dur);
                            break;
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Cancel and failure both tell the page to drop its pending upload; only the toast
            // differs.
            cancelUpload();
            Log.d("2020：", "RESULT_CANCELED");
            Toast.makeText(MainActivity.this, "操作取消", Toast.LENGTH_LONG).show();
        } else {
            cancelUpload();
            Log.d("2020：", "Failed");
            Toast.makeText(MainActivity.this, "操作失败", Toast.LENGTH_LONG).show();
        }
        Log.d("2020：", "end");
    }

    /**
     * Shows the loading dialog, then on a new thread builds a multipart part named file, using the
     * file's name, and enqueues the upload. On a response, the returned data string goes to the
     * page. Pages whose URL contains My get getPiciamge(data). Other pages get getPicresources
     * with one string joining data, type and duration, for example 'abc,相册,0'. A null body throws
     * inside the try, which only dismisses the dialog.
     */
    public void upload(final String path, final String type, final int dur) {
        Log.d("2020", "upload");
        // A null path, from a failed query or conversion, stops here with a toast and sends no
        // request.
        if (path == null) {
            cancelUpload();
            Toast.makeText(MainActivity.this, "文件加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                Log.d("2020", file.getName());
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                Call<UploadBack> back = Server2.getInterfaceApi().upload(body);
                back.enqueue(new Callback<UploadBack>() {
                    @Override
                    public void onResponse(Call<UploadBack> call, Response<UploadBack> response) {
                        try {
                            final String data = response.body().getData();
                            Log.d("2020", data);
                            // new Handler() binds to the looper of the calling thread. Retrofit on
                            // Android delivers callbacks on the main thread, so the page call runs
                            // there.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (web_view.getUrl().contains("My")) {
                                        web_view.loadUrl("javascript:getPiciamge('" + data + "')");
                                    } else {
                                        web_view.loadUrl("javascript:getPicresources('" + data + "," + type + "," + dur + "')");
                                    }
                                    dismissLoadingDialog();
                                }
                            });
                        } catch (Exception e) {
                            Log.d("2020", e.toString());
                            Log.d("2020", String.valueOf(response.errorBody()));
                            dismissLoadingDialog();
                        }
                        // Runs right after the page call is posted, whether or not the response
                        // was read successfully.
                        cancelUpload();
                    }

                    @Override
                    public void onFailure(Call<UploadBack> call, Throwable t) {
                        Log.d("2020", t.toString());
                        cancelUpload();
                        dismissLoadingDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * 停止录音并上传，cleanMp3为true时清理Mp3文件，不上传
     *
     * @param cleanMp3
     */
    private void stop(boolean cleanMp3) {
        // Stops the volume poll first, so it cannot read the recorder after it is closed below.
        // With no recorder (never started, or already stopped) nothing else happens.
        handler.removeCallbacks(mPollTask);
        if (audio2Mp3Util == null)
            return;
        // On a successful conversion, mp3Path takes the path from getFilePath(2) and cleanFile(1)
        // runs; cleanFile(2) also runs when cleanMp3 is true. On failure mp3Path stays null, and
        // upload later reports it.
        boolean result = audio2Mp3Util.stopRecordingAndConvertFile();
        mp3Path = null;
        if (result) {
            mp3Path = audio2Mp3Util.getFilePath(2);
            audio2Mp3Util.cleanFile(1);
            if (cleanMp3)
                audio2Mp3Util.cleanFile(2);
        }
        audio2Mp3Util.close();
        audio2Mp3Util = null;
        // Duration in whole seconds, capped at 60 for upload. For example, 75000 ms gives 75,
        // which is sent as 60.
        int dur = (int) (endVoiceT - startVoiceT) / 1000;
        if (cleanMp3)
            cancelUpload();
        else
            upload(mp3Path, "音频", dur > 60 ? 60 : dur);
    }

    /**
     * Reuses an existing recorder or creates one for the given raw and MP3 paths. The volume poll
     * starts only if recording actually began.
     */
    private void start(String rawPath, String mp3Path) {
        if (audio2Mp3Util == null) {
            audio2Mp3Util = new Audio2Mp3Utils(this, rawPath, mp3Path);
        }
        boolean result = audio2Mp3Util.startRecording();
        if (result)
            handler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means none yet.
     */
    private long last = 0;

    /**
     * 处理回退事件
     * 连续按两次退出程序
     */
    @Override
    public void onBackPressed() {
        // On a null URL, one of the listed root paths, or when there is no history, back works as
        // a double-press exit. A press more than 2000 ms after the last hint shows the hint again;
        // a second press within 2000 ms (say at 1500 ms) closes the activity. Anywhere else, back
        // steps through the WebView's history.
        if (web_view == null || web_view.getUrl() == null || web_view.getUrl().contains("/Login") || web_view.getUrl().contains("/Home/Index") || web_view.getUrl().contains("/Shops/Index") || web_view.getUrl().contains("/Messages/Index") || web_view.getUrl().contains("/My/Index") || !web_view.canGoBack()) {
            long current = System.currentTimeMillis();
            if (current - last > 2000) {
                last = current;
                Toast.makeText(this, "再次点击退出应用", Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        } else {
            web_view.goBack();
        }
    }

    /**
     * Reads the recorder's amplitude and sends it to the page's getVolume, capped at 99 (150 is
     * sent as 99). It then reschedules itself every POLL_INTERVAL ms until stop removes it.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            int amp = audio2Mp3Util.getAmplitude();
            Log.d("2020", "音量=" + amp);
            if (web_view != null) {
                web_view.loadUrl("javascript:getVolume('" + (amp > 99 ? 99 : amp) + "')");
            }

            handler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    public void showLoadingDialog() {
        // Dismisses any previous dialog first, so only one is on screen. The key listener consumes
        // back and search, so despite setCancelable(true) it normally closes only through
        // dismissLoadingDialog.
        dismissLoadingDialog();
        alertDialog = new AlertDialog.Builder(this).create();
        // A transparent ColorDrawable replaces the default dialog frame, so only the loading
        // layout is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        alertDialog.setCancelable(true);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent keyEvent) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK);//拦截搜索键和返回键
            }
        });
        alertDialog.show();
        // The layout is set after show(), once the dialog has installed its own content. Setting
        // it earlier would be replaced by the default alert layout.
        alertDialog.setContentView(R.layout.loading_alert);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog exists or it is already hidden.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    /**
     * Tells the page, through its cancelUpload function, to abandon the pending upload. It is
     * called on cancel, on failure, and after each upload response.
     */
    public void cancelUpload() {
        if (web_view != null) {
            web_view.loadUrl("javascript:cancelUpload()");
        }
    }

    /**
     * Closes the page's recording indicator through its closeRecord function.
     */
    public void cancelRadioIcon() {
        if (web_view != null) {
            web_view.loadUrl("javascript:closeRecord()");
        }
    }

    /**
     * Writes a JPEG of at most 640x480 at quality 50 into the public Pictures directory and
     * returns its path. If compression throws, including for a null path, the input path is
     * returned unchanged, so null stays null.
     */
    public String picCompress(String filePath) {
        try {
            return new Compressor(MainActivity.this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(50)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .compressToFile(new File(filePath))
                    .getAbsolutePath();
        } catch (Exception e) {
            Log.d("2020", filePath);
            return filePath;
        }
    }

    public void wxPay(String partnerId, String packageValue, String nonceStr, String prepayId, String sign, String timeStamp) {
        // Registers the app ID with the WeChat API, then sends a pay request built from the order
        // fields the page supplied.
        IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, null);

        api.registerApp("YOUR_WECHAT_APP_ID");

        PayReq request = new PayReq();
        request.appId = "YOUR_WECHAT_APP_ID";
        request.partnerId = partnerId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.prepayId = prepayId;
        request.sign = sign;
        request.timeStamp = timeStamp;
        api.sendReq(request);
    }

    public void aliPay(final String orderInfo) {
        // payV2 blocks until the user finishes, so it runs on a new thread. The result map is
        // posted back to the handler. There, status "9000" stores a success message in
        // MainApp.PayResult and any other status a failure message, and showPayResult sends it to
        // the page.
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.d("2020", result.toString());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        PayResult payResult = new PayResult(result);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        Log.d("2020", resultInfo);
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            MainApp.PayResult = "支付成功";
                            showPayResult();
                        } else {
                            MainApp.PayResult = "支付失败";
                            showPayResult();
                        }
                    }
                });
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void showPayResult() {
        // Sends a pending result to the page's getPayRes and clears it, so each result is
        // delivered once. Nothing happens while the result is null or the WebView does not exist.
        if (MainApp.PayResult != null)
            if (web_view != null) {
                String url = "javascript:getPayRes('" + MainApp.PayResult + "')";
                Log.d("2020-url", url);
                web_view.loadUrl(url);
                MainApp.PayResult = null;
                Log.d("2020", "调用H5返回结果");
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delivers any payment result that was stored while this activity was in the background.
        showPayResult();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("2020", "onDestroy");
        if (handler != null) {
            // Drops queued work, such as the volume poll and delayed toasts, so none of it runs
            // after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void stopPlayVoice() {
        // Stops the player if it is playing and releases it; the field is then null, so repeated
        // calls do nothing.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
