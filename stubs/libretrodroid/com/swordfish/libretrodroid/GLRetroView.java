/*
 * Stand-in for LibretroDroid's GLRetroView (LibretroDroid, its cores and its GL renderer are not
 * served here): a GLSurfaceView that the activity's Lifecycle observes. When resumed it loads the
 * core and game files it was given (emitting an error code when one can't be read), emits
 * SurfaceCreated, then runs LibretroDroid's machine one frame at a time, emitting FrameRendered
 * and drawing a frame made from the game's bytes and the buttons held. Jobs from queueEvent run on
 * the thread that runs the frames. See README, "Stand-ins".
 */
package com.swordfish.libretrodroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public class GLRetroView extends GLSurfaceView implements DefaultLifecycleObserver {
    public static final int ERROR_LOAD_LIBRARY = 0;
    public static final int ERROR_LOAD_GAME = 1;
    private static final long FRAME_MS = 16;

    public abstract static class GLRetroEvents {
        private GLRetroEvents() {}

        public static final class SurfaceCreated extends GLRetroEvents {
            public static final SurfaceCreated INSTANCE = new SurfaceCreated();
            private SurfaceCreated() {}
        }

        public static final class FrameRendered extends GLRetroEvents {
            public static final FrameRendered INSTANCE = new FrameRendered();
            private FrameRendered() {}
        }
    }

    private final GLRetroViewData data;
    // The frames and the queued jobs share this thread, as they share the GL thread in the library.
    private final Handler thread = new Handler(Looper.getMainLooper());
    private final MutableSharedFlow<GLRetroEvents> events =
            SharedFlowKt.MutableSharedFlow(0, 256, BufferOverflow.DROP_OLDEST);
    private final MutableSharedFlow<Integer> errors =
            SharedFlowKt.MutableSharedFlow(1, 8, BufferOverflow.DROP_OLDEST);
    private final Paint paint = new Paint();
    private ShaderConfig shader;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private boolean loaded, failed, resumed, running;

    public GLRetroView(Context context, GLRetroViewData data) {
        super(context);
        this.data = data;
        shader = data.shader;
        setWillNotDraw(false);
    }

    public Flow<GLRetroEvents> getGLRetroEvents() { return events; }

    public Flow<Integer> getGLRetroErrors() { return errors; }

    @Override public void queueEvent(Runnable job) { thread.post(job); }

    @Override public void setRenderMode(int mode) {
        renderMode = mode;
        schedule();
    }

    @Override public int getRenderMode() { return renderMode; }

    public void setShader(ShaderConfig value) {
        shader = value;
        postInvalidate();
    }

    @Override public void onResume(LifecycleOwner owner) {
        resumed = true;
        // Posted, so the app's collectors, started in the same pass, see SurfaceCreated.
        thread.post(this::start);
    }

    @Override public void onPause(LifecycleOwner owner) { resumed = false; }

    @Override public void onDestroy(LifecycleOwner owner) {
        resumed = false;
        thread.removeCallbacksAndMessages(null);
        if (holder != null) holder.getSurface().release();
    }

    // The library's renderer owns the surface; the stand-in draws in onDraw instead, and its
    // holder offers the view's own bounds and a live surface, as a GL surface view's does.
    @Override public void surfaceCreated(SurfaceHolder holder) {}
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) {}

    // Created on first use: GLSurfaceView's constructor asks for the holder before this class's
    // fields are set.
    private SurfaceHolder holder;

    @Override public SurfaceHolder getHolder() {
        if (holder == null) holder = new Holder();
        return holder;
    }

    private final class Holder implements SurfaceHolder {
        private final Surface surface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface();
        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
    }

    private void start() {
        if (!loaded && !failed) {
            try {
                if (!new File(data.coreFilePath).isFile()) throw new IOException("core");
            } catch (IOException | RuntimeException error) {
                fail(ERROR_LOAD_LIBRARY);
                return;
            }
            try {
                File game = new File(data.gameFilePath);
                LibretroDroid.load(game.getName(), Files.readAllBytes(game.toPath()), data.saveRAMState);
            } catch (IOException | RuntimeException error) {
                fail(ERROR_LOAD_GAME);
                return;
            }
            loaded = true;
            events.tryEmit(GLRetroEvents.SurfaceCreated.INSTANCE);
        }
        schedule();
    }

    private void fail(int code) {
        failed = true;
        errors.tryEmit(code);
    }

    private void schedule() {
        boolean wanted = loaded && resumed && renderMode == RENDERMODE_CONTINUOUSLY;
        if (wanted && !running) thread.postDelayed(frame, FRAME_MS);
        running = wanted;
    }

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (!running || !resumed || renderMode != RENDERMODE_CONTINUOUSLY) {
                running = false;
                return;
            }
            LibretroDroid.step();
            invalidate();
            events.tryEmit(GLRetroEvents.FrameRendered.INSTANCE);
            thread.postDelayed(this, FRAME_MS);
        }
    };

    /** The frame: a band of the game's bytes scrolling with the frames run, and a marker that the
     *  first player's D-pad and left stick move. */
    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (!loaded || width == 0 || height == 0) return;
        byte[] rom;
        long frames;
        float x, y;
        synchronized (LibretroDroid.class) {
            rom = LibretroDroid.rom;
            frames = LibretroDroid.frames;
            boolean[] keys = LibretroDroid.held[0];
            x = LibretroDroid.sticks[0][0] + (keys[KeyEvent.KEYCODE_DPAD_RIGHT] ? 1 : 0) - (keys[KeyEvent.KEYCODE_DPAD_LEFT] ? 1 : 0);
            y = LibretroDroid.sticks[0][1] + (keys[KeyEvent.KEYCODE_DPAD_DOWN] ? 1 : 0) - (keys[KeyEvent.KEYCODE_DPAD_UP] ? 1 : 0);
        }
        int columns = shader instanceof ShaderConfig.Sharp ? 32 : 16, rows = 9;
        float cell = Math.max(width / (float) columns, height / (float) rows);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int at = rom.length == 0 ? 0 : (int) ((frames / 4 + row * columns + column) % rom.length);
                int value = rom.length == 0 ? 0 : rom[at] & 0xff;
                paint.setColor(Color.rgb(value, (value * 7 + row * 16) & 0xff, (value * 13 + column * 8) & 0xff));
                canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, paint);
            }
        }
        if (shader instanceof ShaderConfig.CRT) {
            paint.setColor(0x66000000);
            for (int line = 0; line < height; line += 4) canvas.drawRect(0, line, width, line + 2, paint);
        }
        paint.setColor(Color.WHITE);
        float size = height / 8f;
        float left = width / 2f + Math.max(-1, Math.min(1, x)) * (width / 2f - size) - size / 2;
        float top = height / 2f + Math.max(-1, Math.min(1, y)) * (height / 2f - size) - size / 2;
        canvas.drawRect(left, top, left + size, top + size, paint);
    }
}
