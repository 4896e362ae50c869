/*
 * Draws a scrolling graph of the device's total sent (blue) and received (red) byte rates, using
 * TrafficStats totals. Each onDraw runs update, which reads the current totals and divides the
 * change since the previous call by the elapsed time. It then drops samples older than 92160 ms,
 * scales the rest into paths and draws text labels. onDraw then posts run, whose invalidate causes
 * the next draw, so the view keeps resampling about every 1024 ms. The last* fields and the three
 * sample lists carry state from one draw to the next.
 */
package kha.prog.mikrotik;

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

public class Speed extends View {
    SharedPreferences received;
    SharedPreferences sent;
    public String address = "127.0.0.1";
    /**
     * -1 marks "no previous reading"; together with the byte fields it makes the first draw record
     * only a baseline.
     */
    private long lastTime = -1;
    private long lastTxBytes = -1;
    private long lastRxBytes = -1;
    /**
     * Parallel lists: index i in timestamps, txSpeeds and rxSpeeds is one sample, so they are
     * always appended and trimmed together.
     */
    private List<Long> timestamps = new ArrayList<>();
    private List<Float> txSpeeds = new ArrayList<>();
    private List<Float> rxSpeeds = new ArrayList<>();
    RectF overlay = new RectF();
    Paint txPaint = new Paint();
    Paint paint = new Paint();
    Paint rxPaint = new Paint();
    Context con = null;
    int width = 0;
    int height = 0;
    protected Runnable run = new Runnable() {
        @Override
        public void run() {
            Speed.this.invalidate();
        }
    };
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    private Handler handler = new Handler();

    /**
     * Adds 0.5 before truncating, so the result is rounded: 3 dp at density 1.5 (4.5) gives 5 pixels.
     */
    public int dips2pixels(int dips, Context c) {
        return (int) ((c.getResources().getDisplayMetrics().density * dips) + 0.5f);
    }

    public Speed(Context con, AttributeSet attrs) {
        super(con, attrs);
        this.con = con;
        this.paint.setColor(Color.BLACK);
        this.txPaint.setColor(Color.BLUE);
        this.rxPaint.setColor(Color.RED);
        this.paint.setTextSize(dips2pixels(10, this.con));
        this.txPaint.setTextSize(dips2pixels(10, this.con));
        this.rxPaint.setTextSize(dips2pixels(10, this.con));
    }

