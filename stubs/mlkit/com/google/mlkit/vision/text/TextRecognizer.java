// Stand-in for ML Kit's on-device Chinese text recognizer, which no registry here serves.
// It hands the image, turned upright by its rotation, to Debian's tesseract (chi_sim) as PNG and
// builds the blocks, lines and words from tesseract's TSV.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    /** Words tesseract is less sure of are left out, as the device's recognizer reports only what it reads. */
    private static final float MIN_CONFIDENCE = 60f;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> recognize(image));
    }

    public void close() {
        executor.shutdown();
    }

    private static Text recognize(InputImage image) throws Exception {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix m = new Matrix();
            m.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        Process p = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "chi_sim", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, in);
        }
        Text text = new Text();
        Map<String, Text.TextBlock> blocks = new HashMap<>();
        Map<String, Text.Line> lines = new HashMap<>();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // level page block par line word left top width height conf text; level 5 is a word
            for (String row; (row = out.readLine()) != null; ) {
                String[] c = row.split("\t");
                if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()
                        || Float.parseFloat(c[10]) < MIN_CONFIDENCE) continue;
                Text.TextBlock block = blocks.computeIfAbsent(c[2], k -> {
                    Text.TextBlock b = new Text.TextBlock();
                    text.blocks.add(b);
                    return b;
                });
                Text.Line line = lines.computeIfAbsent(c[2] + "/" + c[3] + "/" + c[4], k -> {
                    Text.Line l = new Text.Line();
                    block.lines.add(l);
                    return l;
                });
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                line.elements.add(new Text.Element(c[11].trim(), new Rect(left, top,
                        left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]))));
            }
        }
        if (p.waitFor() != 0) throw new IllegalStateException("tesseract exited " + p.exitValue());
        return text;
    }
}
