package unnamed;

import android.os.SystemClock;

import java.util.logging.Logger;

public final class RttEstimator {

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    public RttListener listener;

    public float smoothedLatency = Float.NaN;

    // The most recent RTT that was reported
    public float lastReported = Float.NaN;

    public long startTime;

    public RttEstimator(RttListener listener) {
        this.listener = listener;
    }

    public void start(boolean hasListener) {
        startTime = SystemClock.uptimeMillis();
    }

    public void stopTiming() {
        // uptimeMillis is monotonic, so wall-clock changes do not skew the sample; zero and
        // overlong durations are dropped.
        long current = SystemClock.uptimeMillis() - startTime;
        if (current > 0 && current < Integer.MAX_VALUE) {
            addSample((int) current);
        }
    }

    public final void addSample(int newLatency) {
        // Exponential average with weight 0.05, seeded by the first sample. E.g. 50 then 100 gives
        // 52.5.
        smoothedLatency = Float.isNaN(smoothedLatency) ? newLatency : 0.95f * smoothedLatency + 0.05f * (float) newLatency;
        // Cap the smoothed latency.
        if(smoothedLatency > 80.f) {
            smoothedLatency = 80.f;
        }

        // Only report the new estimate if it differs from the last reported one by more than 30%.
        float ratio = (smoothedLatency - lastReported)/smoothedLatency;    // use current/new est as reference
        // E.g. last reported 40, new estimate 60: ratio 0.33, so (int)(60 * 0.8) = 48 is reported.
        if(Float.isNaN(lastReported) || ratio > 0.3f || ratio < -0.3f) {
            lastReported = smoothedLatency;
            // At the 80 cap the most ever reported is 64.
            listener.onRttChanged((int)(lastReported * 0.8f));      // report a slightly lower value
        }
    }

    public void onOpen() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onClose() {
    }

    public void onReset() {
    }

    public void resetLatency() {
        // lastReported is kept, so the next sample restarts the average and is reported only if it
        // is 30% away from it.
        smoothedLatency = Float.NaN;
    }

}
