/*
 * Draws polylines with optional circled markers onto a transparent TextureView that can sit above
 * other content. The surface's state is published through isSurfaceTextureAvailable: true when the
 * texture appears and false when it is destroyed. Callers should wait for true before drawing. A
 * frame is drawn by calling initCanvas to lock the surface, then clearCanvas, then drawLines as
 * often as needed, and finally drawCanvas to post the frame and release the lock. Each drawing
 * call builds new Paint objects, and no drawing state is kept between frames.
 */
package com.pi.reperformance.reportcard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.annimon.stream.Stream;
import com.pi.general.DisplayUtils;
import com.pi.reperformance.R;
import com.pi.reperformance.models.DrawablePoint;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

public class LineTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Starts at false, and a new subscriber at once receives the latest state, so late callers
     * still learn whether the surface can be drawn on.
     */
    public BehaviorSubject<Boolean> isSurfaceTextureAvailable = BehaviorSubject.createDefault(false);

    public LineTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own texture events, which drive isSurfaceTextureAvailable.
        setSurfaceTextureListener(this);

        //For translucent view on top of surface view
        setOpaque(false);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        isSurfaceTextureAvailable.onNext(true);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        isSurfaceTextureAvailable.onNext(false);
        // Returning true lets the system release the SurfaceTexture, so no canvas may be locked
        // after this point.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void clearCanvas(Canvas canvas) {
        // CLEAR mode also wipes alpha, which leaves the surface fully see-through and removes the
        // previous frame's lines.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public Canvas initCanvas() {
        // A null dirty rectangle locks the whole surface, and each lock must be matched by
        // drawCanvas on the same canvas.
        return lockCanvas(null);
    }

    public void drawLines(Canvas canvas, List<DrawablePoint> points, @ColorRes int colorRes) {

        // The resource id is turned into an ARGB color once, and every segment and marker in this
        // call uses it.
        final int color = ContextCompat.getColor(getContext(), colorRes);
        // slidingWindow(2) yields overlapping pairs: points A, B, C give (A,B) and (B,C). So n
        // points draw n-1 segments, and a list of fewer than two, whose only window is short,
        // draws nothing. Only the end point of each pair is checked for a marker, so the first
        // point never gets one.
        Stream.of(points).slidingWindow(2).filter(windowedPoints -> windowedPoints.size() == 2).forEach(windowedPoints -> {
            final DrawablePoint startPoint = windowedPoints.get(0);
            final DrawablePoint endPoint = windowedPoints.get(1);
            drawLine(canvas,
                    startPoint,
                    endPoint,
                    color);
            if (endPoint.shouldDrawMarker) {
                drawPoint(canvas, color, endPoint);
            }

        });
    }

    /**
     * Draws a filled 5dp dot in the line color and a dashed 10dp ring in the dottedLine color,
     * both centred on the point. The dashes are 5px on and 5px off, with a phase of 1.
     */
    private void drawPoint(Canvas canvas, int color, Point endPoint) {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);

        Paint mDottedPaint = new Paint();
        mDottedPaint.setColor(ContextCompat.getColor(getContext(), R.color.dottedLine));
        mDottedPaint.setStyle(Paint.Style.STROKE);
        mDottedPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));
        mDottedPaint.setAntiAlias(true);
        mDottedPaint.setStrokeWidth(3);


        canvas.drawCircle(endPoint.x, endPoint.y, DisplayUtils.dpToPx(5), mPaint);
        canvas.drawCircle(endPoint.x, endPoint.y, DisplayUtils.dpToPx(10), mDottedPaint);
    }

    public void drawCanvas(Canvas canvas) {
        // Posts what was drawn and releases the lock taken by initCanvas, so the canvas must not
        // be used after this call.
        unlockCanvasAndPost(canvas);
    }

    /**
     * The stroke is 3 raw pixels and is not scaled from dp, unlike the marker radii.
     */
    public void drawLine(Canvas canvas, Point startPoint, Point endPoint, int color) {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setAntiAlias(true);

        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);
    }
}
