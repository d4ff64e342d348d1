/*
 * Text span that draws and measures its range with a given Typeface. It imitates bold or italic
 * that the old paint had but the new typeface lacks.
 */
package com.velvedex.android.jsonconverter;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class TypefaceStyleSpan extends TypefaceSpan {

    private final Typeface typeface;

    public TypefaceStyleSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }


    // Allows us to change only one part of the fonts style while keeping the rest of the original style of the font.
    private static void applyStyle(Paint paint, Typeface tf) {
        Typeface oldTf = paint.getTypeface();

        int oldStyle = 0;
        if (oldTf != null) {
            oldStyle = oldTf.getStyle();
        }

        // These are the styles present before but absent in tf. An old BOLD_ITALIC (3) with an
        // ITALIC tf (2) gives 3 & ~2 = 1, so bold is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants glyphs to the right, like italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, typeface);
    }


    @Override
    public void updateMeasureState(TextPaint paint) {
        // Applied when measuring as well as drawing, so the measured width matches the rendered
        // text.
        applyStyle(paint, typeface);
    }
}
