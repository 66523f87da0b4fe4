/*
 * Measures elapsed wall-clock milliseconds with pause and resume, with every method synchronized
 * on the instance. Time from earlier running spans is banked in accumulatedMillis, while the
 * current span is measured from startTime. start clears the bank and begins a new span. pause
 * banks the total so far. resume opens a new span and leaves the bank untouched.
 */
package ch.eldeza.intervalmusiccompositor.utils;

public class Stopwatch {

    private long startTime = 0;
    private long accumulatedMillis = 0;

    private boolean running = false;
    private boolean started = false;

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public synchronized void reset() {
        startTime = 0;
        accumulatedMillis = 0;
        running = false;
        started = false;
    }

    public synchronized long getElapsed() {
        long result;

        if (started) {
            if (running) {
                final long now = currentTimeMillis();
                // For example, after running 5000 ms, pausing, and resuming at t=20000, a reading
                // at t=23000 gives 5000 + 3000 = 8000.
                result = accumulatedMillis + (now - startTime);
            } else {
                result = accumulatedMillis;
            }
        } else {
            // Until start is called the result is 0, even if resume set running.
            result = 0;
        }

        return result;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Started and then paused; resume() continues such a stopwatch, start() begins anew.
     */
    public synchronized boolean isPaused() {
        return started && !running;
    }

    public synchronized void pause() {
        // getElapsed runs before running is cleared, so the current span is included; a second
        // pause keeps the same total, and a pause before start banks 0.
        accumulatedMillis = getElapsed();
        running = false;
    }

    /**
     * The bank is kept, so time keeps adding to the total from before the pause.
     */
    public synchronized void resume() {
        startTime = currentTimeMillis();
        running = true;
    }

    public synchronized void start() {
        accumulatedMillis = 0;
        startTime = currentTimeMillis();
        running = true;
        started = true;
    }
}