    private int update(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();
        // Keep only samples from the last 90 "seconds" (1024 ms units)
        while (this.timestamps.size() > 0 && now - this.timestamps.get(0) > 92160) {
            this.timestamps.remove(0);
            this.txSpeeds.remove(0);
            this.rxSpeeds.remove(0);
        }
        float txSpeed = 0.0f;
        long txBytes = TrafficStats.getTotalTxBytes();
        float rxSpeed = 0.0f;
        long rxBytes = TrafficStats.getTotalRxBytes();
        // A sample is stored only when a previous reading exists and both earlier totals are above
        // zero; otherwise the labels below show 0.
        if (this.lastTime > 0 && this.lastTxBytes > 0 && this.lastRxBytes > 0) {
            // Rates are bytes per 1024 ms: 4096 bytes over 2048 ms gives 2048.
            float seconds = (now - this.lastTime) / 1024.0f;
            txSpeed = (txBytes - this.lastTxBytes) / seconds;
            rxSpeed = (rxBytes - this.lastRxBytes) / seconds;
            this.timestamps.add(now);
            this.txSpeeds.add(txSpeed);
            this.rxSpeeds.add(rxSpeed);
        }
        this.lastTime = now;
        this.lastTxBytes = txBytes;
        this.lastRxBytes = rxBytes;
        // Size comes from fixed 96 dp by 480 dp, not from the view's measured bounds.
        this.height = dips2pixels(96, this.con);
        this.width = dips2pixels(480, this.con);
        canvas.drawColor(Color.TRANSPARENT);
        float maxSpeed = 0.0f;
        long farthestTimestamp = 0;
        float graphMaxSpeed = 0.0f;
        for (int i = 0; i < this.timestamps.size(); i++) {
            long ts = this.timestamps.get(i);
            float tx = this.txSpeeds.get(i);
            float rx = this.rxSpeeds.get(i);
            // Samples are appended in time order, so this ends as the newest timestamp; maxSpeed
            // and graphMaxSpeed come out equal.
            if (ts > farthestTimestamp) {
                farthestTimestamp = ts;
            }
            if (tx > maxSpeed) {
                maxSpeed = tx;
            }
            if (rx > maxSpeed) {
                maxSpeed = rx;
            }
            if (tx > graphMaxSpeed) {
                graphMaxSpeed = tx;
            }
            if (rx > graphMaxSpeed) {
                graphMaxSpeed = rx;
            }
        }
        // With every sample zero (or none) the peak stays 0; 1 keeps the divisions below finite.
        if (graphMaxSpeed == 0.0f) {
            graphMaxSpeed = 1.0f;
        }
        Path txPath = new Path();
        Path rxPath = new Path();
        for (int i = 0; i < this.txSpeeds.size(); i++) {
            // The newest sample sits at the right edge and one 92160 ms old at 0; with width 480 a
            // sample 46080 ms old lands at 480 - 480*45/90 = 240.
            float x = this.width - (((this.width * (farthestTimestamp - this.timestamps.get(i))) / 1024.0f) / 90);
            // A speed equal to the peak maps to y 0 (top), zero maps to height (bottom).
            float txY = this.height - ((this.txSpeeds.get(i) * this.height) / graphMaxSpeed);
            float rxY = this.height - ((this.rxSpeeds.get(i) * this.height) / graphMaxSpeed);
            if (i == 0) {
                txPath.moveTo(x, txY);
                rxPath.moveTo(x, rxY);
            } else {
                txPath.lineTo(x, txY);
                rxPath.lineTo(x, rxY);
            }
        }
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dips2pixels(1, this.con));
        linePaint.setColor(Color.parseColor("#AAAAAA"));
        // Grey baseline along the bottom of the graph area.
        canvas.drawLine(0.0f, this.height, this.width, this.height, linePaint);
        linePaint.setStrokeWidth(dips2pixels(1, this.con));
        linePaint.setColor(Color.BLUE);
        // The tx path is stroked blue and the rx path red, the colours of the text paints used for
        // the labels below.
        canvas.drawPath(txPath, linePaint);
        linePaint.setColor(Color.RED);
        canvas.drawPath(rxPath, linePaint);
        // 1048576 is 1024*1024: smaller rates are shown divided by 1024 with msg_kbsec, larger
        // ones divided by 1024 twice with msg_mbsec, so 2097152 shows as 2.0.
        if (txSpeed < 1048576.0f) {
            canvas.drawText(this.con.getResources().getString(R.string.msg_kbsec, txSpeed / 1024.0f), 7.0f, 15.0f, this.txPaint);
        } else {
            canvas.drawText(this.con.getResources().getString(R.string.msg_mbsec, (txSpeed / 1024.0f) / 1024.0f), 7.0f, 15.0f, this.txPaint);
        }
        if (rxSpeed < 1048576.0f) {
            canvas.drawText(this.con.getResources().getString(R.string.msg_kbsec, rxSpeed / 1024.0f), 100.0f, 15.0f, this.rxPaint);
        } else {
            canvas.drawText(this.con.getResources().getString(R.string.msg_mbsec, (rxSpeed / 1024.0f) / 1024.0f), 100.0f, 15.0f, this.rxPaint);
        }
        if (maxSpeed < 1048576.0f) {
            // The middle label shows half the peak of either direction, the speed that a point
            // halfway up the graph stands for.
            canvas.drawText(this.con.getResources().getString(R.string.msg_kbsec, (maxSpeed / 2.0f) / 1024.0f), this.width / 2, 15.0f, this.paint);
        } else {
            canvas.drawText(this.con.getResources().getString(R.string.msg_mbsec, ((maxSpeed / 2.0f) / 1024.0f) / 1024.0f), this.width / 2, 15.0f, this.paint);
        }
        // The result is always 0 and onDraw ignores it.
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        update(canvas);
        // Black vertical line down the left edge, from the top to the graph height.
        canvas.drawLine(0.0f, 0.0f, 0.0f, this.height, this.paint);
        // Each draw schedules the next invalidate 1024 ms later, which keeps the sampling loop
        // going.
        this.handler.postDelayed(this.run, 1024L);
    }
}
