/*
 * Runs one game on a libretro core inside a GLRetroView, using intent extras that carry the
 * system, ROM id, ROM path, state signature and an auto-continue flag. onCreate checks those
 * extras and keeps the ROM only if its canonical path is under the app's roms folder or game
 * cache. It then builds GLRetroViewData and collects the view's error and event flows on the main
 * thread. The first rendered frame marks the game loaded; it starts the preview, the optional
 * slot-0 load and the render meter. Input, save states, battery RAM and settings arrive through
 * the Playback methods and reach the core via retro.queueEvent, with file writes on one disk
 * thread and results posted back to the main handler. The flags loaded, paused, error and leaving
 * gate most operations, and exitGeneration ties each exit attempt to its own autosave result and
 * timeout.
 */
package com.fenlatra.retrotv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.swordfish.libretrodroid.GLRetroView;
import com.swordfish.libretrodroid.GLRetroViewData;
import com.swordfish.libretrodroid.LibretroDroid;
import com.swordfish.libretrodroid.ShaderConfig;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.flow.FlowKt;

import org.json.JSONArray;

/**
 * Acts as its own LifecycleOwner so that GLRetroView, once added as an observer, follows a
 * registry this activity drives by hand; syncLifecycle keeps it below RESUMED while in the
 * background or failed.
 */
public final class NativeGameActivity extends Activity implements LifecycleOwner, Playback {
	/**
	 * Intent extra keys read in onCreate. A missing system, a ROM id that fails safeId or a null
	 * signature finishes the activity at once; a missing path fails the launch.
	 */
	static final String PATH = "native.path";
	static final String SYSTEM = "native.system";
	static final String FILE = "native.rom";
	static final String SIGNATURE = "native.signature";
	static final String CONTINUE = "native.continue";
	private static final String TAG = "RetroTvNative";
	private static final String DISPLAY = "display";
	private static final String GRAPHICS = "graphics";
	/**
	 * File name under the save directory for battery RAM; flushBattery and leave write it, and
	 * onCreate hands it to the core at launch.
	 */
	private static final String RAM = "battery.srm";
	private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A single worker thread, so state and battery writes run one at a time in the order they were
	 * submitted; onDestroy shuts it down.
	 */
	private final ExecutorService disk = Executors.newSingleThreadExecutor();
	// Last routed retropad state per port.
	private final int[][] last = new int[4][TvController.COUNT];
	/**
	 * Set per port after the first non-zero input, so the routed-input log line appears at most
	 * once per port.
	 */
	private final boolean[] loggedInput = new boolean[4];
	private NativeCore core;
	private FrameLayout content;
	private TextView status, meter;
	private GLRetroView retro;
	private GameSession game;
	private GamePreview preview;
	private CoroutineScope scope;
	private NativeSaveFiles saves;
	private EmulatorSettings settings;
	private PsxControllerMode psxMode;
	/**
	 * Becomes true once applyPsxController queues a controller type, so the first frame skips a
	 * second call if SurfaceCreated already made it.
	 */
	private boolean psxControllerConfigured;

	private boolean diagnostics, foreground, loaded, paused, error, leaving, autoContinue;
	/**
	 * Incremented by each leave; delayed exit callbacks compare their captured value with it, so
	 * only the latest attempt can finish or show a dialog.
	 */
	private int exitGeneration;
	private String file, signature;
	/**
	 * lastMeasure marks the start of the current render-meter window, and zero means the next
	 * frame opens a new window; rendered counts callbacks in that window.
	 */
	private long lastMeasure;
	private int rendered;

