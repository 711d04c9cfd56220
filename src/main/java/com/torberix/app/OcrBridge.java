/*
 * Lets a WebView page pick an image, take a photo or pick a PDF, runs ML Kit's Chinese text
 * recognizer on it, and hands the recognized words back to JavaScript. A call to pick, capture or
 * pickPdf records the request kind and callback name, then launches a system activity. The host
 * Activity must forward its result to onActivityResult, which clears that shared pending state and
 * starts a background thread for recognizeImage or recognizePdf. Both paths build pages with
 * appendPage and end in finishWithOk or finishWithError, which post the script call to the main
 * thread. One recognizer is created lazily and shared until release closes it.
 */
package com.torberix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 拍照 / 选图 / 选 PDF 识词的原生端，识别走 ML Kit 中文识别器。
 *
 * 图片路径：每个识别到的词元连同它在图上的包围盒一起下发给前端。
 * PDF 路径逐页渲染成位图再走同一个识别器，每页的下发格式与图片路径一致。
 *
 * 图片路径的识别策略：
 *  - 先按 EXIF 方向识别第一遍；方向判不准或词元太少时再转 90°/270° 各试一遍，
 *    取方向分数最高的那版（分数相同时保留先前的）
 *  - 位图先按 2 的幂下采样（长边目标 2400），防超大图 OOM
 *  - 短边不足 1500 的图先放大再识别：倍数不超过 2、放大后短边不超过 2600、
 *    总像素封顶 1400 万
 *
 * 结果由主线程 evaluateJavascript 调 window.__ciyuOcr(callback, payload) 回传。
 */
@SuppressWarnings("deprecation")
class OcrBridge {

    /**
     * Request codes passed to startActivityForResult. onActivityResult claims only these three,
     * then chooses the handling path from the stored pendingKind rather than from the code.
     */
    static final int REQ_PICK_IMAGE = 2001;
    static final int REQ_CAPTURE = 2002;
    static final int REQ_PICK_PDF = 2003;

    /**
     * The hook is invoked as (window.__ciyuOcr||function(){})(callback, payload), so a page
     * without the hook gets a no-op instead of a script error.
     */
    private static final String JS_HOOK = "window.__ciyuOcr";
    private static final String TAG = "CiyuOCR";
    // 第一遍识别出的词元少于这个数时，也补转 90°/270° 试一遍
    private static final int LOW_RECALL_ELEMENTS = 40;

    private final Activity activity;
    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextRecognizer recognizer;

    /**
     * These three fields hold the single in-flight request between launching an activity and
     * receiving its result; a second request begun before the first result returns replaces them.
     */
    private int pendingKind;
    private String pendingCallback;
    private Uri captureUri;

    OcrBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Returns true unconditionally, so any JavaScript caller that reaches it learns the bridge
     * object is present.
     */
    @JavascriptInterface
    public boolean available() {
        return true;
    }

    // ---------- 入口 ----------

