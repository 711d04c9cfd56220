/*
 * Hosts one WebView that loads the bundled index.html with JavaScript on and gives the page an
 * OcrBridge under the name CiyuOcr. The bridge sees each activity result first and is released
 * when the activity is destroyed. Two launch extras let a debug run set a target short side and
 * recognize a file at once.
 */
package com.torberix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** 宿主：WebView 装页面，OcrBridge 以 CiyuOcr 之名注册给页面。 */
public class MainActivity extends Activity {

    /** 调试启动参数：adb shell am start -n com.torberix.app/.MainActivity --ei debugTargetShortSide 2000 */
    static final String EXTRA_TARGET_SHORT_SIDE = "debugTargetShortSide";
    /** 调试启动参数：--es debugRecognizeFile /path/to/image.jpg */
    static final String EXTRA_RECOGNIZE_FILE = "debugRecognizeFile";

    private OcrBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new OcrBridge(this, webView);
        webView.addJavascriptInterface(bridge, "CiyuOcr");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");

        Intent intent = getIntent();
        // The target is set first, so it is already in place when the file job below is started.
        if (intent.hasExtra(EXTRA_TARGET_SHORT_SIDE)) {
            OcrBridge.setDebugTargetShortSide(intent.getIntExtra(EXTRA_TARGET_SHORT_SIDE, 0));
        }
        if (intent.hasExtra(EXTRA_RECOGNIZE_FILE)) {
            bridge.debugRecognizeFile(intent.getStringExtra(EXTRA_RECOGNIZE_FILE));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bridge returns whether the request code was one of its own, and only results it
        // declines go to the default handling.
        if (!bridge.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        bridge.release();
        super.onDestroy();
    }
}