	@Override public Lifecycle getLifecycle() { return lifecycle; }

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		immersive();
		core = NativeCore.find(getIntent().getStringExtra(SYSTEM));
		file = getIntent().getStringExtra(FILE);
		signature = getIntent().getStringExtra(SIGNATURE);
		autoContinue = getIntent().getBooleanExtra(CONTINUE, false);
		// Exits before any view is built; every later failure path goes through failed, which
		// needs status, so the labels are created before the try block.
		if (core == null || !NativeSaveFiles.safeId(file) || signature == null) { finish(); return; }
		content = new FrameLayout(this);
		content.setBackgroundColor(Color.BLACK);
		content.setFocusableInTouchMode(true);
		status = label(20);
		status.setText(ui("جارٍ تشغيل ", "Starting ") + core.title + ui(" عبر المحاكي الأصلي…", " with the native emulator…"));
		content.addView(status, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
		meter = label(14);
		meter.setBackgroundColor(0xB51A2831);
		meter.setVisibility(View.GONE);
		FrameLayout.LayoutParams meterLayout = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
		meterLayout.setMargins(dp(24), dp(24), 0, 0);
		content.addView(meter, meterLayout);
		setContentView(content);
		// The session is created before the try block, so failed, onResume and onPause can use it
		// even when native setup throws.
		game = new GameSession(this, this);
		game.start(core.system, file);
		settings = new EmulatorSettings(this, core, file);
		// psxMode stays null for every other core, and that null is what skips PSX routing in
		// input and in the SurfaceCreated handler.
		if (core == NativeCore.PSX) psxMode = PsxControllerMode.from(settings.value("psx-controller-mode"));
		diagnostics = "on".equals(settings.value("native-render-meter"));
		saves = new NativeSaveFiles(getFilesDir(), core.system, file);
		try {
			String path = getIntent().getStringExtra(PATH);
			if (path == null) throw new IOException("Missing game location");
			// Canonical paths resolve ".." and symlinks before the prefix check, so a path such as
			// roms/../x is judged by where it really points.
			File rom = new File(path).getCanonicalFile();
			// The trailing separator stops a sibling folder whose name only begins with "roms"
			// from matching the prefix.
			String romRoot = new File(getFilesDir(), "roms").getCanonicalPath() + File.separator;
			String gameCacheRoot = new File(getCacheDir(), "game-files-v1").getCanonicalPath() + File.separator;
			if (!rom.getPath().startsWith(romRoot) && !rom.getPath().startsWith(gameCacheRoot))
				throw new IOException("Invalid game path");
			File library = new File(getApplicationInfo().nativeLibraryDir, core.binary);
			if (!rom.isFile() || !library.isFile()) throw new IOException("ROM/core missing");
			// reqGlEsVersion keeps the major version in the high 16 bits, so 0x00030000 is ES 3.0;
			// older devices fail here before any GL view exists.
			if (core == NativeCore.N64 && getSystemService(ActivityManager.class)
					.getDeviceConfigurationInfo().reqGlEsVersion < 0x00030000) {
				failed(ui("محاكي N64 الأصلي يتطلب OpenGL ES 3.0", "The native N64 core requires OpenGL ES 3.0."));
				return;
			}
			GLRetroViewData data = new GLRetroViewData(this);
			data.setCoreFilePath(library.getAbsolutePath());
			data.setGameFilePath(rom.getAbsolutePath());
			data.setSavesDirectory(saves.directory().getAbsolutePath());
			data.setSaveRAMState(saves.read(RAM));
			data.setRumbleEventsEnabled(false);
			data.setShader(shader());
			if (core == NativeCore.PSX) {
				File system = new File(getFilesDir(), "psx-system");
				if (!system.isDirectory() && !system.mkdirs()) throw new IOException("BIOS directory unavailable");
				data.setSystemDirectory(system.getAbsolutePath());
			}
			data.setVariables(settings.variables());
			retro = new GLRetroView(this, data);
			retro.setFocusable(false);
			// MainScope collects on the main thread, so failed and frame can touch views directly;
			// onDestroy cancels the scope.
			scope = CoroutineScopeKt.MainScope();
			FlowKt.launchIn(FlowKt.onEach(retro.getGLRetroErrors(), (code, continuation) -> {
				Log.e(TAG, core.system + " libretrodroid error " + code);
				failed(ui("تعذّر تشغيل المحاكي الأصلي (الخطأ ", "Native emulator failed (error ") + code + ")");
				return Unit.INSTANCE;
			}), scope);
			FlowKt.launchIn(FlowKt.onEach(retro.getGLRetroEvents(), (event, continuation) -> {
				// The controller type is set as soon as the GL surface exists, and frame sets it
				// again at the first frame if this has not happened yet.
				if (event instanceof GLRetroView.GLRetroEvents.SurfaceCreated && psxMode != null) applyPsxController();
				if (event instanceof GLRetroView.GLRetroEvents.FrameRendered) frame();
				return Unit.INSTANCE;
			}), scope);
			lifecycle.addObserver(retro);
			content.addView(retro, 0, new FrameLayout.LayoutParams(-1, -1));
			// Every relayout recomputes the scale, because applyDisplay depends on the content
			// size.
			content.addOnLayoutChangeListener((view, a,b,c,d,e,f,g,h) -> applyDisplay());
			content.requestFocus();
			// If no frame renders within 18 s in the foreground, the launch is reported as failed.
			main.postDelayed(launchTimeout, 18000);
		} catch (RuntimeException | IOException | LinkageError e) {
			// LinkageError is caught too, covering native link failures such as
			// UnsatisfiedLinkError.
			Log.e(TAG, "Native launch failed", e);
			failed(ui("تعذّر إعداد المحاكي الأصلي أو فتح اللعبة", "Could not start the native emulator or open the game."));
		}
	}

