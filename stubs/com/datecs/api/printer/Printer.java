/*
 * Stand-in for the Datecs printer SDK class com.datecs.api.printer.Printer, which no registry
 * serves. It holds only the members util/DatecsPrinter calls and was written from those calls.
 * Instead of printer commands it writes plain UTF-8 text lines to the stream it was given (the
 * Bluetooth socket), so what was printed can be read back:
 *   printText("abc")          -> abc
 *   printTaggedText("{b}x")   -> {b}x          (the tags are kept as written)
 *   printImage(.., 385, 100, ..) -> [image 385x100]
 *   feedPaper(30)             -> [feed 30]
 *   setAlign(1)               -> [align 1]
 *   setIntensity(2)           -> [intensity 2]
 * Nothing is buffered here; flush() flushes the stream.
 */
package com.datecs.api.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Printer {
    private static final Charset _CHARSET = Charset.forName("UTF-8");

    private OutputStream out;

    public Printer(OutputStream out) {
        this.out = out;
    }

    public void setAlign(int align) throws IOException {
        writeLine("[align " + align + "]");
    }

    public void setIntensity(int intensity) throws IOException {
        writeLine("[intensity " + intensity + "]");
    }

    public void printText(String text) throws IOException {
        writeLine(text);
    }

    public void printTaggedText(String text) throws IOException {
        writeLine(text);
    }

    /**
     * argb holds width * height pixels row by row; only the size is written.
     */
    public void printImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
        writeLine("[image " + width + "x" + height + "]");
    }

    public void feedPaper(int lines) throws IOException {
        writeLine("[feed " + lines + "]");
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void writeLine(String line) throws IOException {
        out.write((line + "\n").getBytes(_CHARSET));
    }
}
