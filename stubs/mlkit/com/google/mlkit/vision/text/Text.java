// Stand-in for ML Kit's on-device recognizer result: blocks of lines of elements (words) with boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        /** A block's text is its lines, one to a row. */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Line line : lines) {
                if (sb.length() > 0) sb.append('\n');
                line.appendText(sb);
            }
            return sb.toString();
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }

        /** Words run together, with a space only between two Latin ones, as Chinese text reads. */
        void appendText(StringBuilder sb) {
            for (int i = 0; i < elements.size(); i++) {
                String t = elements.get(i).text;
                if (i > 0 && t.charAt(0) < 0x2E80 && sb.charAt(sb.length() - 1) < 0x2E80) sb.append(' ');
                sb.append(t);
            }
        }
    }

    public static class Element {
        final String text;
        final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
