/*
 * Draws a live graph of device-wide send and receive throughput over the last 90 seconds. Each
 * onDraw samples TrafficStats through update, then posts run with a one-second delay. run
 * invalidates the view, which triggers the next onDraw, so the graph refreshes about once a
 * second. Sample times and both speed series sit in three parallel lists that are always added to
 * and trimmed together.
 */
package kha.prog.minid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kha.prog.mikrotik.R;

public class Speed extends View {

    protected Paint maxPaint, txTextPaint, rxTextPaint;

    private Handler handler;

    Context context;

    SharedPreferences received, sent;

    protected Runnable run = new Runnable() {
        public void run() {

            invalidate();
        }
    };

    /**
     * Scales by screen density and adds 0.5 so that the cast rounds: 10 dp at density 2.75 gives
     * 27.5 + 0.5, which casts to 28.
     */
    public int dips2pixels(int dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public Speed(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        handler = new Handler();
        maxPaint = new Paint();
        txTextPaint = new Paint();
        rxTextPaint = new Paint();
        maxPaint.setColor(Color.BLACK);
        txTextPaint.setColor(Color.BLUE);
        rxTextPaint.setColor(Color.RED);
        maxPaint.setTextSize(dips2pixels(10, context));
        txTextPaint.setTextSize(dips2pixels(10, context));
        rxTextPaint.setTextSize(dips2pixels(10, context));

        bounds = new RectF();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        update(canvas);

        canvas.drawLine(0, 0, 0, height, maxPaint);
        handler.postDelayed(run, 1000);
    }

    public String address = "127.0.0.1";

    int width = 0;

    int height = 0;

    private List<Long> times = new ArrayList<Long>();

    private List<Float> txSpeeds = new ArrayList<Float>();

    private List<Float> rxSpeeds = new ArrayList<Float>();

    private long lastTime = -1;

    private long lastTx = -1;

    private long lastRx = -1;

    RectF bounds;

    private int update(Canvas canvas) {

        int seconds = 90;

        long now = SystemClock.elapsedRealtime();

        // remove old data points
        while (times.size() > 0 && now - times.get(0) > 1000 * seconds) {
            // Samples are in time order, so trimming from the head stops at the first sample less
            // than 90000 ms old; the same index is removed from all three lists.
            times.remove(0);
            txSpeeds.remove(0);
            rxSpeeds.remove(0);
        }

        float txSpeed = 0.0f;
        float rxSpeed = 0.0f;
        long tx = TrafficStats.getTotalTxBytes();
        long rx = TrafficStats.getTotalRxBytes();

        // The first call only stores a baseline, and a total of 0 or -1 (TrafficStats.UNSUPPORTED)
        // also keeps this guard false. For example, 500000 more bytes sent over 1000 ms gives a
        // txSpeed of 500000 bytes per second.
        if (lastTime > 0 && lastTx > 0 && lastRx > 0) {
            long interval = now - lastTime;
            txSpeed = (tx - lastTx) / (interval / 1000.0f);
            rxSpeed = (rx - lastRx) / (interval / 1000.0f);
            times.add(now);
            txSpeeds.add(txSpeed);
            rxSpeeds.add(rxSpeed);
        }
        lastTime = now;
        lastTx = tx;
        lastRx = rx;
        // The graph size is fixed at 480 by 96 dp, whatever size the view is measured at.
        height = dips2pixels(96, context);
        width = dips2pixels(480, context);
        canvas.drawColor(Color.TRANSPARENT);

        long max_time = 0;
        float max_speed = 0.0f;
        // Tracks the same peak as max_speed but is never replaced by 1, so the peak label can read
        // zero.
        float max_speed_no0 = 0.0f;
        for (int i = 0; i < times.size(); i++) {
            long time = times.get(i);
            float tx_speed = txSpeeds.get(i);
            float rx_speed = rxSpeeds.get(i);
            if (time > max_time) {
                max_time = time;
            }
            if (tx_speed > max_speed_no0) {
                max_speed_no0 = tx_speed;
            }
            if (rx_speed > max_speed_no0) {
                max_speed_no0 = rx_speed;
            }
            if (tx_speed > max_speed) {
                max_speed = tx_speed;
            }
            if (rx_speed > max_speed) {
                max_speed = rx_speed;
            }
        }

        if (max_speed == 0.0f) {
            max_speed = 1.0f; // all samples zero: draw flat lines instead of dividing by zero
        }
        Path txpath = new Path();
        Path rxpath = new Path();
        for (int i = 0; i < txSpeeds.size(); i++) {
            // The newest sample lands at the right edge and a 90-second-old one at x 0: with width
            // 480 px, a sample 45000 ms older than the newest gives 480 - 480 * 45000 / 1000 / 90
            // = 240.
            float x = width - width * (max_time - times.get(i)) / 1000.0f / seconds;
            // The peak speed maps to y 0 at the top, and zero speed maps to y height at the
            // bottom.
            float ytx = height - height * txSpeeds.get(i) / max_speed;
            float yrx = height - height * rxSpeeds.get(i) / max_speed;

            if (i == 0) {
                txpath.moveTo(x, ytx);
                rxpath.moveTo(x, yrx);
            } else {
                txpath.lineTo(x, ytx);
                rxpath.lineTo(x, yrx);
            }
        }

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dips2pixels(1, context));
        linePaint.setColor(Color.parseColor("#AAAAAA"));

        canvas.drawLine(0, height, width, height, linePaint);

        linePaint.setStrokeWidth(dips2pixels(1, context));

        linePaint.setColor(Color.BLUE);

        canvas.drawPath(txpath, linePaint);

        linePaint.setColor(Color.RED);

        canvas.drawPath(rxpath, linePaint);

        // Speeds below 1000000 bytes per second go through msg_kbsec divided by 1000, and higher
        // ones through msg_mbsec divided by 1000000, so 500000 shows 500 and 2500000 shows 2.5.
        if (txSpeed < 1000 * 1000) {
            canvas.drawText(context.getResources().getString(R.string.msg_kbsec, txSpeed / 1000), 7, 15, txTextPaint);
        } else {
            canvas.drawText(context.getResources().getString(R.string.msg_mbsec, (txSpeed / 1000) / 1000), 7, 15, txTextPaint);
        }

        if (rxSpeed < 1000 * 1000) {
            canvas.drawText(context.getResources().getString(R.string.msg_kbsec, rxSpeed / 1000), 100, 15, rxTextPaint);
        } else {
            canvas.drawText(context.getResources().getString(R.string.msg_mbsec, (rxSpeed / 1000) / 1000), 100, 15, rxTextPaint);
        }

        if (max_speed_no0 < 1000 * 1000) {
            // The middle label shows half of the peak sample speed, using the same unit switch.
            canvas.drawText(context.getResources().getString(R.string.msg_kbsec, max_speed_no0 / 2 / 1000), width / 2, 15, maxPaint);

        } else {
            canvas.drawText(context.getResources().getString(R.string.msg_mbsec, (max_speed_no0 / 2 / 1000) / 1000), width / 2, 15, maxPaint);
        }

        return 0;
    }

}
