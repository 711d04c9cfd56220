// Stand-in for the device's PDF renderer (pdfium, absent under Robolectric on SDK 35): Robolectric
// shadows of PdfRenderer and PdfRenderer.Page that hand the work on to Apache PDFBox.
package com.torberix.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * The real renderer throws IllegalStateException when a page is still open or the renderer is
     * closed, but this stub opens a page without either check.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * The real renderer also closes the descriptor it was given, which it owns, but this stub
     * closes only the PDFBox document.
     */
    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer shadow = Shadow.extract(renderer);
            this.document = shadow.document;
            this.index = index;
            this.box = document.getPage(index).getCropBox();
        }

        /** In points. */
        @Implementation
        protected int getWidth() {
            return Math.round(box.getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box.getHeight());
        }

        /** No clip and no matrix: the page is drawn on white over the bitmap, at the bitmap's width. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
                throws IOException {
            BufferedImage image = new PDFRenderer(document)
                    .renderImage(index, destination.getWidth() / box.getWidth());
            int w = Math.min(destination.getWidth(), image.getWidth());
            int h = Math.min(destination.getHeight(), image.getHeight());
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