	/**
	 * Handles every FrameRendered event. The first call turns the launch into a loaded game: it
	 * cancels the timeout, hides the status, applies scale and PSX controller, may load slot 0 and
	 * creates the preview with two conditions the preview can check later. Every call after that
	 * only feeds the render meter.
	 */
	private void frame() {
		if (error || leaving) return;
		if (!loaded) {
			loaded = true;
			main.removeCallbacks(launchTimeout);
			status.setVisibility(View.GONE);
			Log.i(TAG, core.system + " first native frame via " + core.title);
			applyDisplay();
			if (psxMode != null && !psxControllerConfigured) applyPsxController();
			// autoContinue is cleared first so the slot-0 load runs once; load passes beginState
			// here only because loaded was just set.
			if (autoContinue) { autoContinue = false; load(0); }
			game.started(file);
			preview = new GamePreview(
					this,
					file,
					main,
					disk,
					retro,
					() -> loaded && foreground && !error && !leaving && !isDestroyed() && !isFinishing(),
					() -> foreground && !paused && !leaving && !error);
			// pause returns before changing the render mode when no frame has arrived yet, so a
			// pause that came earlier is applied here.
			if (paused) retro.setRenderMode(GLRetroView.RENDERMODE_WHEN_DIRTY);
		}
		if (!diagnostics || paused) return;
		long now = SystemClock.elapsedRealtime();
		if (lastMeasure == 0) lastMeasure = now;
		rendered++;
		// A window lasts at least 5000 ms. Example: 300 callbacks over 5000 ms give 300 * 1000 /
		// 5000 = 60.0 render callbacks/s, and then both counters restart.
		long elapsed = now - lastMeasure;
		if (elapsed < 5000) return;
		String text = String.format(Locale.ROOT,
				"Native · %.1f render callbacks/s", rendered * 1000.0 / elapsed);
		Log.i(TAG, core.system + " " + text);
		meter.setText(text);
		meter.setVisibility(View.VISIBLE);
		lastMeasure = now;
		rendered = 0;
	}

	/**
	 * Only the first failure is shown; later calls, and calls while leaving or finishing, are
	 * ignored. The session hears about it only in the foreground; otherwise onResume reports it,
	 * because error stays set.
	 */
	private void failed(String message) {
		if (error || leaving || isFinishing()) return;
		error = true;
		main.removeCallbacks(launchTimeout);
		status.setText(message);
		status.setVisibility(View.VISIBLE);
		if (foreground) {
			// With error set, this moves the registry to STARTED, taking GLRetroView out of
			// RESUMED.
			syncLifecycle();
			game.failed();
		}
	}

