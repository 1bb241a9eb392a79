/*
 * Shows one web page in an embedded WebView with a progress bar, and lets that page use the camera
 * or microphone and pick images for upload. onCreate configures the view and installs two clients.
 * The first keeps link navigation inside the view and sends SSL errors to the shared handler. The
 * second drives the progress bar, grants media permissions only to the loaded page's host, and
 * opens a chooser for image uploads. The chooser keeps the page's pending upload callback in a
 * field, and onActivityResult later answers that callback with the picked or captured image URI
 * and clears it.
 */
package com.zendavio.basebookingapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WebViewActivity extends AbstractWebserviceActivity {

    /**
     * Intent extra keys read in onCreate: the title becomes the activity title and the URL is the
     * page to load; getScreenVariables also reports the URL.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    private ProgressBar progressBar;

    /**
     * Request code checked only in the pre-Lollipop branch of onActivityResult.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code for the Lollipop+ chooser. It has the same value as FILECHOOSER_RESULTCODE, so
     * onActivityResult separates the two by SDK level, not by code.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    /**
     * Pending upload callbacks: the single-URI form is set by openFileChooser and the array form
     * by onShowFileChooser, and each is nulled once onActivityResult has passed it a value.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageArray;
    /**
     * A file: URI string for the temp image the camera was asked to write; it becomes the result
     * when the chooser returns no data string.
     */
    private String mCameraPhotoPath;

    /**
     * The page address, normalized in onCreate. The permission check compares its host with the
     * requesting origin.
     */
    private String url;

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webView = (WebView) findViewById(R.id.web_view_webView);

    /* WEBVIEW FOR ACCESS CAMERA: */
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // On Lollipop+ an HTTPS page here can't load HTTP subresources; the setting doesn't exist
        // below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        url = getIntent().getStringExtra(EXTRA_URL);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Lets page media start without a tap; this setter exists only from SDK 17.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any non-null link is loaded in this same view, and returning true keeps the
                // system from handing it to another app.
                if (url != null) {
                    view.loadUrl(url);
                    return true;
                } else
                    return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling closes this screen with the back animation; continuing does nothing
                // more here.
                handleSslError(view, handler, error, new SSLErrorCallback() {
                    @Override
                    public void onCancel() {
                        finish();
                        useBackTransition();
                    }

                    @Override
                    public void onContinue() {
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar hides at 85 rather than 100, so the page shows before its last resources
                // finish. Only onCreate makes the bar visible, so it stays hidden for later
                // navigations.
                if (newProgress >= 85) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String host = Uri.parse(url).getHost();
                    if (host != null && host.equals(request.getOrigin().getHost())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            // Hidden overload called by older WebView versions; it offers only an image pick, with
            // no camera option.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // For Lollipop 5.0+ Devices
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A new chooser opened before the previous result arrived: the old callback gets
                // null so it doesn't stay waiting.
                if (mUploadMessageArray != null) {
                    mUploadMessageArray.onReceiveValue(null);
                }
                mUploadMessageArray = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only if some app handles the capture intent and a
                // temp file could be created; otherwise only the content picker appears.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        log(ex.toString());
                    }
                    if (photoFile != null) {
                        // Stored with a file: scheme so onActivityResult can parse it straight
                        // back into a Uri.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // EXTRA_INITIAL_INTENTS puts the camera entry next to the apps that match
                // contentSelectionIntent; an empty array leaves only those apps.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);

                // Returning true tells the WebView that this method will answer filePathCallback.
                return true;
            }
        });


        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        if (url == null) {
            url = "www.provider.example";
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        progressBar = (ProgressBar) findViewById(R.id.web_view_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On Lollipop+ a waiting array callback is always answered. Any result other than OK, or
        // any other request code, gives null. An OK result prefers the picker's data URI and falls
        // back to the camera file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                    if (null == mUploadMessageArray) {
                        return;
                    }
                    String dataString = null;
                    if (intent != null && (dataString = intent.getDataString()) != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    }
                }
            }
            if (mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(results);
                mUploadMessageArray = null;
            }
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) return;
                // Cancelled or data-less results give null; nulling the callback afterwards means
                // a second result is ignored.
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The custom back animation is applied after the default handling finishes the screen.
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    protected void onBaseInitialized() {

    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public List<PiwikVariable> getScreenVariables() {
        List<PiwikVariable> variables = super.getScreenVariables();
        url = getIntent().getStringExtra(EXTRA_URL);
        variables.add(new PiwikVariable(1,"url",url));
        return variables;
    }

    /**
     * Creates an empty JPEG in the shared Pictures directory. Its name is img_ plus a
     * yyyyMMdd_HHmmss stamp, followed by a random suffix from createTempFile, so two calls in the
     * same second still get different files. An IOException here makes onShowFileChooser drop the
     * camera option.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
