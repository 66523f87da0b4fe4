/*
 * Draws a round progress gauge for one sound-plus-break cycle, with the elapsed time, the next
 * repeat number and the iteration limit in its centre. setIntervals copies the cycle durations,
 * update feeds the cycle position, total time and repeat count, and setBreakPeriodActive switches
 * the break slice colour; each of them schedules a redraw. onDraw sizes every shape as a
 * percentage of the view width through scale, and later shapes cover earlier ones, so the order of
 * the draw calls decides what stays visible. onMeasure makes the view a square sized from the
 * screen.
 */
package ch.eldeza.intervalmusiccompositor.gauge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.utils.DateFormats;

public class GaugeView extends View {

    private long totalElapsed;
    private String cachedTimeText;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        cachedTimeText = "";
    }


    // drawing
    private Paint outlinePaint;
    private Paint thickOutlinePaint;
    private Paint numberPaint;
    private Paint iterationsPaint;
    private Paint suffixPaint;

    private Paint suffixAccentPaint;
    private Paint trackPaint;
    private Paint tickPaint;
    private Paint breakPaint;
    private Paint breakPeriodPaint;
    private Paint breakPeriodAccentPaint;
    private Paint currentPaint;
    private Paint backgroundPaint;

    /**
     * Cycle part lengths in milliseconds, copied in setIntervals; while soundDuration is zero the
     * break angle is zero and the break-period wedge fills the whole circle.
     */
    private long soundDuration = 0;
    private long breakDuration = 0;

    private boolean breakPeriodActive;
    private IntervalSettings intervals;

    /**
     * View width in pixels from onSizeChanged; every scale call is a percentage of it, so all
     * shapes have zero size until the first layout.
     */
    private int size;
    private long elapsed;
    /**
     * Starts at -1 so the first call to timeText always formats the time.
     */
    private long cachedSeconds = -1;
    /**
     * Zero-based repeat count as passed to update; the gauge shows the next repeat, one higher.
     */
    private int repeatCount;
    /**
     * Whole seconds of totalElapsed, e.g. 61500 ms gives 61; timeText formats again only when this
     * changes.
     */
    private long elapsedSeconds;

    /**
     * Truncates to whole pixels, e.g. size 432 and 48.5 percent give 209.52, drawn as 209.
     */
    private int percentToPixels(double percent) {
        return (int) ((size / 100.0) * percent);
    }

    private boolean hasIterations() {
        return intervals != null && !intervals.isInfinite();
    }

    private Paint createPaint(int colorResourceId) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(colorResourceId));
        return paint;
    }



    private boolean isLandscape() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Canvas arcs start at three o'clock; subtracting 90 degrees moves angle 0 to twelve o'clock,
     * so the gauge fills clockwise from the top.
     */
    private float toArcAngle(float startAngle) {
        return -90 + startAngle;
    }

    private float getCurrentAngle() {
        if ((soundDuration == 0) || (elapsed == 0)) {
            return 0;
        }

        // Elapsed share of the whole cycle in degrees, e.g. sound 30000 ms, break 10000 ms and
        // elapsed 20000 ms give 180 degrees.
        return (float) ((360.0 / (soundDuration + breakDuration)) * elapsed);
    }

    private float getBreakAngle() {
        if (soundDuration == 0) {
            return 0;
        }

        // Angle where the sound part ends and the break begins: sound 30000 ms and break 10000 ms
        // give 270, and no break gives 360.
        return (float) ((360.0 / (breakDuration + soundDuration)) * soundDuration);
    }

    private Paint getBreakPeriodColor() {
        // The accent colour needs all three: the break period flagged, settings present and a
        // break longer than zero.
        if (breakPeriodActive && (intervals != null) && intervals.hasBreak()) {
            return breakPeriodAccentPaint;
        }
        return breakPeriodPaint;
    }

    private String nextRepeatText() {
        // repeatCount 0 shows "1"; from 999 upward the infinity sign is shown instead.
        if (repeatCount < 999) {
            return String.valueOf(repeatCount + 1);
        } else {
            return "\u221e";
        }
    }

    private int getSmallerScreenDiameter() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return isLandscape()
                ? displayMetrics.heightPixels
                : displayMetrics.widthPixels;
    }

    private int getTotalTicks() {
        // Whole seconds of the cycle, halved until at most 36, then truncated: a 90 s cycle goes
        // 90, 45, 22.5 and gives 22 ticks; a cycle under one second gives none.
        double ticks = (int) ((soundDuration + breakDuration) / 1000);

        while (36 < ticks) {
            ticks /= 2;
        }

        return (int) ticks;
    }

    private int scale(double percent) {
        return percentToPixels(percent);
    }

    /**
     * The two outline paints stroke the repeat number at widths 20 and 8 to build a layered
     * border; the break-period paint uses the background colour, so an inactive break slice blends
     * into the dial.
     */
    private void initPaints() {
        trackPaint = createPaint(R.color.colorPrimaryLight);
        tickPaint = createPaint(R.color.colorPrimaryLight);

        numberPaint = createPaint(R.color.textSecondary);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));

        outlinePaint = createPaint(R.color.background);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        outlinePaint.setStrokeWidth(8);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);

        thickOutlinePaint = createPaint(R.color.textTertiary);
        thickOutlinePaint.setStyle(Paint.Style.STROKE);
        thickOutlinePaint.setTextAlign(Paint.Align.CENTER);
        thickOutlinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        thickOutlinePaint.setStrokeWidth(20);
        thickOutlinePaint.setStrokeJoin(Paint.Join.ROUND);

        iterationsPaint = createPaint(R.color.textSecondary);
        iterationsPaint.setTextAlign(Paint.Align.CENTER);

        suffixPaint = createPaint(R.color.textTertiary);
        suffixPaint.setTextAlign(Paint.Align.CENTER);
        suffixPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));

        suffixAccentPaint = createPaint(R.color.colorAccent);
        suffixAccentPaint.setTextAlign(Paint.Align.CENTER);
        suffixAccentPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));

        breakPaint = createPaint(R.color.colorPrimary);

        breakPeriodPaint = createPaint(R.color.background);
        breakPeriodAccentPaint = createPaint(R.color.colorPrimaryLight);

        currentPaint = createPaint(R.color.colorAccent);
        backgroundPaint = createPaint(R.color.background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw gauge
        canvas.drawCircle(scale(50), scale(50), scale(48.5), trackPaint);
        canvas.drawCircle(scale(50), scale(50), scale(47), backgroundPaint);

        // Sound slice from the top to the break angle, then the rest as the break slice, both at
        // radius 46 percent.
        canvas.drawArc(scale(4), scale(4), scale(96), scale(96), toArcAngle(0), getBreakAngle(), true, breakPaint);
        canvas.drawArc(scale(4), scale(4), scale(96), scale(96), toArcAngle(getBreakAngle()), 360 - getBreakAngle(), true, getBreakPeriodColor());

        // One-degree wedges centred on each tick angle, e.g. 22 ticks sit 16.36 degrees apart; the
        // disc drawn later hides all but their outer ends.
        for (int tick = 0; tick < getTotalTicks(); tick++) {
            double tickAngle = (360.0 / getTotalTicks()) * tick;
            canvas.drawArc(scale(9), scale(9), scale(91), scale(91), toArcAngle((float) tickAngle) - 0.5f, 1, true, tickPaint);
        }

        // Drawn after the ticks and reaching further out (43 against 41 percent), so it covers the
        // ticks already passed.
        canvas.drawArc(scale(7), scale(7), scale(93), scale(93), toArcAngle(0), getCurrentAngle(), true, currentPaint);

        // draw numbers
        canvas.drawCircle(scale(50), scale(50), scale(39), backgroundPaint);
        canvas.drawCircle(scale(50), scale(50), scale(38), trackPaint);
        canvas.drawCircle(scale(50), scale(50), scale(36.5), backgroundPaint);

        iterationsPaint.setTextSize(scale(13));
        canvas.drawText(timeText(), scale(50), scale(35), iterationsPaint);

        // Thick stroke, thin stroke, then fill, each narrower than the layer below.
        thickOutlinePaint.setTextSize(scale(34));
        canvas.drawText(nextRepeatText(), scale(50), scale(67), thickOutlinePaint);

        outlinePaint.setTextSize(scale(34));
        canvas.drawText(nextRepeatText(), scale(50), scale(67), outlinePaint);

        numberPaint.setTextSize(scale(34));
        canvas.drawText(nextRepeatText(), scale(50), scale(67), numberPaint);

        suffixPaint.setTextSize(scale(10));
        suffixAccentPaint.setTextSize(scale(10));
        // Accent colour marks a finite iteration limit; the infinity text uses the plain colour.
        canvas.drawText(maxIterationsText(), scale(50), scale(80), hasIterations() ? suffixAccentPaint : suffixPaint);
    }

    private String timeText() {
        // Formats at most once per whole second of totalElapsed, however often onDraw runs within
        // it.
        if (cachedSeconds != elapsedSeconds) {
            cachedSeconds = elapsedSeconds;
            cachedTimeText = DateFormats.formatDuration(totalElapsed);
        }
        return cachedTimeText;
    }

    private String maxIterationsText() {
        String text = "/ ";

        if (hasIterations()) {
            text += intervals.getIterations();
        }
        else {
            text += "\u221e";
        }

        return text;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        size = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Smaller screen side divided by 2.5, e.g. 1080 px gives a 432 px square; the parent's
        // measure specs are not used for the size.
        int diameter = (int) (getSmallerScreenDiameter() / 2.5);
        setMeasuredDimension(diameter, diameter);
    }

    public void reset() {
        update(0, 0, 0);
    }

    public void setBreakPeriodActive(boolean breakPeriodActive) {
        this.breakPeriodActive = breakPeriodActive;
        postInvalidate();
    }

    /**
     * postInvalidate, unlike invalidate, may be called from any thread.
     */
    public void update(int repeatCount, long cycleElapsed, long totalElapsed) {
        this.repeatCount = repeatCount;
        this.elapsed = cycleElapsed;
        this.totalElapsed = totalElapsed;
        this.elapsedSeconds = totalElapsed / 1000;

        postInvalidate();
    }

    public void setIntervals(IntervalSettings intervalSettings) {
        // Clears progress first so an old elapsed time is not drawn against the new cycle.
        reset();

        intervals = intervalSettings;
        soundDuration = intervalSettings.getSoundDuration();
        breakDuration = intervalSettings.getBreakDuration();

        postInvalidateDelayed(25);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
