/*
 * Captures a small JPEG preview of a running game's SurfaceView, either automatically once input
 * suggests play has started or on request. In the automatic path, onInput feeds PreviewTiming,
 * marks the preview eligible and sets a deadline; resumed posts a delayed capture on the main
 * handler. capture copies the surface with PixelCopy, hands the bitmap to the io executor to check
 * its content and save it, then posts the result back to main, where up to three attempts are made
 * 3000 ms apart. closed is checked at each stage so close() stops further work.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class GamePreview {
    /**
     * Upper size limit in bytes for a saved JPEG; save() lowers quality to fit and gives up beyond
     * it.
     */
    static final int MAX_BYTES = 48 * 1024;
    private final PreviewTiming timing = new PreviewTiming();
    private final Context context;
    private final String id;
    private final Handler main;
    private final Executor io;
    private final SurfaceView surface;
    private final BooleanSupplier displayable;
    private final BooleanSupplier running;
    /**
     * Fixed at construction: automatic capture runs only if the capture preference is on and
     * neither a preview nor a cover file existed then.
     */
    private final boolean automatic;
    /**
     * eligible is set once input timing qualifies, pending marks a queued capture, finished ends
     * retries, attempts counts automatic tries, and captureAfter is the uptime at which the next
     * try may run.
     */
    private boolean eligible;
    private boolean pending;
    private boolean finished;
    private int attempts;
    private long captureAfter;
    /**
     * Volatile because the io executor reads it as well.
     */
    private volatile boolean closed;

    GamePreview(Context context, String id, Handler main, Executor io, SurfaceView surface,
                BooleanSupplier displayable, BooleanSupplier running) {
        this.context = context;
        this.id = id;
        this.main = main;
        this.io = io;
        this.surface = surface;
        this.displayable = displayable;
        this.running = running;
        automatic = UiPreferences.capture(context) && !exists();
    }

    static File file(Context context, String id) {
        // Throws before building any path for an id that safeId rejects.
        if (!NativeSaveFiles.safeId(id)) throw new IllegalArgumentException("Invalid game ID");
        return new File(new File(context.getFilesDir(), "game-previews-v1"), id + ".jpg");
    }

    static int[] dimensions(int width, int height) {
        if (width <= 0 || height <= 0) return new int[] {0, 0};
        // Fits the frame inside 320x180 keeping its aspect; e.g. 640x480 gives scale min(0.5,
        // 0.375) = 0.375, so 240x180, and 1920x1080 gives 320x180. Non-positive sizes give {0, 0},
        // which capture treats as not ready.
        double scale = Math.min(320d / width, 180d / height);
        return new int[] {Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))};
    }

    void onInput(boolean pressedNow) {
        // Once eligible, input is ignored; the first capture waits CAPTURE_DELAY_MS after the
        // input that made timing.record return true.
        if (!automatic || eligible || closed) return;
        long now = SystemClock.uptimeMillis();
        if (timing.record(now, pressedNow)) {
            eligible = true;
            captureAfter = now + PreviewTiming.CAPTURE_DELAY_MS;
            resumed();
        }
    }

    void resumed() {
        // pending keeps at most one delayed capture queued; a later call re-arms it with whatever
        // delay remains until captureAfter.
        if (!eligible || pending || finished || closed || !running.getAsBoolean()) return;
        pending = true;
        main.postDelayed(() -> {
            // Rechecked after the delay because the game may have stopped or a preview or cover
            // may have appeared; clearing pending lets a later resumed() schedule again.
            if (closed || !running.getAsBoolean() || exists()) { pending = false; return; }
            attempts++;
            capture(false, saved -> {
                pending = false;
                // Ends after a save or the third attempt; otherwise the next try is 3000 ms later,
                // so three failed frames in a row stop automatic capture.
                finished = saved || attempts >= 3;
                captureAfter = SystemClock.uptimeMillis() + 3000;
                resumed();
            });
        }, Math.max(0, captureAfter - SystemClock.uptimeMillis()));
    }

    /**
     * Skips eligibility and retry limits, ignores running in the copy callback, and overwrites an
     * existing preview.
     */
    void manual(Consumer<Boolean> done) { capture(true, done); }

    void close() { closed = true; }

    private boolean exists() {
        return file(context, id).isFile() || new File(new File(context.getFilesDir(), "covers"), id + ".jpg").isFile();
    }

    /**
     * The bitmap is recycled on every path: unusable surface aside, a failed copy, a rejected
     * executor, an IllegalArgumentException from PixelCopy, or after the io work. done is never
     * called once closed is seen after the io step.
     */
    private void capture(boolean manual, Consumer<Boolean> done) {
        Rect frame = surface.getHolder().getSurfaceFrame();
        int[] size = dimensions(frame.width(), frame.height());
        if (closed || !displayable.getAsBoolean() || size[0] == 0 || !surface.getHolder().getSurface().isValid()) {
            done.accept(false);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(surface, bitmap, result -> {
                if (closed || result != PixelCopy.SUCCESS || !displayable.getAsBoolean() || (!manual && !running.getAsBoolean())) {
                    bitmap.recycle();
                    done.accept(false);
                    return;
                }
                try {
                    io.execute(() -> {
                        boolean saved = false;
                        try {
                            // Dark or flat frames are not saved and report false, counting as a
                            // failed attempt.
                            if (!closed && hasPicture(bitmap)) saved = store(bitmap, manual);
                        } catch (IOException error) {
                            Log.w("RetroTvPreview", "Cannot save preview", error);
                        } finally {
                            bitmap.recycle();
                        }
                        if (closed) return;
                        boolean stored = saved;
                        main.post(() -> done.accept(stored));
                    });
                } catch (RejectedExecutionException error) {
                    bitmap.recycle();
                    done.accept(false);
                }
            }, main);
        } catch (IllegalArgumentException error) {
            bitmap.recycle();
            done.accept(false);
        }
    }

    // Samples a 16x12 grid and rejects frames that are mostly dark or lack contrast.
    private static boolean hasPicture(Bitmap bitmap) {
        // Each sample's level is its largest RGB channel; of the 192 samples at least 12 must
        // exceed 26 and the levels must span at least 22, so an all-black frame or a uniform grey
        // frame fails.
        int minimum = 255, maximum = 0, bright = 0;
        for (int y = 0; y < 12; y++) for (int x = 0; x < 16; x++) {
            int pixel = bitmap.getPixel(bitmap.getWidth() * x / 16, bitmap.getHeight() * y / 12);
            int level = Math.max((pixel >> 16) & 0xff, Math.max((pixel >> 8) & 0xff, pixel & 0xff));
            minimum = Math.min(minimum, level);
            maximum = Math.max(maximum, level);
            if (level > 26) bright++;
        }
        return bright >= 12 && maximum - minimum >= 22;
    }

    private boolean store(Bitmap bitmap, boolean manual) throws IOException {
        // Automatic captures re-check on the io thread and report success if a file has appeared,
        // which ends retries without overwriting it.
        if (!manual && exists()) return true;
        return save(file(context, id), bitmap);
    }

    static boolean save(File target, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Tries the qualities in order and keeps the first result within MAX_BYTES; e.g. 60 KB at
        // 78 and 40 KB at 62 stops at 62. If even 45 is too large, nothing is written.
        for (int quality : new int[] {78, 62, 45}) {
            output.reset();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) return false;
            if (output.size() <= MAX_BYTES) break;
        }
        if (output.size() > MAX_BYTES) return false;
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Preview directory");
        // AtomicFile writes to a separate file and moves it into place on finishWrite, so readers
        // never see a partial JPEG; failWrite discards it before the error is rethrown.
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream stream = atomic.startWrite();
        try {
            output.writeTo(stream);
            atomic.finishWrite(stream);
            return true;
        } catch (IOException error) {
            atomic.failWrite(stream);
            throw error;
        }
    }
}