    @JavascriptInterface
    public void pick(String callback) {
        // State is recorded before the UI-thread post, so it is in place by the time the picker
        // can return; JavascriptInterface methods run off the main thread, which is why the launch
        // itself is posted.
        begin(REQ_PICK_IMAGE, callback);
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            try {
                activity.startActivityForResult(intent, REQ_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                finishWithError(callback, "没有可用的图片选择器");
            }
        });
    }

    @JavascriptInterface
    public void capture(String callback) {
        begin(REQ_CAPTURE, callback);
        activity.runOnUiThread(() -> {
            try {
                // The photo goes into an ocr subfolder of the cache dir, named with a millisecond
                // timestamp so successive shots get distinct files.
                File dir = new File(activity.getCacheDir(), "ocr");
                if (!dir.exists() && !dir.mkdirs()) {
                    finishWithError(callback, "无法创建缓存目录");
                    return;
                }
                File out = new File(dir, "shot_" + System.currentTimeMillis() + ".jpg");
                // The camera app receives a content Uri from the FileProvider registered under the
                // package name plus .fileprovider. The Uri is kept because onActivityResult reads
                // capture results from it rather than from the returned intent.
                captureUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", out);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                // The grant flags let the camera app write the photo into this Uri and read it
                // back.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, REQ_CAPTURE);
            } catch (ActivityNotFoundException e) {
                finishWithError(callback, "没有找到相机应用");
            } catch (Exception e) {
                // Any other failure, such as the FileProvider rejecting the path, is reported with
                // a message shortened by shortMsg.
                finishWithError(callback, "相机启动失败：" + shortMsg(e));
            }
        });
    }

    @JavascriptInterface
    public void pickPdf(String callback) {
        begin(REQ_PICK_PDF, callback);
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            try {
                activity.startActivityForResult(intent, REQ_PICK_PDF);
            } catch (ActivityNotFoundException e) {
                finishWithError(callback, "没有可用的文件选择器");
            }
        });
    }

    // ---------- 结果回流（Activity.onActivityResult 转进来）----------

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for foreign request codes so the Activity can route them elsewhere; true
        // means this bridge consumed the result.
        if (requestCode != REQ_PICK_IMAGE && requestCode != REQ_CAPTURE && requestCode != REQ_PICK_PDF) {
            return false;
        }
        // 先收走状态再分发
        final String callback = pendingCallback;
        // Because the fields are cleared before dispatch, a repeated or stale result finds
        // callback null and is swallowed while still returning true.
        Uri uri = captureUri;
        final int kind = pendingKind;
        pendingCallback = null;
        captureUri = null;
        pendingKind = 0;

        if (callback == null) return true;

        // Any non-OK result code, including the user backing out, is reported as ok:false with the
        // literal message cancelled.
        if (resultCode != Activity.RESULT_OK) {
            finishWithError(callback, "cancelled");
            return true;
        }
        // 相机把图写进拍摄前生成的 captureUri，其余入口从返回的 data 取
        if (kind != REQ_CAPTURE) {
            uri = data != null ? data.getData() : null;
        }
        if (uri == null) {
            finishWithError(callback, "没有拿到文件");
            return true;
        }
        if (kind == REQ_PICK_PDF) {
            recognizePdf(uri, callback);
        } else {
            recognizeImage(uri, callback);
        }
        return true;
    }

    // ---------- 内部 ----------

    private void begin(int kind, String callback) {
        // Resets captureUri; capture sets it again only after building the file Uri on the UI
        // thread.
        pendingKind = kind;
        pendingCallback = callback;
        captureUri = null;
    }

    private void recognizeImage(Uri uri, String callback) {
        // Recognition blocks on Tasks.await, which may not run on the main thread, so each request
        // gets its own plain thread and any exception becomes an ok:false payload.
        new Thread(() -> {
            try {
                finishWithOk(callback, buildImagePayload(uri));
            } catch (Exception e) {
                finishWithError(callback, "识别失败：" + shortMsg(e));
            }
        }).start();
    }

    /**
     * Returns a one-page payload {ok:true,pages:[page]}. Steps: read the EXIF angle, decode
     * downsampled, maybe upscale, run a first pass with the EXIF angle, then maybe 90 and 270
     * degree passes on rotated copies. The page size reported is that of whichever bitmap produced
     * the kept result.
     */
    private String buildImagePayload(Uri uri) throws Exception {
        int exifRotation = readRotation(uri);
        Bitmap bitmap = decodeDownsampled(uri, 2400);
        if (bitmap == null) {
            throw new IllegalStateException("图片为空或格式不支持");
        }
        Bitmap original = bitmap;
        bitmap = upscaleIfSmall(bitmap);
        // upscaleIfSmall returns the same object when it does not scale, so the pre-upscale bitmap
        // is freed only when a separate scaled copy exists.
        if (bitmap != original) original.recycle();
        Bitmap rotated = null;
        try {
            // The EXIF angle is handed to InputImage as its rotation instead of rotating the
            // pixels.
            Text read = Tasks.await(getRecognizer()
                    .process(InputImage.fromBitmap(bitmap, exifRotation)));
            int score = scorePass(read);
            int count = countElements(read);
            Log.i(TAG, "pass0 " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " exif=" + exifRotation + " elements=" + count + " score=" + score);

            // Retries when orientation looks wrong or fewer than 40 elements came back. Rotated
            // passes start from the unrotated bitmap and use rotation 0. A candidate replaces the
            // best only with a strictly higher score. Example: pass0 with 30 elements judged not
            // upright scores 30; a 90-degree pass with 25 upright elements scores 250 and is kept.
            if (needsRotation(read) || count < LOW_RECALL_ELEMENTS) {
                Log.i(TAG, "retry rotated, reason=" + (needsRotation(read) ? "direction" : "low-recall") + " count=" + count);
                int[] angles = {90, 270};
                for (int angle : angles) {
                    Bitmap r = rotateBitmap(bitmap, angle);
                    // A failed rotation yields null, and that angle is simply skipped.
                    if (r == null) continue;
                    Text ocr = Tasks.await(getRecognizer()
                            .process(InputImage.fromBitmap(r, 0)));
                    int s = scorePass(ocr);
                    Log.i(TAG, "rotate " + angle + " elements=" + countElements(ocr) + " score=" + s);
                    if (s > score) {
                        // The previously kept rotated copy is freed when a better one displaces
                        // it, so at most one rotated bitmap survives the loop.
                        if (rotated != null) rotated.recycle();
                        rotated = r;
                        read = ocr;
                        score = s;
                    } else {
                        r.recycle();
                    }
                }
            }

            // A 90 or 270 degree copy has width and height swapped, so the page dimensions follow
            // the bitmap whose result was kept.
            Bitmap used = (rotated != null) ? rotated : bitmap;
            StringBuilder json = new StringBuilder(128);
            json.append("{\"ok\":true,\"pages\":[");
            appendPage(json, read, used.getWidth(), used.getHeight());
            json.append("]}");
            return json.toString();
        } finally {
            // Both bitmaps are freed even when recognition throws; the JSON is already a string by
            // the time this runs on success.
            if (rotated != null) rotated.recycle();
            bitmap.recycle();
        }
    }

    static final String DUMP_TAG = "CiyuOcrDump";

    /** 调试用：把图片短边强制放大到 px；不在 600–4000 之间时为 0（关）。 */
    static void setDebugTargetShortSide(int px) {
        // Values outside 600 to 4000, including 0 and negatives, turn the override off. Example:
        // 800 is kept; 500 becomes 0.
        debugTargetShortSide = px < 600 || px > 4000 ? 0 : px;
    }

    /** 调试接口：读给定路径的图片文件跑识别，结果打进 logcat（CiyuOcrDump）
     *  并在 app 目录落一份 JSON。 */
    void debugRecognizeFile(String path) {
        // Runs the same image pipeline as recognizeImage on a filesystem path, on its own thread.
        // Validation errors and any Throwable become an ok:false payload, and the result, success
        // or failure, goes to dumpPayload instead of the WebView.
        new Thread(() -> {
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss",
                    Locale.US).format(new Date());
            String json;
            try {
                if (path == null || path.trim().isEmpty()) {
                    throw new IllegalArgumentException("没有给图片路径");
                }
                File src = new File(path.trim());
                if (!src.isFile()) {
                    throw new IllegalArgumentException("文件不存在：" + path);
                }
                if (src.length() <= 0) {
                    throw new IllegalArgumentException("文件是空的：" + path);
                }
                Log.i(DUMP_TAG, "probe start: "
                        + src.getAbsolutePath() + " " + src.length() + "B");
                long t0 = System.currentTimeMillis();
                // Uri.fromFile gives a file Uri that the content resolver can open in readRotation
                // and decodeDownsampled.
                json = buildImagePayload(Uri.fromFile(src));
                Log.i(DUMP_TAG, "probe done in "
                        + (System.currentTimeMillis() - t0) + "ms");
            } catch (Throwable e) {
                Log.e(DUMP_TAG, "probe failed: " + path, e);
                json = "{\"ok\":false,\"msg\":" + JSONObject.quote(shortMsg(e)) + "}";
            }
            dumpPayload(json, name);
        }).start();
    }

    private void dumpPayload(String json, String name) {
        // logcat 单条有长度上限，按 3000 字符分段打出来；同时落一份文件
        for (int i = 0; i < json.length(); i += 3000) {
            // Example: a 7000-character payload prints as pieces of 3000, 3000 and 1000
            // characters.
            Log.i(DUMP_TAG, json.substring(i, Math.min(i + 3000, json.length())));
        }
        try {
            File outDir = activity.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, so the app's
            // internal files dir is the fallback.
            if (outDir == null) outDir = activity.getFilesDir();
            if (outDir == null) {
                Log.w(DUMP_TAG, "no writable dir, logcat only");
                return;
            }
            if (!outDir.exists() && !outDir.mkdirs()) {
                Log.w(DUMP_TAG, "mkdirs failed: " + outDir);
                return;
            }
            File out = new File(outDir, "ocr-dump-" + name + ".json");
            // Opens in overwrite mode; names are second-precision timestamps, so two probes within
            // one second write the same file.
            try (FileWriter w = new FileWriter(out, false)) {
                w.write(json);
            }
            Log.i(DUMP_TAG, "dumped " + json.length() + " chars -> " + out.getAbsolutePath());
        } catch (Throwable e) {
            Log.w(DUMP_TAG, "dump file failed: " + e);
        }
    }

    // 调试用的目标短边（0=关，走自动放大）
    private static int debugTargetShortSide = 0;

    /** 方向分数：词元数，判定为正放时乘 10 */
    private static int scorePass(Text t) {
        // Example: 50 elements with a median height-to-width ratio of 0.6 score 500; the same 50
        // with median 1.4 score 50. A null or empty result scores 0 before isUpright is reached.
        int n = countElements(t);
        if (n == 0) return 0;
        return isUpright(t) ? n * 10 : n;
    }

    /** 正放判定：词元高宽比的中位数不超过 1.05 */
    private static boolean isUpright(Text t) {
        // Zero-width boxes are skipped to avoid dividing by zero. Index size/2 picks the upper
        // median for even counts. Example: ratios 0.5, 0.8, 1.2, 1.3 pick 1.2, which is over 1.05,
        // so not upright.
        List<Float> ratios = new ArrayList<>();
        for (Text.TextBlock b : t.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                for (Text.Element e : l.getElements()) {
                    Rect r = e.getBoundingBox();
                    if (r != null && r.width() > 0) {
                        ratios.add(r.height() / (float) r.width());
                    }
                }
            }
        }
        if (ratios.isEmpty()) return false;
        Collections.sort(ratios);
        return ratios.get(ratios.size() / 2) <= 1.05f;
    }

    /** 短边不足 UPSCALE_BELOW 的图先放大再识别。
     *  debugTargetShortSide>0 时改为放大到该短边。 */
    private static final int UPSCALE_BELOW = 1500;
    private static final int UPSCALE_LONG_CAP = 2600;
    private static final float UPSCALE_FACTOR = 2.0f;
    /**
     * The 14,000,000-pixel cap bounds the upscaled area; at ARGB_8888's four bytes per pixel that
     * is about 56 MB.
     */
    private static final long MAX_UPSCALE_PIXELS = 14_000_000L;

    /**
     * Returns the input object whenever it does not scale and a new bitmap otherwise; callers
     * compare references to decide whether to free the original.
     */
    private static Bitmap upscaleIfSmall(Bitmap b) {
        if (b == null) return null;
        int w = b.getWidth();
        int h = b.getHeight();
        int shortSide = Math.min(w, h);
        if (shortSide <= 0) return b;
        float factor;
        if (debugTargetShortSide > 0) {
            if (shortSide >= debugTargetShortSide) return b;
            factor = debugTargetShortSide / (float) shortSide;
        } else {
            if (shortSide >= UPSCALE_BELOW) return b;
            // Example: 1000x750 gives min(2.0, 2600/750=3.47) = 2.0, so 2000x1500. For a short
            // side of 1400, 2600/1400 = 1.857 wins, so the scaled short side is exactly 2600 and
            // never exceeds it.
            factor = Math.min(UPSCALE_FACTOR,
                    UPSCALE_LONG_CAP / (float) shortSide);
        }
        // Factors within 2 percent of 1 skip the resample, and a debug target only slightly above
        // the short side is ignored the same way.
        if (factor <= 1.02f) return b;
        double pixels = (double) w * h;
        // Area grows with the square of the factor, so the square root keeps it under the cap.
        // Example: 3000x1400 is 4.2 MP; sqrt(14/4.2) = 1.826 lowers the factor from 1.857, giving
        // 5477x2556.
        double maxByPixels = Math.sqrt(MAX_UPSCALE_PIXELS / pixels);
        if (factor > maxByPixels) factor = (float) maxByPixels;
        if (factor <= 1.02f) {
            Log.i(TAG, "upscale skipped " + w + "x" + h + " (over pixel cap)");
            return b;
        }
        int nw = Math.round(w * factor);
        int nh = Math.round(h * factor);
        // Rounding can push the product just past the cap; the original is then returned
        // unchanged.
        if ((long) nw * nh > MAX_UPSCALE_PIXELS) return b;
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(b, nw, nh, true);
            Log.i(TAG, "upscale " + w + "x" + h + " -> " + nw + "x" + nh
                    + (debugTargetShortSide > 0
                    ? " (debug target " + debugTargetShortSide + ")" : ""));
            return scaled;
        } catch (Throwable t) {
            Log.w(TAG, "upscale failed: " + t);
            return b;
        }
    }

    /**
     * Null gives 0. Elements with blank text or no box are counted here although appendPage leaves
     * them out of the payload.
     */
    private static int countElements(Text t) {
        if (t == null) return 0;
        int n = 0;
        for (Text.TextBlock b : t.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                n += l.getElements().size();
            }
        }
        return n;
    }

    /** 方向拿不准就补转：没结果、像竖排，或词元高宽比的中位数大于 1.05 */
    private static boolean needsRotation(Text t) {
        if (t == null) return true;
        // 一个词元都没识别出来时补转一遍
        if (countElements(t) == 0) return true;
        // 行像是竖着排的，不看高宽比，直接补转
        if (looksVertical(t)) return true;
        // Uses the same median as isUpright with the opposite test, so when this ratio check
        // triggers a retry, pass0 also missed the times-ten score bonus.
        List<Float> ratios = new ArrayList<>();
        for (Text.TextBlock b : t.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                for (Text.Element e : l.getElements()) {
                    Rect r = e.getBoundingBox();
                    if (r != null && r.width() > 0) {
                        ratios.add(r.height() / (float) r.width());
                    }
                }
            }
        }
        // With no usable box, the ratio test does not force rotation; the element-count check in
        // buildImagePayload can still trigger a retry.
        if (ratios.isEmpty()) return false;
        Collections.sort(ratios);
        return ratios.get(ratios.size() / 2) > 1.05f;
    }

    /** 行首末词元中心的竖向距离超过横向两倍的行，多于其余的行 = 像竖排 */
    private static boolean looksVertical(Text t) {
        if (t == null) return false;
        // Lines with fewer than two elements or a missing box count for neither side, and a tie,
        // including no usable lines, returns false. Example: first center (100,50), last (110,300)
        // gives dy 250 > 2*10, so sideways.
        int sideways = 0, upright = 0;
        for (Text.TextBlock b : t.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                List<Text.Element> es = l.getElements();
                if (es.size() < 2) continue;
                Rect first = es.get(0).getBoundingBox();
                Rect last = es.get(es.size() - 1).getBoundingBox();
                if (first == null || last == null) continue;
                int dx = Math.abs(last.centerX() - first.centerX());
                int dy = Math.abs(last.centerY() - first.centerY());
                if (dy > dx * 2) sideways++;
                else upright++;
            }
        }
        return sideways > upright;
    }

    /**
     * createBitmap sizes its output to the matrix-mapped bounds, so 90 and 270 degrees swap width
     * and height; filtering smooths the resample. Any failure returns null.
     */
    private static Bitmap rotateBitmap(Bitmap src, int degrees) {
        try {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        } catch (Throwable t) {
            Log.w(TAG, "rotate " + degrees + " failed: " + t);
            return null;
        }
    }

    /**
     * Opens the document read-only, renders at most 30 pages one at a time, recognizes each and
     * appends it. total reports the full page count even when fewer pages are included, e.g. a
     * 45-page file gives total 45 with 30 page entries.
     */
    private void recognizePdf(Uri uri, String callback) {
        new Thread(() -> {
            ParcelFileDescriptor pfd = null;
            PdfRenderer renderer = null;
            try {
                pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    finishWithError(callback, "无法打开这个 PDF");
                    return;
                }
                renderer = new PdfRenderer(pfd);
                int total = renderer.getPageCount();
                int n = Math.min(total, PDF_MAX_PAGES);
                if (n <= 0) {
                    finishWithError(callback, "这个 PDF 没有页面");
                    return;
                }
                // The capacity is only a size hint of 4096 characters per page; the builder grows
                // past it.
                StringBuilder json = new StringBuilder(4096 * n + 256);
                json.append("{\"ok\":true,\"total\":").append(total).append(",\"pages\":[");
                for (int i = 0; i < n; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    Bitmap bitmap = null;
                    try {
                        int w = PDF_PAGE_WIDTH;
                        // Height keeps the page's aspect ratio, with Math.max guarding against
                        // zero sizes. Example: a 595x842 page renders at 1600x2264.
                        int h = Math.max(1, Math.round(
                                w * ((float) page.getHeight() / Math.max(1, page.getWidth()))));
                        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        // A fresh ARGB_8888 bitmap is fully transparent and render draws only page
                        // content over it, so the white fill supplies a paper background.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        Text text = Tasks.await(getRecognizer()
                                .process(InputImage.fromBitmap(bitmap, 0)));
                        if (i > 0) json.append(',');
                        appendPage(json, text, w, h);
                    } finally {
                        if (bitmap != null) bitmap.recycle();
                        // Each page is closed before the next openPage because PdfRenderer allows
                        // only one open page at a time.
                        page.close();
                    }
                }
                json.append("]}");
                finishWithOk(callback, json.toString());
            } catch (Exception e) {
                // A failure on any page aborts the whole document with one error; pages already
                // recognized are discarded.
                finishWithError(callback, "PDF 识别失败：" + shortMsg(e));
            } finally {
                if (renderer != null) {
                    try { renderer.close(); } catch (Exception ignored) { /* 关不上无妨 */ }
                }
                if (pfd != null) {
                    try { pfd.close(); } catch (Exception ignored) { /* 关不上无妨 */ }
                }
            }
        }).start();
    }

    /** PDF 逐页渲染的目标宽度（高按页比例） */
    private static final int PDF_PAGE_WIDTH = 1600;
    /** 单份 PDF 最多识别的页数 */
    private static final int PDF_MAX_PAGES = 30;

    /** 一页的 JSON：宽高、词元（文字 + 包围盒 + 行号）和整页原文 raw */
    private static void appendPage(StringBuilder json, Text text, int w, int h) {
        // Writes {w,h,e:[...],raw}; each entry in e has t, x, y, w, h in bitmap pixels and l, a
        // line number counted from 1 across the whole page and continuing from block to block.
        // Example: a block with two lines then a block with one line gives l values 1, 2, 3.
        json.append("{\"w\":").append(w).append(",\"h\":").append(h).append(",\"e\":[");
        // 整页原文：逐 Block 附换行
        StringBuilder raw = new StringBuilder(256);
        int n = 0;
        int lineIdx = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            String bt = block.getText();
            if (bt != null && !bt.trim().isEmpty()) {
                // raw comes from the block text, so it can include text of elements later dropped
                // for lacking a box.
                raw.append(bt.trim()).append('\n');
            }
            for (Text.Line line : block.getLines()) {
                // The counter advances for every line, even one whose elements are all dropped, so
                // emitted l values can skip numbers.
                lineIdx++;
                for (Text.Element element : line.getElements()) {
                    String et = element.getText();
                    if (et == null) continue;
                    String t = et.trim();
                    if (t.isEmpty()) continue;
                    Rect box = element.getBoundingBox();
                    if (box == null) continue;
                    // The comma test uses n, the count of emitted entries, so skipped elements
                    // never leave a stray comma.
                    if (n > 0) json.append(',');
                    dumpElement(t, box.left, box.top, box.width(), box.height());
                    // JSONObject.quote escapes quotes, backslashes and control characters, keeping
                    // recognized text from breaking the JSON.
                    json.append("{\"t\":").append(JSONObject.quote(t))
                            .append(",\"x\":").append(box.left)
                            .append(",\"y\":").append(box.top)
                            .append(",\"w\":").append(box.width())
                            .append(",\"h\":").append(box.height())
                            .append(",\"l\":").append(lineIdx)
                            .append('}');
                    n++;
                }
            }
        }
        json.append("],\"raw\":").append(JSONObject.quote(raw.toString()));
        json.append('}');
        Log.i(TAG, "page " + w + "x" + h + " blocks=" + text.getTextBlocks().size()
                + " elements=" + n + " rawChars=" + raw.length());
        if (raw.length() > 0) {
            // Logs at most the first 300 raw characters, with newlines shown as a vertical bar so
            // the preview stays on one log line.
            Log.i(TAG, "raw head: " + raw.substring(0, Math.min(300, raw.length())).replace('\n', '|'));
        }
    }

    private static void dumpElement(String text, int left, int top, int width, int height) {
        // 逐词元诊断输出，当前关闭
    }

    /**
     * Only the three pure rotations map to degrees; mirrored orientations, missing EXIF and any
     * read failure all give 0.
     */
    private int readRotation(Uri uri) {
        try {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) return 0;
                ExifInterface exif = new ExifInterface(in);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 先只读尺寸，再按 2 的幂下采样解码，避免整张大图载入内存。
     */
    private Bitmap decodeDownsampled(Uri uri, int maxSide) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        // When the data cannot be decoded, the bounds stay non-positive and null is returned,
        // which buildImagePayload reports as an empty or unsupported image.
        if (w <= 0 || h <= 0) return null;

        int sampleSize = 1;
        // Doubles the sample size while the next halving still leaves the long side at or above
        // maxSide. Example: long side 9000, maxSide 2400: 9000/2=4500 passes, 9000/4=2250 stops,
        // so sampleSize is 2 and the decoded long side is about 4500.
        while (Math.max(w, h) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The stream is opened again because the bounds pass consumed the first one.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /**
     * Synchronized because request threads and release can reach it concurrently; after release a
     * later call builds a new client.
     */
    private synchronized TextRecognizer getRecognizer() {
        if (recognizer == null) {
            recognizer = TextRecognition.getClient(
                    new ChineseTextRecognizerOptions.Builder().build());
        }
        return recognizer;
    }

    private void finishWithOk(String callback, String payloadJson) {
        if (callback == null) return;
        dispatch(callback, payloadJson);
    }

    private void finishWithError(String callback, String message) {
        if (callback == null) return;
        // Error payload shape is {ok:false,msg:"..."} with the message JSON-quoted.
        String json = "{\"ok\":false,\"msg\":" + JSONObject.quote(message) + "}";
        dispatch(callback, json);
    }

    private void dispatch(String callback, String payloadJson) {
        // The callback name is quoted into a JavaScript string literal, while the payload is
        // spliced in raw, so it arrives as an object literal.
        final String cb = JSONObject.quote(callback);
        // evaluateJavascript has to run on the UI thread, so the call is posted to the main-looper
        // Handler from whichever worker thread finished.
        main.post(() -> {
            if (webView == null) return;
            String js = "(" + JS_HOOK + "||function(){})(" + cb + "," + payloadJson + ")";
            webView.evaluateJavascript(js, null);
        });
    }

    private static String shortMsg(Throwable e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return e.getClass().getSimpleName();
        // Messages are cut to 120 characters; a null or empty message falls back to the class
        // simple name, such as NullPointerException.
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    /**
     * Closes and drops the shared recognizer and forgets the pending callback and capture Uri, so
     * a later activity result finds no callback and returns true without output.
     */
    synchronized void release() {
        if (recognizer != null) {
            recognizer.close();
            recognizer = null;
        }
        pendingCallback = null;
        captureUri = null;
    }

}