	/**
	 * Posted for 18 s by onCreate and onResume; removed by the first frame, by failed, by onPause
	 * and by onDestroy.
	 */
	private final Runnable launchTimeout = () -> failed(ui(
			"انتهت مهلة تشغيل المحاكي الأصلي",
			"The native emulator timed out."));

	@Override protected void onStart() { super.onStart(); lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START); }
	@Override protected void onResume() { super.onResume(); foreground = true; syncLifecycle();
		// A pause stops the launch timeout, since nothing renders then; it starts again here.
		if (retro != null && !loaded && !error) { main.removeCallbacks(launchTimeout); main.postDelayed(launchTimeout, 18000); }
		// A failure that happened in the background is reported now; otherwise the session is
		// restored.
		if (game != null) {
			if (error) game.failed();
			else game.restore();
	} }
	/**
	 * foreground is cleared before syncLifecycle so the registry drops to STARTED, and the timeout
	 * is removed so time in the background does not count against the launch.
	 */
	@Override protected void onPause() { foreground = false; main.removeCallbacks(launchTimeout); if (game != null) game.suspend(); syncLifecycle(); super.onPause(); }
	@Override protected void onStop() { lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop(); }
	/**
	 * Closes the preview and clears every pending main-thread callback, including exit timers and
	 * the launch timeout, before the scope stops. disk.shutdown still runs writes that were
	 * already queued.
	 */
	@Override protected void onDestroy() {
		if (preview != null) preview.close();
		main.removeCallbacksAndMessages(null);
		if (game != null) game.close();
		if (scope != null) CoroutineScopeKt.cancel(scope, null);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		disk.shutdown();
		super.onDestroy();
	}

	/**
	 * Moves only between STARTED and RESUMED. Before ON_START or after ON_STOP the state is left
	 * alone, so onResume, onPause and failed can call this at any point.
	 */
	private void syncLifecycle() {
		if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED))
			lifecycle.setCurrentState(foreground && !error ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
	}

	@Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
	private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); }
	/**
	 * GameSession sees keys and motion first; anything it does not handle goes to the default
	 * dispatch.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) { return (game != null && game.keyEvent(event)) || super.dispatchKeyEvent(event); }
	@Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return (game != null && game.motionEvent(event)) || super.dispatchGenericMotionEvent(event); }
	/**
	 * While a session exists, Back opens its pause menu instead of closing the activity.
	 */
	@Override public void onBackPressed() { if (game != null) game.showPause(); else super.onBackPressed(); }

	@Override public View view() { return content; }

	/**
	 * Ignored until the first frame, and while paused, failed or leaving. The old state is cloned
	 * before last is overwritten, because the queued GL-thread job compares old and new later, by
	 * which time last may have changed again.
	 */
	@Override public void input(int port, int[] state) {
		if (!loaded || paused || error || leaving) return;
		if (psxMode != null) state = psxMode.route(state);
		int[] old = last[port].clone();
		if (port == 0 && preview != null) {
			boolean any = false, confirm = false;
			for (int i = 0; i < state.length; i++)
				if (PreviewTiming.newPress(i, old[i], state[i])) {
					any = true;
					// For the preview, a new press at index 0, 3 or 8 counts as a confirm; any
					// other new press counts as plain input.
					confirm |= i == 0 || i == 8 || i == 3;
				}
			if (any) preview.onInput(confirm);
		}
		if (!loggedInput[port]) {
			for (int value : state) if (value != 0) {
				loggedInput[port] = true;
				Log.i("RetroTvInput", core.system + " routed active input on port " + port);
				break;
			}
		}
		System.arraycopy(state, 0, last[port], 0, state.length);
		// A separate effectively final reference is needed for the lambda, because state may have
		// been reassigned by PSX routing.
		int[] routed = state;
		retro.queueEvent(() -> {
			// Only buttons that changed send events: zero sends ACTION_UP and any other value
			// sends ACTION_DOWN.
			for (int i = 0; i < NativeCore.RETROPAD_KEYS.length; i++) {
				if (old[i] != routed[i]) LibretroDroid.onKeyEvent(port,
						routed[i] == 0 ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN,
						NativeCore.RETROPAD_KEYS[i]);
			}
			// Motion sources: 1 = left analog stick, 2 = right analog stick.
			sendStick(port, old, routed, 16, 1);
			sendStick(port, old, routed, 20, 2);
		});
	}

	/**
	 * Sets the same device type on all four ports, one per row of last, on the GL thread. The type
	 * is read now, so a later mode change needs another call, which setOption makes.
	 */
	private void applyPsxController() {
		if (retro == null || error || leaving) return;
		int type = psxMode.deviceType;
		psxControllerConfigured = true;
		retro.queueEvent(() -> {
			for (int port = 0; port < last.length; port++)
				LibretroDroid.setControllerType(port, type);
		});
	}

	// Sends the stick position once if any of its four direction slots changed.
	private void sendStick(int port, int[] old, int[] now, int indices, int source) {
		for (int i = indices; i < indices + 4; i++) {
			if (old[i] == now[i]) continue;
			// The first two slots form the X axis and the next two the Y axis; the left stick uses
			// slots 16 to 19 and the right stick 20 to 23. The loop returns after the first
			// changed slot.
			LibretroDroid.onMotionEvent(port, source,
					NativeCore.axis(now[indices], now[indices + 1]),
					NativeCore.axis(now[indices + 2], now[indices + 3]));
			return;
		}
	}

	/**
	 * Battery RAM is flushed only on the first pause of a loaded game with no error. Before the
	 * first frame the render mode is left for frame to set.
	 */
	@Override public void pause() {
		if (!paused && loaded && !error) flushBattery(null);
		paused = true;
		lastMeasure = 0;
		rendered = 0;
		if (meter != null) meter.setVisibility(View.GONE);
		if (!loaded || error) return;
		retro.setRenderMode(GLRetroView.RENDERMODE_WHEN_DIRTY);
	}

	@Override public void resume() {
		paused = false;
		// A resume before the first frame only clears the flag; frame starts rendering at its own
		// pace.
		if (loaded && !error) retro.setRenderMode(GLRetroView.RENDERMODE_CONTINUOUSLY);
		if (preview != null) preview.resumed();
	}

	@Override public void capturePreview() {
		if (preview == null) return;
		preview.manual(saved -> {
			if (isFinishing() || isDestroyed()) return;
			Toast.makeText(this, saved
					? ui("حُفظت معاينة اللعب", "Gameplay preview saved")
					: ui("تعذّر الالتقاط. تابع اللعب ثم حاول مجددًا.", "Frame unavailable. Resume play and try again."),
					Toast.LENGTH_SHORT).show();
		});
	}

	/**
	 * Serializes on the GL thread, where the core runs, then writes on the disk thread. Success
	 * and each caught failure end in stateResult, which releases stateBusy.
	 */
	@Override public void save(int slot) {
		if (!beginState()) return;
		retro.queueEvent(() -> {
			try {
				byte[] state = LibretroDroid.serializeState();
				if (state == null || state.length == 0) throw new IOException("Core returned no state");
				disk.execute(() -> {
					try {
						saves.writeState(slot, signature, state);
						stateResult(ui("حُفظت حالة المحاكي الأصلي", "Game state saved"));
					} catch (IOException e) {
						stateResult(ui("تعذّر كتابة حالة الحفظ", "Could not write the save state"));
					}
				});
			} catch (Exception e) {
				Log.w(TAG, "Save state", e);
				stateResult(ui("لم تتمكن النواة من حفظ الحالة", "The core could not save this state."));
			}
		});
	}

	/**
	 * Reads on the disk thread, then checks on main that the activity is not finishing or leaving,
	 * then unserializes on the GL thread. A null read is reported as no compatible state for this
	 * signature, and the core is not touched.
	 */
	@Override public void load(int slot) {
		if (!beginState()) return;
		disk.execute(() -> {
			try {
				byte[] state = saves.readState(slot, signature);
				if (state == null) {
					stateResult(ui("لا توجد حالة حفظ متوافقة في هذه الخانة", "No compatible save in this slot."));
					return;
				}
				main.post(() -> {
					if (isFinishing() || leaving) return;
					retro.queueEvent(() -> {
						try {
							stateResult(LibretroDroid.unserializeState(state)
									? ui("استُعيدت حالة اللعبة", "Game state restored")
									: ui("رفضت النواة حالة الحفظ", "The core rejected the save."));
						} catch (Exception e) {
							Log.w(TAG, "Load state", e);
							stateResult(ui("لم تتمكن النواة من استعادة الحالة", "The core could not restore this state."));
						}
					});
				});
			} catch (IOException missing) {
				stateResult(ui("تعذّرت قراءة حالة الحفظ", "Could not read the save state"));
			}
		});
	}

	/**
	 * Allows one save or load at a time; stateBusy is set here on main and cleared only by
	 * stateResult.
	 */
	private boolean beginState() {
		if (!loaded || error || leaving || stateBusy) return false;
		stateBusy = true;
		return true;
	}

	/**
	 * Always posts to main, so stateBusy changes only on the main thread even when this is called
	 * from the disk or GL thread.
	 */
	private void stateResult(String message) {
		main.post(() -> {
			stateBusy = false;
			if (!isFinishing() && !leaving) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		});
	}

	private boolean stateBusy;

	/**
	 * after is posted to main whether the write succeeds, the write fails or serialization throws;
	 * a null or empty SRAM is not written.
	 */
	private void flushBattery(Runnable after) {
		retro.queueEvent(() -> {
			try {
				byte[] ram = LibretroDroid.serializeSRAM();
				disk.execute(() -> {
					try {
						if (ram != null && ram.length != 0) saves.write(RAM, ram);
					} catch (IOException e) {
						Log.w(TAG, "Battery save", e);
					} finally {
						if (after != null) main.post(after);
					}
				});
			} catch (Exception e) {
				Log.w(TAG, "Serialize battery", e);
				if (after != null) main.post(after);
			}
		});
	}

	@Override public boolean occupied(int slot) { return saves.hasState(slot); }

	@Override public void restart() {
		// The reset runs on the GL thread, and only once the game is loaded, has no error and is
		// not being left.
		if (loaded && !error && !leaving) retro.queueEvent(LibretroDroid::reset);
	}

	/**
	 * Autosaves state to slot 0 plus battery RAM, then finishes. The call is refused while a save
	 * or load runs, and a game that never loaded finishes at once. A 6 s timer offers a dialog if
	 * the autosave is still pending; it clears leaving, so a late autosave result then ignores
	 * itself.
	 */
	@Override public void leave() {
		if (leaving || stateBusy) {
			Toast.makeText(this, ui("انتظر اكتمال عملية الحفظ أو الاستعادة",
					"Wait for the save or load to finish."), Toast.LENGTH_SHORT).show();
			return;
		}
		leaving = true;
		int generation = ++exitGeneration;
		if (!loaded || error) { finish(); return; }
		main.postDelayed(() -> {
			if (generation == exitGeneration && leaving && !isFinishing()) {
				leaving = false;
				new AlertDialog.Builder(this)
						.setMessage(ui("لم يكتمل الحفظ التلقائي", "Autosave did not finish."))
						.setNegativeButton(
								ui("العودة إلى اللعبة", "Back to game"),
								(d, w) -> game.showPause())
						.setPositiveButton(
								ui("الخروج دون حفظ", "Leave without saving"),
								(d, w) -> finish())
						.show();
			}
		}, 6000);
		retro.queueEvent(() -> {
			byte[] state = null, ram = null;
			try {
				state = LibretroDroid.serializeState();
				ram = LibretroDroid.serializeSRAM();
			} catch (Exception e) { Log.w(TAG, "Automatic save", e); }
			// Effectively final copies let the disk lambda capture values assigned inside the try
			// block.
			byte[] savedState = state, savedRam = ram;
			disk.execute(() -> {
				try {
					if (savedRam != null && savedRam.length != 0) saves.write(RAM, savedRam);
					saves.writeState(0, signature, savedState);
					main.post(() -> {
						if (generation == exitGeneration && leaving && !isFinishing()) finish();
					});
				} catch (IOException e) {
					main.post(() -> {
						if (generation != exitGeneration || !leaving || isFinishing()) return;
						leaving = false;
						new AlertDialog.Builder(this)
								.setMessage(ui("تعذّر إنشاء الحفظ التلقائي", "Could not create an autosave."))
								.setNegativeButton(
										ui("العودة إلى اللعبة", "Back to game"),
										(d, w) -> game.showPause())
								.setPositiveButton(
										ui("الخروج دون حفظ", "Leave without saving"),
										(d, w) -> finish())
								.show();
					});
				}
			});
		});
	}

	private ShaderConfig shader() {
		switch (settings.value(GRAPHICS)) {
			case "Sharp Retro": return ShaderConfig.Sharp.INSTANCE;
			case "CRT Classic": return ShaderConfig.CRT.INSTANCE;
			default: return ShaderConfig.Default.INSTANCE;
		}
	}

	private void applyDisplay() {
		// Zero height before layout would divide by zero; the layout listener calls this again
		// once the view has a size.
		if (retro == null || content.getHeight() == 0) return;
		// Example on 1920x1080, where screen is 1.778, with a 4:3 source: Full Screen 16:9 gives x
		// = 1.778 / 1.333 = 1.333 and y = max(1, 0.75) = 1. Zoom to Fill scales both axes by
		// 1.333. Any other mode keeps 1 and 1.
		float source = core == NativeCore.GB ? 160f / 144f : 4f / 3f;
		float screen = content.getWidth() / (float) content.getHeight();
		float x = 1f, y = 1f;
		String mode = settings.value(DISPLAY);
		if ("Full Screen 16:9".equals(mode)) {
			x = Math.max(1f, screen / source);
			y = Math.max(1f, source / screen);
		} else if ("Zoom to Fill".equals(mode)) x = y = Math.max(screen / source, source / screen);
		retro.setScaleX(x);
		retro.setScaleY(y);
	}

	@Override public void options(Consumer<JSONArray> callback) { callback.accept(settings.rows(this)); }

	@Override public void setOption(String key, String value) {
		// This value is a marker: it only shows a toast and is never stored in settings.
		if ("@widescreen-unavailable".equals(value)) {
			Toast.makeText(this, ui("العرض العريض الحقيقي غير مفعّل لهذه اللعبة", "True widescreen is unavailable for this game."), Toast.LENGTH_SHORT).show();
			return;
		}
		settings.set(key, value);
		if ("psx-controller-mode".equals(key) && psxMode != null) {
			psxMode = PsxControllerMode.from(settings.value(key));
			if (loaded || psxControllerConfigured) applyPsxController();
		}
		if (DISPLAY.equals(key)) applyDisplay();
		if (GRAPHICS.equals(key) && retro != null) {
			ShaderConfig shader = shader();
			// The new shader is chosen on main but applied on the GL thread.
			retro.queueEvent(() -> retro.setShader(shader));
		}
		if ("native-render-meter".equals(key)) {
			// Toggling the meter discards the current window and hides the label until the next
			// full window is measured.
			diagnostics = "on".equals(settings.value(key));
			lastMeasure = 0;
			rendered = 0;
			meter.setVisibility(View.GONE);
		}
	}

	private TextView label(int sizeSp) {
		TextView view = new TextView(this);
		view.setTextColor(Color.WHITE);
		view.setTextSize(sizeSp);
		view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
		view.setGravity(Gravity.CENTER);
		view.setPadding(dp(12), dp(6), dp(12), dp(6));
		return view;
	}

	private int dp(int value) {
		// Converts dp to pixels by rounding; for example, 24 at density 2.0 gives 48.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private String ui(String arabic, String english) {
		// Picks the Arabic or English text from UiLocale.arabic each time it is called, so the
		// choice follows the current setting.
		return UiLocale.arabic(this) ? arabic : english;
	}
}
