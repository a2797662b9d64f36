/*
 * A ProgressBar that paints a text label centred over the bar after the normal drawing. The label,
 * colour and size come from the MyProgressBar XML attributes when the view is built from a layout,
 * or from the setters. Each setter stores the value and requests a redraw with postInvalidate, so
 * it can be called from any thread. The setters and onDraw are synchronized on the view.
 */
package com.daltetro.forumslader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {
    private String text = "";
    private int textColor = Color.BLACK;
    private float textSize = 15.0f;

    public MyProgressBar(Context context) {
        super(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(attrs);
    }

    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes( attrs, R.styleable.MyProgressBar, 0, 0);
            setText(typedArray.getString(R.styleable.MyProgressBar_text));
            setTextColor(typedArray.getColor(R.styleable.MyProgressBar_textColor, Color.BLACK));
            setTextSize(typedArray.getDimension(R.styleable.MyProgressBar_textSize, 15.0f));
            typedArray.recycle();
        }
    }

    public String getText() {
        return this.text;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public float getTextSize() {
        return this.textSize;
    }

    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(this.textColor);
        // Text height is 60% of the view height, for example 15 px for a 25-px bar.
        textPaint.setTextSize((float) (((double) getHeight()) * 0.6d));
        Rect rect = new Rect();
        textPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        // Subtracting the bounds' centre from the view's centre centres the glyphs both ways,
        // because the bounds are measured from the drawing origin on the baseline.
        canvas.drawText(this.text, (getWidth() / 2) - rect.centerX(), (getHeight() / 2) - rect.centerY(), textPaint);
    }

    public synchronized void setText(String text) {
        // Null, as from a missing attribute, becomes empty text so onDraw can always measure it.
        if (text != null) {
            this.text = text;
        } else {
            this.text = "";
        }
        postInvalidate();
    }

    public synchronized void setTextColor(int textColor) {
        this.textColor = textColor;
        postInvalidate();
    }

    public synchronized void setTextSize(float size) {
        this.textSize = size;
        postInvalidate();
    }
}
