/*
 * Draws a round compass: a filled disc, three stroked rings, a filled centre dot, twelve fixed
 * spokes, N/E/S/W letters turned against the heading, and an optional red needle. onSizeChanged
 * scales every size from half the shorter side. setOrientation and setNeedleRotation start
 * ValueAnimators whose frames write mOrientation or mRotation and call invalidate, and onDraw
 * repaints from those fields.
 */
package com.torlelia.marlin;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {
    /**
     * Read by onDraw, which skips the needle while it is false; within this class only
     * setNeedleRotation changes it, at once rather than animated.
     */
    boolean visible = false;
    int radius = 300;
    int mRotation = 0;
    int mOrientation = 0;
    int mOldOrientation = 0;
    /**
     * ValueAnimator durations in milliseconds: the needle moves in 5, the heading sweep takes 200.
     */
    int rotationDuration = 5;
    int rotationDurationLegend = 200;
    /**
     * Field initializers run after the View constructor has received the context, so getContext
     * works here; this is the fill colour when the layout gives none.
     */
    int blue = ContextCompat.getColor(getContext(), R.color.colorPrimary);

    int index = 0;
    /**
     * Zero when the constructor builds the paints, so those start with width and text size 0 until
     * onSizeChanged sets them.
     */
    float stroke;

    float fontSize;


    int color;
    int textColor;
    int strokeColor;

    int screenWidth;
    int screenHeight;

    /**
     * Ring radii in pixels at 5, 25, 55 and 80 percent of radius; ringFour also sets the spoke
     * length.
     */
    int ringOne;
    int ringTwo;
    int ringThree;
    int ringFour;

    Paint mPaint; //Main circle
    Paint mPaintStroke; //Lines for circle
    TextPaint mTextPaint; //NESW
    Paint mPaintFont;
    Paint mPaintNeedle;

    Rect textBounds;

    boolean rotCWS;

    ValueAnimator animatorNeedle;
    ValueAnimator animatorOrientation;
    PropertyValuesHolder mPropertyRotateNeedle;
    PropertyValuesHolder mPropertyRotateOrientation;

    public CompassView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompassView);

        color = a.getColor(R.styleable.CompassView_compassFillColor, blue);
        textColor = a.getColor(R.styleable.CompassView_compassTextColor, Color.WHITE);
        strokeColor = a.getColor(R.styleable.CompassView_compassStrokeColor, Color.WHITE);
        a.recycle();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);

        mPaintStroke = new Paint();
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(stroke);
        mPaintStroke.setAntiAlias(true);
        mPaintStroke.setColor(strokeColor);

        mTextPaint = new TextPaint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(fontSize);
        mTextPaint.setColor(textColor);
        mTextPaint.setTypeface(Typeface.create("robotocondensed", Typeface.BOLD));
        mTextPaint.setAntiAlias(true);

        mPaintFont = new Paint();
        mPaintFont.setColor(Color.WHITE);
        mPaintFont.setStyle(Paint.Style.FILL);
        mPaintFont.setTextSize(fontSize);
        mPaintFont.setTextAlign(Paint.Align.CENTER);

        mPaintNeedle = new Paint();
        mPaintNeedle.setStyle(Paint.Style.FILL);
        mPaintNeedle.setColor(Color.RED);

        textBounds = new Rect();

        rotCWS = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenWidth = w;
        screenHeight = h;

        // Example: a 600 by 800 view gives radius 300, stroke 6, font size 45 and rings of 15, 75,
        // 165 and 240.
        radius = Math.min(w, h) / 2;
        stroke = radius * 0.02f;
        fontSize = radius * 0.15f;

        ringOne = (int) (radius * 0.05);
        ringTwo = (int) (radius * 0.25);
        ringThree = (int) (radius * 0.55);
        ringFour = (int) (radius * 0.8);

        // The paints hold their own copies of these values, so they must be updated on each resize
        // or keep the old sizes.
        mPaintStroke.setStrokeWidth(stroke);
        mTextPaint.setTextSize(fontSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(getWidth() / 2f, getHeight() / 2f);

        canvas.drawCircle(0, 0, radius, mPaint);
        canvas.drawCircle(0, 0, (ringFour), mPaintStroke);
        canvas.drawCircle(0, 0, (ringThree), mPaintStroke);
        canvas.drawCircle(0, 0, (ringTwo), mPaintStroke);
        // mPaintStroke is shared with the rings and spokes, so the fill style is set only for the
        // centre dot and switched back before the spokes.
        mPaintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(0, 0, (ringOne), mPaintStroke);
        mPaintStroke.setStyle(Paint.Style.STROKE);

        drawLines(canvas, mPaintStroke, (ringFour));
        drawNESW(canvas, mTextPaint, radius, mOrientation);
        // Needle wing size is 0.2 and length 0.9 of radius, so radius 300 gives w 60 and h 270.
        drawArrow(canvas, mPaintNeedle, (int) (radius * 0.2f), (int) (radius * 0.9f), mRotation, visible, mOrientation);
    }

    // Draws twelve spokes from the centre, one every 30 degrees
    public void drawLines(Canvas canvas, Paint paint, int radius) {
        // Angles are radians in steps of about pi/6; with the y axis pointing down, the first
        // spoke points right and the rest step clockwise, and none turn with the heading.
        int tempR = radius;
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(0)),
                (float) (0 + tempR * Math.sin(0)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(0.523599)),
                (float) (0 + tempR * Math.sin(0.523599)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(1.0472)),
                (float) (0 + tempR * Math.sin(1.0472)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(1.5708)),
                (float) (0 + tempR * Math.sin(1.5708)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(2.0944)),
                (float) (0 + tempR * Math.sin(2.0944)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(2.61799)),
                (float) (0 + tempR * Math.sin(2.61799)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(3.14159)),
                (float) (0 + tempR * Math.sin(3.14159)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(3.66519)),
                (float) (0 + tempR * Math.sin(3.66519)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(4.18879)),
                (float) (0 + tempR * Math.sin(4.18879)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(4.71239)),
                (float) (0 + tempR * Math.sin(4.71239)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(5.23599)),
                (float) (0 + tempR * Math.sin(5.23599)));
        path.moveTo(0, 0);
        path.lineTo((float) (0 + tempR * Math.cos(5.75959)),
                (float) (0 + tempR * Math.sin(5.75959)));
        path.offset(0,0);
        path.close();
        canvas.drawPath(path, paint);
    }

    // Draws North East South West
    public void drawNESW(Canvas canvas, TextPaint paint, int radius, float rotation) {
        canvas.save();
        // Turns the letters counter-clockwise by the heading, so at heading 90 N lands on the
        // left; restore keeps this rotation out of drawArrow.
        canvas.rotate(-rotation);
        canvas.drawText("N", 0, -radius * 0.85f, paint);
        // ascent is negative, so negating half of it moves the baseline down to centre E and W on
        // the horizontal axis.
        canvas.drawText("E", radius * 0.9f, -paint.ascent() / 2, paint);
        // Text sits above its baseline, so S needs a baseline further out (0.96 of radius) than N
        // (0.85) to look the same distance from the centre.
        canvas.drawText("S", 0, radius * 0.96f, paint);
        canvas.drawText("W", -radius * 0.9f, -paint.ascent() / 2, paint);
        canvas.restore();
    }

    public void drawArrow(Canvas canvas, Paint paint, int w, int h, float rotation, boolean visible, float orientation) {
        if (visible) {
            Path path = new Path();
            // Builds a kite with its apex at the origin, wings at plus or minus 1.65w and 0.25h
            // up, and tip at h down; the offset lifts it by h/3, so with w 60 and h 270 the tip
            // ends at 180 and the apex at -90.
            path.moveTo(0, 0);
            path.lineTo(w * 1.65f, -h * 0.25f);
            path.lineTo(0, h);
            path.lineTo(-w * 1.65f, -h * 0.25f);
            path.lineTo(0, 0);
            path.offset(0, -h / 3);
            path.close();
            canvas.save();
            // The tip starts pointing down, so adding 180 makes it point up at zero; rotation 90
            // at orientation 30 turns 240 and points 60 degrees clockwise from up.
            canvas.rotate((rotation - orientation + 360) % 360 + 180);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    public void setNeedleRotation(int rotation, boolean visible) {
        this.visible = visible;
        // rotation is only the key read back in the listener; a plain ValueAnimator does not set
        // the View's rotation property.
        mPropertyRotateNeedle = PropertyValuesHolder.ofInt("rotation", mRotation, rotation);
        animatorNeedle = new ValueAnimator();
        animatorNeedle.setValues(mPropertyRotateNeedle);
        animatorNeedle.setDuration(rotationDuration);
        animatorNeedle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                             @Override
                                             public void onAnimationUpdate(ValueAnimator animation) {
                                                 mRotation = (int) animation.getAnimatedValue("rotation");
                                                 invalidate();
                                             }
                                         }
        );
        animatorNeedle.start();
    }

    public void setOrientation(float rotation) {
        // The cast drops the fraction, so 359.9 becomes 359.
        int degrees = (int) rotation;

        // Ignore changes of less than 2 degrees
        int degLower = mOrientation - 2;
        int degHigher = mOrientation + 2;
        // With mOrientation 100, inputs 99 to 101 return here, while 98 and 102 start a sweep.
        if (degrees > degLower && degrees < degHigher) {
            return;
        } else {
            // A running animation would keep writing its own offset over the new heading.
            if (animatorOrientation != null) animatorOrientation.cancel();
            // After cancel, mOrientation holds the last drawn frame, so the sweep starts where the
            // face currently is.
            mOldOrientation = mOrientation;
            mOrientation = degrees;

            int d = mOrientation;
            int o = mOldOrientation;
            int diff = 0;

            // Take the short way round when crossing north (0/360)
            if (o > 270 && o <= 360) {
                if (d >= 0 && d < 90) {
                    // From 350 to 10 this gives 20, a forward sweep across north.
                    diff = (360 - o) + d;
                } else {
                    diff = d - o;
                }
            } else if (o >= 0 && o < 90) {
                if (d > 270 && d <= 360) {
                    // From 10 to 350 this gives -20, a backward sweep across north.
                    diff = -((360 - d) + o);
                } else {
                    diff = d - o;
                }
            } else {
                diff = d - o;
            }
            mPropertyRotateOrientation = PropertyValuesHolder.ofInt("orientation",  0, diff);
            animatorOrientation = new ValueAnimator();
            animatorOrientation.setValues(mPropertyRotateOrientation);
            animatorOrientation.setDuration(rotationDurationLegend);
            animatorOrientation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                      @Override
                                                      public void onAnimationUpdate(ValueAnimator animation) {
                                                          // Adds the animated offset to the start heading; the
                                                          // +360 keeps the remainder non-negative for offsets
                                                          // down to -360, so 350 + 20 ends at 10.
                                                          mOrientation = (mOldOrientation + (int) animation.getAnimatedValue("orientation") + 360) % 360;
                                                          invalidate();
                                                      }
                                                  }
            );
            animatorOrientation.start();
    }
}
    private void debug(Object o) {
        System.out.println(o.toString());
    }
}
