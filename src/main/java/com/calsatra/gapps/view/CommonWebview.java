/*
 * Shows one full-screen WebView that loads the address from the launching intent's "url" extra. It
 * uses GET, or POST when a "data" extra is present, and exposes the JsBridge object to page script
 * as "Android" so the page can start sign-in and sign-out, log a login and refresh the push badge.
 * Every navigation is also passed to startApkDownload: links to an .apk under the app's base URL
 * are fetched by DownloadTask once the storage permission is held, then handed to the package
 * installer. onCreate must set context and run initControls before either load method, because
 * both read the url field. Each onResume logs activity, asks the server whether this device may
 * use the app (leaving and killing the process when refused) and checks version info.
 */
package com.calsatra.gapps.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.common.GestureTouchListener;
import com.calsatra.gapps.CheckForSDCard;
import com.calsatra.gapps.R;
import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.manager.PushBadgeApi;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;
import com.calsatra.log.LogManager;
import com.calsatra.sdk.util.HttpRequest;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebview extends Activity implements EasyPermissions.PermissionCallbacks {

    // 속성
    private String url = "";
    /**
     * Request body read from the "data" extra in onCreate; a non-empty value makes onCreate choose
     * loadPostUrlPage over loadUrlPage.
     */
    private String postData = "";

    /**
     * Static so postBase64Url can reach the view without an activity reference; each load method
     * reassigns it, so it holds the WebView of the most recently created instance and stays null
     * until one of them runs.
     */
    private static WebView sharedWebView = null;

    /**
     * Set to this at the start of onCreate; menu handlers, the swipe listener and the permission
     * dialog all use it, so none of them may run before onCreate.
     */
    private Context context = null;

    /**
     * Last measured WebView size, refreshed on every global layout pass; the swipe listener uses
     * the width to locate the right edge.
     */
    private int webWidth = 0;
    private int webHeight = 0;
    /**
     * Width of the menu layout, refreshed on every layout pass like the WebView size.
     */
    private int menuWidth = 0;

    private boolean dialogShown = false;
    /**
     * The share, download, screenshot and log-viewer actions each do nothing while this is true.
     */
    private boolean locked = false;

    private Button backButton = null;
    private RelativeLayout mainMenuLayout = null;

    private GestureTouchListener swipeListener = null;

    /**
     * Holds the last accepted package URL so onPermissionsGranted can start the download after the
     * permission prompt returns.
     */
    private String apkUrl = "";
    /**
     * Debounce flag: set when a package URL is accepted and cleared one second later. Both
     * shouldOverrideUrlLoading variants, or repeated navigations to the same link within that
     * second, therefore start only one download or permission request.
     */
    private boolean downloading = false;

    private class JsBridge {

        // Game 관련
        @JavascriptInterface
        public void close() {
            CommonWebview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logMessage("close");
                }
            });
        }

        @JavascriptInterface
        public void revenue() {
            CommonWebview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logMessage("revenue");
                }
            });
        }
        // [end]


        // Login 관련
        @JavascriptInterface
        public void loginGoogle() {
            // Lets the page open the sign-in screen; startLogin needs an Activity context and must
            // run on the UI thread.
            CommonWebview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logMessage("loginGoogle");
                    CommonWebview.this.startLogin();
                }
            });
        }

        @JavascriptInterface
        public void logined() {
            CommonWebview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Called by the page once its own login has finished, so the login is recorded
                    // only after the page confirms it.
                    Logger.logMessage("logined");

                    // 접속 로그
                    LogManager.logForLogin("gapps");
                }
            });
        }

        @JavascriptInterface
        public void logoutGoogle() {
            CommonWebview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logMessage("logoutGoogle");
                    CommonWebview.this.startLogout();
                }
            });
        }
        // [end]


        // 푸시 배지 관련
        @JavascriptInterface
        public void touchTab() {
            CommonWebview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logMessage("touchTab");
                    // A tab touch in the page triggers a fresh request for the push badge count.
                    PushBadgeApi.requestPushBadgeCount();
                }
            });
        }
        // [end]
    }

    // function
    private void initCookies(WebView webView) {
        // Runs from initControls during onCreate, so the sync manager exists before onPause and
        // onResume stop and restart its sync.
        if(webView != null) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();

            CookieManager.getInstance().setAcceptCookie(true);
            // From Lollipop on, third-party cookies must be enabled per WebView; the global accept
            // flag above does not cover them.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            Logger.logMessage("initCookie");
        } // end if
    }

    /**
     * Static entry point that posts postData to url in whichever WebView the latest load method
     * stored; it does nothing until one has been stored.
     */
    public static void postBase64Url(String url, String postData) {
        if(sharedWebView != null) {
            sharedWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        } // end if
    }

    /**
     * Called for every navigation by both shouldOverrideUrlLoading variants; it never blocks the
     * navigation, it only starts a download on the side.
     */
    private void startApkDownload(String url) {
        // Only packages that the service's own server offers over its own scheme are downloaded.
        if(url.contains(".apk") && url.startsWith(AppManager.getBaseUrl() + "/")) {
            // A matching URL is ignored while the one-second window opened by a previous one is
            // still active.
            if(downloading == false) {
                downloading = true;
                apkUrl = url;

                // The reset is posted to the main looper, the same thread on which the WebView
                // callbacks read and set the flag.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        downloading = false;
                    }
                }, 1000);

                Logger.logMessage("CheckForSDCard.isSDCardPresent() : " + CheckForSDCard.isSDCardPresent());
                // External storage is required because DownloadTask writes under the external
                // storage root.
                if (CheckForSDCard.isSDCardPresent()) {

                    // With the permission already held, the download starts at once. Otherwise the
                    // prompt's answer arrives in onRequestPermissionsResult, which forwards it to
                    // EasyPermissions, which then calls onPermissionsGranted with apkUrl as stored
                    // above.
                    if (EasyPermissions.hasPermissions(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        Logger.logMessage("DownloadFile has executed. - url : " + url);

                        // DownloadTask 정의한다.
                        final CommonWebview.DownloadTask downloadTask = new DownloadTask();

                        // DownloadTask 를 실행한다.
                        downloadTask.execute(url);

                    }
                    // Do not have permissions, request them now
                    else {
                        Logger.logMessage("EasyPermissions.requestPermissions.");
                        // Shows the write_file rationale if needed; a grant resumes in
                        // onPermissionsGranted, which downloads the stored apkUrl.
                        EasyPermissions.requestPermissions(this, getString(R.string.write_file), 300, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                } else {
                    // Without external storage only this toast appears; the downloading flag still
                    // clears after one second, so a later tap can retry.
                    Toast.makeText(getApplicationContext(), "SD Card not found", Toast.LENGTH_LONG).show();
                }
            } // end if
        } // end if
    }

    /**
     * 초기화
     */
    private void initControls() {
        // 파라미터 수신 시작 //
        Intent intent = getIntent();
        // Read here rather than in onCreate so it is set before loadUrlPage or loadPostUrlPage
        // check its length.
        url = intent.getStringExtra("url");
        Logger.logMessage("[initControls] url : " + url);
        // 파라미터 수신 종료 //

        final WebView webView = (WebView) findViewById(R.id.webview_common);
        if(webView != null) {
            // Cookie setup is skipped together with everything else when the layout has no
            // webview_common view.
            initCookies(webView);

            // The listener fires on every layout pass, so webWidth and webHeight follow rotation
            // and resizing instead of holding the first measurement.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    webWidth = webView.getWidth();
                    webHeight = webView.getHeight();
                }
            });

            // Built with context, which onCreate has already set to this before calling
            // initControls.
            swipeListener = new GestureTouchListener(context) {

                @Override
                public void onSwipeRight() {

                }

                @Override
                public void onSwipeLeft() {
                    // Only a left swipe whose lastX lies in the rightmost eighth of the WebView
                    // counts. For example, with webWidth 800 the bound is 800 - 100 = 700, so
                    // lastX must exceed 700.
                    if (lastX > (webWidth - (webWidth / 8))) {
                        Logger.logMessage("left");
                        closeMenu();
                    } // end if
                }

                @Override
                public void onSwipeUp() {

                }

                @Override
                public void onSwipeDown() {

                }
            };
            // As the WebView's touch listener it sees every touch on the page, which is what lets
            // the swipe detection work.
            webView.setOnTouchListener(swipeListener);


            // 뒤로 가기 버튼
            backButton = (Button) findViewById(R.id.button_menu_back);
            if (backButton != null) {
                // Hidden at start; nothing in this class makes it visible again.
                backButton.setVisibility(View.INVISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back and close share the same handler, which logs and calls closeMenu.
                        onBackClicked();
                    }
                });
            } // end if

            // 닫기
            ImageView imageViewClose = (ImageView) findViewById(R.id.imageview_main_menu_close);
            if (imageViewClose != null) {
                imageViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackClicked();
                    }
                });
            } // end if

            // 공유
            ImageView imageViewShare = (ImageView) findViewById(R.id.imageview_main_menu_share);
            if (imageViewShare != null) {
                imageViewShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareScreen();
                    }
                });
            } // end if

            // 다운로드
            ImageView imageViewDownload = (ImageView) findViewById(R.id.imageview_main_menu_download);
            if (imageViewDownload != null) {
                imageViewDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDownloadClicked();
                    }
                });
            } // end if

            // 로그 화면
            ImageView imageViewLog = (ImageView) findViewById(R.id.imageview_log);
            if (imageViewLog != null) {
                // The log-viewer icon is hidden on LIVE builds, but its click listener below is
                // attached on every build type.
                if (Define.BUILD_TYPE.equals("LIVE")) {
                    imageViewLog.setVisibility(View.INVISIBLE);
                } else {
                    imageViewLog.setVisibility(View.VISIBLE);
                } // end if

                imageViewLog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLogViewer();
                    }
                });
            } // end if

            // 스크린샷
            ImageView imageViewScreenshot = (ImageView) findViewById(R.id.imageview_main_menu_screenshot);
            if (imageViewScreenshot != null) {
                imageViewScreenshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        takeScreenshot();
                    }
                });
            } // end if

            // 메뉴 레이아웃
            mainMenuLayout = (RelativeLayout) findViewById(R.id.layout_main_menu);
            if (mainMenuLayout != null) {
                // The menu starts invisible; its width is still tracked by the listener below.
                mainMenuLayout.setVisibility(View.INVISIBLE);
                mainMenuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        menuWidth = mainMenuLayout.getWidth();
                    }
                });


                TextView textViewVersion = (TextView) findViewById(R.id.textview_version);
                if(textViewVersion != null) {
                    // The version label is always cleared, so it shows nothing.
                    textViewVersion.setText("");
                } // end if
            } // end if
        } // end if
        // [end]
    }

    // 메뉴를 닫는다. 현재는 아무 동작도 하지 않는다.
    private void closeMenu() {
    }

    /**
     * 뒤로 가기 클릭
     */
    private void onBackClicked() {
        Logger.logMessage("pushBack");
        // Logs the tap, then runs the shared closeMenu step.
        closeMenu();
    }

    /**
     * 공유 클릭
     */
    private void shareScreen() {
        // Returns at once while locked; otherwise the capture and share run half a second after
        // the click.
        if(locked == false) {
            Logger.logMessage("pushShare");
            closeMenu();

            // The Handler is created inside a click handler, so it binds to the main looper and
            // the capture runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The file name returned by the save becomes the share subject and is used to
                    // build the stream URI below.
                    String fileName = AppHelper.saveBisScreenshot((Activity)context);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    final String text = AppHelper.getStringResource(context, R.string.TEXT_SHARE_MESSAGE);

                    File root = context.getExternalFilesDir(null);
                    final File file = new File(root + "/BIS/", fileName);
                    String authority = context.getPackageName() + ".fileprovider";
                    Logger.logMessage("[pushShare] provider : " + authority);

                    Uri fileUri = Uri.parse("file://" + fileName);

                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Logger.logMessage("[pushShare] uri : " + fileUri);

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // Wrapping the intent in a chooser, titled with TEXT_SHARE, lets the user pick
                    // the target app each time.
                    startActivity(Intent.createChooser(shareIntent, AppHelper.getStringResource(context, R.string.TEXT_SHARE)));

                }
            }, 500);
        } // end if
    }

    /**
     * 다운로드 클릭
     */
    private void onDownloadClicked() {
        // Only logs the tap; no download starts from this button.
        if(locked == false) {
            Logger.logMessage("pushDownload");
        } // end if
    }

    /**
     * 스크린 샷
     */
    private void takeScreenshot() {
        if(locked == false) {
            Logger.logMessage("pushScreenshot");
            closeMenu();

            // The toast is posted for 400 ms and the save for 500 ms, both on the main thread, so
            // the confirmation appears just before the screenshot is written.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppHelper.showToast(context, R.string.TEXT_COMPELETED_SAVE_SCREENSHOT);
                }
            }, 400);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppHelper.saveScreenshot((Activity)context);
                }
            }, 500);
        } // end if
    }

    /**
     * 로그 뷰어
     */
    private void openLogViewer() {
        if(locked == false) {
            // The log viewer opens only while not locked.
            Intent intent = new Intent(context, LogViewerActivity.class);
            context.startActivity(intent);
            Logger.logMessage("pushLog");
        } // end if
    }

    /**
     * 로그인 화면으로 이동
     */
    private void startLogin() {
        // SignInActivity receives the "action" extra, "login" here and "logout" in startLogout, to
        // tell the two requests apart.
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra("action", "login");
        context.startActivity(intent);
    }

    /**
     * 로그아웃 화면으로 이동
     */
    private void startLogout() {
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra("action", "logout");
        context.startActivity(intent);
    }

    /**
     * 앱 사용 권한 확인 API 호출
     * - 결과 코드가 0이 아니면 메시지를 띄우고 앱을 종료한다.
     * @param product_id
     */
    public void checkAppPermission(String product_id) {
        // A null or empty id sends no request, so the app continues with no check.
        if (product_id != null && product_id.length() > 0) {
            // 빌드 종류에 따라서 서버 주소를 정한다.
            String server_url = (Define.BUILD_TYPE.equals("DEV")) ? "http://203.0.113.10:10011" : (Define.BUILD_TYPE.equals("QA")) ? "https://qa.app-portal.example" : (Define.BUILD_TYPE.equals("TEST")) ? "http://203.0.113.11:3000" : "https://www.app-portal.example";
            String url = String.format("%s/api/appPermission.aspx", server_url);

            JSONObject json = new JSONObject();
            try {
                // Body has the form {"build_id": id, "device_token": uuid}; if a put throws, the
                // error is only printed and the request is still sent with whatever keys were
                // added.
                json.put("build_id", product_id);
                json.put("device_token", AppHelper.getDeviceUUID(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String body = json.toString();
            Logger.logMessage("[checkAppPermission] url : " + url + " body : " + body);

            // A failure leaves the app running as it was; only a successful response that carries
            // a nonzero code can close it.
            HttpRequest.send(url, "POST", body, new HttpRequest.ResponseCallback() {
                @Override
                public void onFailure(String error) {
                    // 결과를 알지 못하면 아무 처리를 하면 안된다.
                    Logger.logMessage("[checkAppPermission] error : " + error);
                }

                @Override
                public void onSuccess(HttpResponse response, String result) {
                    Logger.logMessage("[checkAppPermission] result : " + result + " response : " + response);
                    String message = "";
                    try {
                        Context context;
                        JSONObject json = new JSONObject(result);
                        if (json != null) {
                            // The code is read as a string and parsed as an int. For example,
                            // {"code":"0"} lets the app continue with no dialog, while
                            // {"code":"3","message":"..."} shows that message and forces an exit.
                            int code = Integer.parseInt(json.getString("code"));
                            if (code != 0) {
                                message = json.getString("message");

                                context = CommonWebview.this.context;

                                // 알럿 띄우기.
                                if (context != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    TextView messageText = new TextView(context);
                                    // Gives the view one more line than AppHelper.countLines
                                    // reports; for example, a two-line message gets three lines.
                                    messageText.setLines(AppHelper.countLines(message) + 1);
                                    messageText.setText(message);
                                    messageText.setGravity(Gravity.CENTER);
                                    builder.setView(messageText);

                                    // Confirming and cancelling both go to the home screen and
                                    // then kill the process, so dismissing the dialog never lets
                                    // the user keep using the app.
                                    builder.setPositiveButton(R.string.string_confirm, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 현재 앱을 종료한다.
                                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(startMain);
                                            // The home intent is started first so the user lands
                                            // on the launcher rather than on a dying activity when
                                            // the process ends.
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    });

                                    // 취소할 경우에는, 현재 앱을 종료한다.
                                    builder.setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    // 현재 앱을 종료한다.
                                                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                                                    startMain.addCategory(Intent.CATEGORY_HOME);
                                                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(startMain);
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            });

                                    builder.show();
                                    // [end]
                                }
                            } // end if
                        }

                    } catch (JSONException e) {
                        // Any JSON problem in the response is only logged, so the app keeps
                        // running.
                        Logger.logMessage("[logIAP] exception : " + e);
                        e.printStackTrace();
                    } // end try catch
                }
            });
        }
    }

    // url을 로딩한다.
    protected void loadUrlPage() {
        // The static field is updated even when url is empty and nothing loads, so postBase64Url
        // can still post into this view.
        sharedWebView = (WebView) findViewById(R.id.webview_common);

        if (url.length() > 0) {
            if(sharedWebView != null) {

                // Called from onCreate on the main thread, so runOnUiThread runs this body at
                // once, before setWebChromeClient below.
                runOnUiThread(new Runnable() {
                    @SuppressLint({"NewApi", "JavascriptInterface"})
                    public void run() {
                        sharedWebView.setVisibility(View.VISIBLE);
                        sharedWebView.setBackgroundColor(Color.WHITE);

                        // Exposes JsBridge to page script under the name "Android".
                        sharedWebView.addJavascriptInterface(new JsBridge(), "Android");
                        // Initial scale 1 together with the wide viewport makes the page start
                        // zoomed out to its full width.
                        sharedWebView.setInitialScale(1);

                        // 캐시를 사용하지 않는다.
                        sharedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        sharedWebView.getSettings().setAppCacheEnabled(false);

                        sharedWebView.getSettings().setJavaScriptEnabled(true);
                        sharedWebView.getSettings().setUseWideViewPort(true);

                        sharedWebView.loadUrl(url);

                        sharedWebView.setWebViewClient(new WebViewClient() {
                            public void onPageFinished(WebView view, String url) {
                                Logger.logMessage("url : " + url);
                                // 쿠키 값은 로그에 남기지 않는다.
                                Logger.logMessage("cookie : " + (CookieManager.getInstance().getCookie(url) != null ? "present" : "none"));

                                // Cookies are written to storage after every finished page:
                                // through CookieSyncManager.sync before Lollipop and
                                // CookieManager.flush from Lollipop on, so sessions survive the
                                // process being killed.
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    CookieSyncManager.getInstance().sync();
                                } else {
                                    CookieManager.getInstance().flush();
                                } // end if
                            }

                            // This variant serves API 24 and later and the String variant below
                            // serves older versions; both feed startApkDownload.
                            @TargetApi(Build.VERSION_CODES.N)
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                String url = request.getUrl().toString();
                                Logger.logMessage("[shouldOverrideUrlLoading] request : " + request);
                                Logger.logMessage("[shouldOverrideUrlLoading] url : " + url);

                                startApkDownload(url);

                                return super.shouldOverrideUrlLoading(view, request);
                            }

                            // Returns the default false from super, like the variant above, so the
                            // WebView still loads every link itself, package links included, while
                            // any download runs alongside.
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                Logger.logMessage("[shouldOverrideUrlLoading] url : " + url);
                                startApkDownload(url);

                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        });
                    }
                });

                sharedWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        Logger.logMessage("[onJsAlert] view : " + view + " url : " + url + " message : " + message + " result : " + result);

                        // Confirms the alert with no UI and returns true to mark it handled, so
                        // page script continues without a dialog.
                        result.confirm();
                        return true;
                    }
                });
            } // end if
            // [end]
        } // end if
    }

    // post로 URL을 로딩한다.
    protected void loadPostUrlPage() {
        // Follows the same steps as loadUrlPage, except that the page is requested with postUrl
        // using the bytes of postData.
        sharedWebView = (WebView) findViewById(R.id.webview_common);

        if (url.length() > 0) {
            if(sharedWebView != null) {

                runOnUiThread(new Runnable() {
                    @SuppressLint({"NewApi", "JavascriptInterface"})
                    public void run() {
                        sharedWebView.setVisibility(View.VISIBLE);
                        sharedWebView.setBackgroundColor(Color.WHITE);

                        sharedWebView.addJavascriptInterface(new JsBridge(), "Android");
                        sharedWebView.setInitialScale(1);

                        // 캐시를 사용하지 않는다.
                        sharedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        sharedWebView.getSettings().setAppCacheEnabled(false);

                        sharedWebView.getSettings().setJavaScriptEnabled(true);
                        sharedWebView.getSettings().setUseWideViewPort(true);
                        // The body is produced by EncodingUtils.getBytes from postData, with
                        // "BASE64" as the charset name, the same call postBase64Url makes.
                        sharedWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

                        // The client is identical to loadUrlPage's, apart from the "[postUrl]"
                        // label in the page-finished log.
                        sharedWebView.setWebViewClient(new WebViewClient() {
                            public void onPageFinished(WebView view, String url) {
                                Logger.logMessage("[postUrl] url : " + url);
                                // 쿠키 값은 로그에 남기지 않는다.
                                Logger.logMessage("cookie : " + (CookieManager.getInstance().getCookie(url) != null ? "present" : "none"));

                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    CookieSyncManager.getInstance().sync();
                                } else {
                                    CookieManager.getInstance().flush();
                                } // end if
                            }

                            @TargetApi(Build.VERSION_CODES.N)
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                String url = request.getUrl().toString();
                                Logger.logMessage("[shouldOverrideUrlLoading] request : " + request);
                                Logger.logMessage("[shouldOverrideUrlLoading] url : " + url);

                                startApkDownload(url);

                                return super.shouldOverrideUrlLoading(view, request);
                            }

                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                Logger.logMessage("[shouldOverrideUrlLoading] url : " + url);
                                startApkDownload(url);

                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        });
                    }
                });

                sharedWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        Logger.logMessage("[onJsAlert] view : " + view + " url : " + url + " message : " + message + " result : " + result);

                        result.confirm();
                        return true;
                    }
                });
            } // end if
            // [end]
        } // end if
    }

    /**
     * An AsyncTask can run only once, so every download creates a new DownloadTask. fileName and
     * filePath are set in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * main thread after the background work ends.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        private String fileName;

        private String filePath;

        /**
         * Before starting background thread Show Progress Bar Dialog
         * */

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(CommonWebview.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {

                // Only the first URL argument is used; callers always pass exactly one.
                URL url = new URL(f_url[0]);
                // This connection supplies only the content length; the bytes are read through a
                // separate openStream call below.
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());

                // Keeps the text after the last slash, so ".../files/app.apk" gives "app.apk",
                // which then becomes "yyyy.MM.dd.HH.mm.ss_app.apk" with the current time. The
                // timestamp keeps repeated downloads of the same package from overwriting each
                // other.
                fileName = f_url[0].substring(f_url[0].lastIndexOf('/') + 1,f_url[0].length());

                fileName = timeStamp + "_" + fileName;

                // Files go to an "androiddeft" folder under the external storage root, which is
                // created first if it does not exist.
                filePath = Environment.getExternalStorageDirectory() + File.separator + "androiddeft/";

                File myDir = new File(filePath);

                if(!myDir.exists()){
                    myDir.mkdirs();
                }

                // Writes the file at filePath + fileName, the same path onPostExecute opens.
                OutputStream output = new FileOutputStream(filePath + fileName );

                byte data[] = new byte[1024];
                long total = 0;
                // Copies the stream in chunks of up to 1024 bytes until read returns -1.
                while ((count = input.read(data)) != -1) {

                    total += count;

                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0) {
                        // Percent is computed in long before the int cast, so large files do not
                        // overflow; for example, 3,000 of 12,000 bytes gives 25. When the length
                        // is unknown (zero or negative), no progress is published and the bar
                        // stays at 0.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // Any string other than the failure text below tells onPostExecute to install, so
                // the two literals must stay in sync.
                return "Downloaded at: " + filePath + fileName;

            } catch (Exception e) {
                // Every exception, including one in the middle of the copy, ends here and yields
                // the failure text.
                Logger.write("[DownloadFile] Error: ", e.getMessage());
                return "Something went wrong";
            }
        }

        /**
         * Now Apk File Auto Install  in Mobile Device..
         */
        public void installApk(File file) {

            Logger.logMessage("[DownloadFile] installApk - file : " + file);

            // From Android N on, the file is passed as a content URI from FileProvider, because
            // file URIs cannot be handed to another app there.
            Uri fileUri = FileProvider.getUriForFile(CommonWebview.this.getApplicationContext(), "com.calsatra.gapps.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // The installer needs this read grant to open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 애플리케이션 컨텍스트에서 시작하므로 새 태스크가 필요하다.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CommonWebview.this.getApplicationContext().startActivity(intent);
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String message) {
            // dismiss the dialog after the file was downloaded
            progressDialog.dismiss();

            // A failed download leaves nothing to install.
            if ("Something went wrong".equals(message)) {
                return;
            }

            Logger.logMessage("[onPostExecute] file is downloaded. - file : " + filePath + fileName);

            // Rebuilds the path from the fields doInBackground set, so it names the file just
            // written.
            File mFile = new File(filePath + fileName);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // On N and later installApk uses a FileProvider URI; older versions hand the raw file
            // URI straight to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installApk(mFile);
            } else {
                // The installer is started from the application context, which is why it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CommonWebview.this.getApplicationContext().startActivity(i);
            }
        }
    }

    /**
     * Starts a download of apkUrl whatever the request code, since startApkDownload's request is
     * the only one this class makes.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        Logger.logMessage("[onPermissionsGranted] apkFileUrl : " + apkUrl);

        // DownloadTask 정의한다.
        final CommonWebview.DownloadTask downloadTask = new DownloadTask();
        // DownloadTask 를 실행한다.
        downloadTask.execute(apkUrl);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial leaves nothing downloaded; the next matching link will ask again.
        Logger.logMessage("[onPermissionsDenied] Permission has been denied");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logMessage("[onRequestPermissionsResult] permissions : " + permissions);

        // Forwarding to EasyPermissions is what makes onPermissionsGranted or onPermissionsDenied
        // run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // event
    @Override
    public void onBackPressed() {
        // Looks up the view again instead of using the static field, so it always acts on this
        // activity's own WebView.
        WebView webView = (WebView) findViewById(R.id.webview_common);

        // Steps back through the page history first and leaves the activity only when the WebView
        // has no earlier page.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        } // end if
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before initControls, which passes it to the swipe listener and the click
        // handlers.
        context = this;

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_commonweb_view);

        // 컨트롤 초기화
        initControls();

        // Post 데이터가 있을 경우 로딩한다.
        Intent intent = getIntent();
        // Read after initControls has set url, because both load methods depend on it.
        postData = intent.getStringExtra("data");
        Logger.logMessage("[onCreate] data : " + postData);

        // A null or empty extra selects a plain GET load.
        if(postData != null && postData.length() > 0) {
            loadPostUrlPage();
        } else {
            loadUrlPage();
        } // end if
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs playtime each time the screen is paused, matching the active log written in
        // onResume.
        LogManager.logForPlaytime("gapps");

        // stop cookie sync
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the activity log, the server permission check and
        // the version check all repeat each time, not only at launch.
        super.onResume();

        // 접속 로그
        LogManager.logForActive("gapps");

        // 앱 사용 권한을 확인한다.
        checkAppPermission("gapps");

        // 버전 정보를 확인한다.
        if (Define.BUILD_TYPE.equals("LIVE")) {
            // LIVE builds check against the release version file; every other build type checks
            // against the QA file.
            AppManager.checkVersionInfo("http://config.app-portal.example/config/version.json", "gapps", this);
        } else {
            AppManager.checkVersionInfo("http://config.app-portal.example/config/version_qa.json", "gapps", this);
        } // end if

        // start cookie sync
        CookieSyncManager.getInstance().startSync();
    }
}
