// Stand-in for ML Kit's Chinese recognizer options: the stand-in recognizer always reads chi_sim.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
