/*
 * Robolectric tests that start MainActivity, take the OcrBridge it registered on its WebView, and
 * drive each job the page can start: picking an image or a PDF, taking a photo, and the debug file
 * run. A job's result is read from the last JavaScript the WebView was asked to evaluate, which is
 * a call into window.__ciyuOcr with the callback name and a JSON payload. The debug run instead
 * writes a JSON dump file. Each test must call start first, because every helper uses the fields
 * it sets. Picker and camera answers are given by replaying the started intent with a result
 * through the shadow activity.
 */
package com.torberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Each job runs from the bridge that MainActivity registers, through the stand-in recognizer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private OcrBridge bridge;

    @After
    public void resetStaticDebugTarget() {
        // The target is static, so it would otherwise carry into the next test's activity.
        OcrBridge.setDebugTargetShortSide(0);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is the content frame's only child, because onCreate passes it to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow keeps the object given to addJavascriptInterface, so this is the same bridge
        // the page would call.
        bridge = (OcrBridge) shadowOf(webView).getJavascriptInterface("CiyuOcr");
    }

    private static Uri fixture(String name) throws Exception {
        // Fixtures are resolved from the root of the test classpath into file URIs.
        return Uri.fromFile(new File(MainActivityTest.class.getResource("/" + name).toURI()));
    }

    /** Runs the step, then idles the main looper until the bridge hands the page a new payload. */
    private JSONObject payload(Runnable step) throws Exception {
        // The loop compares with ==, so a new call is noticed even when its text equals the last
        // payload, as long as the bridge builds a new string.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        step.run();
        // Idling runs the tasks posted to the main looper that deliver the payload, and the sleep
        // gives work on other threads time to finish, with a two-minute limit.
        long end = System.currentTimeMillis() + 120_000;
        String js;
        while ((js = shadowOf(webView).getLastEvaluatedJavascript()) == before) {
            assertTrue("no payload", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The JSON is the call's last argument, so it is cut from after this prefix to before the
        // closing parenthesis: for example, (window.__ciyuOcr||function(){})("cb",{"ok":true})
        // yields {"ok":true}. The ||function(){} makes the call do nothing when the page defines
        // no handler.
        String head = "(window.__ciyuOcr||function(){})(\"cb\",";
        assertTrue(js, js.startsWith(head));
        return new JSONObject(js.substring(head.length(), js.length() - 1));
    }

    /** Answers the intent the job started, as the picker or the camera does. */
    private JSONObject answer(String type, int resultCode, Intent data) throws Exception {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Both pickers use ACTION_OPEN_DOCUMENT, so only the MIME type tells an image job from a
        // PDF job.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(type, started.intent.getType());
        // receiveResult passes the result back through MainActivity.onActivityResult to the
        // bridge, with the request code the job started with.
        return payload(() -> shadowOf(activity).receiveResult(started.intent, resultCode, data));
    }

    private JSONObject pickImage(Uri uri) throws Exception {
        bridge.pick("cb");
        // An image job yields exactly one page, so the first page is returned.
        JSONObject payload = answer("image/*", Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(payload.toString(), payload.getBoolean("ok"));
        assertEquals(1, payload.getJSONArray("pages").length());
        return payload.getJSONArray("pages").getJSONObject(0);
    }

    private static void assertSize(int w, int h, JSONObject page) throws Exception {
        // Comparing one "WxH" string shows both sides in a failure message.
        assertEquals(w + "x" + h, page.getInt("w") + "x" + page.getInt("h"));
    }

    /** Words of the fixtures' text, "识别测试 Hello World 2024 / 中文文本 OCR 效果". */
    private static final String TEXT_WORDS = "Hello World 2024 OCR 效果";

    /** The page's elements hold each word, and its raw text the first. */
    private static void assertReads(String expected, JSONObject page) throws Exception {
        StringBuilder words = new StringBuilder();
        JSONArray e = page.getJSONArray("e");
        // Element texts are joined with nothing between them, so a word the recognizer split into
        // several elements still matches.
        for (int i = 0; i < e.length(); i++) words.append(e.getJSONObject(i).getString("t"));
        for (String word : expected.split(" ")) {
            assertTrue(words + " lacks " + word, words.toString().contains(word));
        }
        // Only the first expected word must appear in the raw text, for example Hello for
        // TEXT_WORDS.
        assertTrue(page.getString("raw"), page.getString("raw").contains(expected.split(" ")[0]));
    }

    /** Waits for the debug job's dump in the external files dir, reads it and deletes it. */
    private JSONObject dump() throws Exception {
        File dir = activity.getExternalFilesDir(null);
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            // The name carries an 8-digit and a 6-digit stamp, and the loop waits until exactly
            // one such file exists, so each dump must be consumed before another debug run starts.
            File[] files = dir.listFiles((d, name) -> name.matches("ocr-dump-\\d{8}-\\d{6}\\.json"));
            if (files != null && files.length == 1) {
                try {
                    JSONObject json = new JSONObject(new String(Files.readAllBytes(files[0].toPath()),
                            StandardCharsets.UTF_8));
                    // Deleting the file leaves the next dump() call in the same test to find only
                    // the next run's file.
                    assertTrue(files[0].delete());
                    return json;
                } catch (org.json.JSONException partlyWritten) {
                    // read again
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dump in " + dir);
    }

    /**
     * Sets both debug extras, so one launch exercises the short side and the file job together.
     */
    private Intent debugExtras(String path, int shortSide) {
        return new Intent().putExtra(MainActivity.EXTRA_RECOGNIZE_FILE, path)
                .putExtra(MainActivity.EXTRA_TARGET_SHORT_SIDE, shortSide);
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndReleasesIt() throws Exception {
        start(new Intent());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("CiyuOcr.available()") && page.contains("window.__ciyuOcr"));
        assertTrue(bridge.available());
        // Request code 1 is not one of the bridge's, so the bridge declines it.
        assertFalse(bridge.onActivityResult(1, Activity.RESULT_OK, null));

        // A pick is left pending while the activity is destroyed. The bridge still claims the late
        // result, but after release nothing is evaluated in the page.
        bridge.pick("cb");
        controller.destroy();
        assertTrue(bridge.onActivityResult(OcrBridge.REQ_PICK_IMAGE, Activity.RESULT_CANCELED, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pickReturnsTheWordsWithTheirBoxes() throws Exception {
        start(new Intent());
        JSONObject page = pickImage(fixture("text.png"));
        // 720x170 is upscaled twice
        assertSize(1440, 340, page);
        assertReads(TEXT_WORDS, page);
        // Each element carries its text, its box and l, which is 1 for the first element here.
        JSONObject element = page.getJSONArray("e").getJSONObject(0);
        for (String key : new String[] {"t", "x", "y", "w", "h", "l"}) assertTrue(key, element.has(key));
        assertEquals(1, element.getInt("l"));
    }

    @Test
    public void captureReadsThePhotoTheCameraWroteThroughTheFileProvider() throws Exception {
        start(new Intent());
        bridge.capture("cb");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera is told to write to a FileProvider content URI of the form
        // ocr/shot_<digits>.jpg, and the test writes the fixture there as the camera would.
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString(), out.toString()
                .matches("content://com\\.torberix\\.app\\.fileprovider/ocr/shot_\\d+\\.jpg"));
        try (OutputStream camera = activity.getContentResolver().openOutputStream(out)) {
            Files.copy(new File(fixture("text.png").getPath()).toPath(), camera);
        }
        // The camera result carries no data intent, so the bridge must read the photo from the URI
        // it chose.
        JSONObject payload = payload(() -> shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null));
        assertTrue(payload.toString(), payload.getBoolean("ok"));
        assertReads(TEXT_WORDS, payload.getJSONArray("pages").getJSONObject(0));
    }

    @Test
    public void sidewaysTextIsRetriedAndTheUprightPassWins() throws Exception {
        start(new Intent());
        // 170x720 is upscaled to 340x1440; the pass turned upright is 1440x340
        JSONObject page = pickImage(fixture("sideways.png"));
        assertSize(1440, 340, page);
        assertReads(TEXT_WORDS, page);
    }

    @Test
    public void exifTurnAndDownsamplingKeepTheFirstPassSize() throws Exception {
        start(new Intent());
        // Stored sideways with Orientation 6: the first pass reads it upright, a tied retry loses.
        JSONObject page = pickImage(fixture("exif.jpg"));
        assertSize(340, 1440, page);
        assertReads(TEXT_WORDS, page);

        // 4800x3200 is decoded at half size; nothing is read, so every pass scores 0.
        File big = new File(activity.getCacheDir(), "big.png");
        Bitmap blank = Bitmap.createBitmap(4800, 3200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        try (OutputStream o = new FileOutputStream(big)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        page = pickImage(Uri.fromFile(big));
        // Half of 4800x3200 is 2400x1600, so the size shows the decode scale and that the first
        // pass was kept.
        assertSize(2400, 1600, page);
        assertEquals(0, page.getJSONArray("e").length());
    }

    @Test
    public void errorsReachThePage() throws Exception {
        start(new Intent());
        bridge.pick("cb");
        assertEquals("cancelled", answer("image/*", Activity.RESULT_CANCELED, null).getString("msg"));
        bridge.pick("cb");
        // The result is OK but carries no data URI.
        assertEquals("没有拿到文件", answer("image/*", Activity.RESULT_OK, new Intent()).getString("msg"));

        File notImage = new File(activity.getCacheDir(), "not-an-image.jpg");
        // The file has a .jpg name but holds text, so the job fails at decoding rather than at
        // reading.
        Files.write(notImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        bridge.pick("cb");
        JSONObject payload = answer("image/*", Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
        assertFalse(payload.getBoolean("ok"));
        assertEquals("识别失败：图片为空或格式不支持", payload.getString("msg"));

        File noPages = new File(activity.getCacheDir(), "empty.pdf");
        // An empty PDFBox document is saved, so the picked PDF has zero pages.
        try (PDDocument document = new PDDocument()) {
            document.save(noPages);
        }
        bridge.pickPdf("cb");
        assertEquals("这个 PDF 没有页面", answer("application/pdf", Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(noPages))).getString("msg"));

        // With checkActivities(true), starting an activity that nothing resolves throws. The pick
        // then answers at once with an error instead of starting a picker, which is why payload
        // wraps the pick call itself.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("没有可用的图片选择器", payload(() -> bridge.pick("cb")).getString("msg"));
    }

    @Test
    public void pickPdfReadsEachPage() throws Exception {
        start(new Intent());
        bridge.pickPdf("cb");
        JSONObject payload = answer("application/pdf", Activity.RESULT_OK,
                new Intent().setData(fixture("two-pages.pdf")));
        assertTrue(payload.toString(), payload.getBoolean("ok"));
        // total counts the document's pages, while pages holds the ones returned.
        assertEquals(2, payload.getInt("total"));
        JSONArray pages = payload.getJSONArray("pages");
        assertEquals(2, pages.length());
        // pages of 360x85 and 400x300 points, rendered 1600 wide
        assertSize(1600, 378, pages.getJSONObject(0));
        assertReads(TEXT_WORDS, pages.getJSONObject(0));
        assertSize(1600, 1200, pages.getJSONObject(1));
        assertReads("PDF 测试 Page 2 完成 OK", pages.getJSONObject(1));
    }

    @Test
    public void debugRecognizeFileDumpsThePayload() throws Exception {
        // Only the file extra is given, so the debug job runs with the default target.
        start(new Intent().putExtra(MainActivity.EXTRA_RECOGNIZE_FILE, fixture("text.png").getPath()));
        JSONObject payload = dump();
        assertTrue(payload.toString(), payload.getBoolean("ok"));
        assertReads(TEXT_WORDS, payload.getJSONArray("pages").getJSONObject(0));

        // start builds a new activity. Because the first dump was deleted, the blank path's error
        // dump is the only file.
        start(new Intent().putExtra(MainActivity.EXTRA_RECOGNIZE_FILE, " "));
        payload = dump();
        assertFalse(payload.getBoolean("ok"));
        assertEquals("没有给图片路径", payload.getString("msg"));
    }

    @Test
    public void debugTargetShortSideForcesTheUpscaleWhenInRange() throws Exception {
        String text = fixture("text.png").getPath();
        start(debugExtras(text, 1000));
        // 720x170 scaled by 1000/170
        assertSize(4235, 1000, dump().getJSONArray("pages").getJSONObject(0));

        start(debugExtras(text, 5000));
        assertSize(1440, 340, dump().getJSONArray("pages").getJSONObject(0));
    }
}
