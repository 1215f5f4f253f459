/*
 * Live wallpaper that shows one picture per launcher page and animates the change between
 * neighbouring pages as the launcher scrolls, or, in compatibility mode, as its own touch tracking
 * scrolls. Each engine turns offsets, touches, shakes and gyroscope tilt into requests on a single
 * Renderer thread, which drains a queue of init, draw, parallax and finish actions and draws
 * through the GL helper when the GL preference is on. ShakingManager reads the sensors and calls
 * back every registered engine, and PreferencesManager mirrors the shared preferences into fields
 * that all of these read. onCreate must build the managers before the renderer starts, and draw
 * requests are dropped until an engine has called Renderer.init.
 */
package rom.livewallpaper.fivewallpapers;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rom.burger.utilities.bitmap.Pictures;
import rom.burger.utilities.bitmap.Utilities;

public final class FiveWallpapers extends WallpaperService {

    static final boolean PAID = false;

	/**
	 * Shared paint, set up in onCreate and reused by the preview canvas, which changes and
	 * restores its text size on each call.
	 */
	private final Paint		paint				= new Paint();

	private Pictures		pictures				= null;
	/**
	 * Screen size stays zero until a non-preview engine reports its surface size through
	 * onSurfaceChanged and setScreenSize.
	 */
	private int				screen_width		= 0;
	private int				screen_height		= 0;
	/**
	 * Screen-sized window into the picture; it starts at the parallax margin so that a zero tilt
	 * shows the centre, and ActionParallax moves it in non-GL mode.
	 */
	private final Rect			rect_src			= new Rect();
	private final Rect			rect_dst			= new Rect();

	private final Renderer		renderer			= new Renderer();
    private PreferencesManager  preferencesManager  = null;
    private ShakingManager      shakingManager      = null;
	/**
	 * Heights in pixels of the bottom bars, kept out of the zone that accepts compatibility drags.
	 */
	private float 				NAVBAR_HEIGHT		= 0;
	private float 				ICONSBAR_HEIGHT		= 0;
	/**
	 * Pixels per dp; onRotate and the gyroscope scaling use it as their step unit.
	 */
	private float               pxInDp              = 1;

	/**
	 * True from service onCreate until onDestroy.
	 */
	public  static boolean		IsRunning			= false;

	/**
	 * Parallax margin in pixels on each side; the Y value starts equal to X and setScreenSize
	 * rescales it to the aspect ratio.
	 */
	private       int PARALLAX_MAX_XSHIFT;
	private       int PARALLAX_MAX_YSHIFT;

	/**
	 * Compatibility fling limits in pixels per millisecond, because touch velocities are pixel
	 * deltas divided by uptime deltas: 2 dp/ms at most, 0.01 dp/ms at least.
	 */
	private float				COMPATIBILITY_MAX_VELOCITY;
	private float				COMPATIBILITY_MIN_VELOCITY;


	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getContext();

		// The default TextView text size becomes the base size for the preview title and version.
		float textsize = new TextView(this).getTextSize();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textsize);
		paint.setFilterBitmap(false);

        Utilities.prepare( context );

        preferencesManager = new PreferencesManager();
		shakingManager = new ShakingManager();

		pictures = new Pictures( getContext(), Utils.getSharedPreferences( getContext() ) );
		pxInDp = Utils.dpToPixels(context, 1.0f);

        // A 48 dp navigation bar when the device has one, otherwise none.
        NAVBAR_HEIGHT  = Utils.hasNavigationBar( context ) ? Utils.dpToPixels(context, 48.0f) : 0.0f;
        // The icon row is 86 dp on tablets and 65 dp elsewhere; isTouchAllowed skips it only in
        // portrait.
        ICONSBAR_HEIGHT = Utils.isTablet(context) ? Utils.dpToPixels(context, 86.0f) : Utils.dpToPixels(context, 65.0f);
        PARALLAX_MAX_YSHIFT = PARALLAX_MAX_XSHIFT = Utilities.getParallaxMaxXShift( context );
		COMPATIBILITY_MAX_VELOCITY = Utils.dpToPixels(context, 1.0f) * 2.0f;
		COMPATIBILITY_MIN_VELOCITY = Utils.dpToPixels(context, 1.0f) * 0.01f;

		// One renderer thread per service; it waits until an engine calls init and queues work.
		renderer.start();
		IsRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Interrupting ends the run loop, either at its interrupted() check or through the
		// InterruptedException thrown inside wait().
		renderer.interrupt();
		pictures.onDestroy();
		preferencesManager.onDestroy();
		shakingManager.onDestroy();
		IsRunning = false;
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	void setScreenSize(int width, int height) {
		screen_width = width;
		screen_height = height;
		// The vertical margin keeps the screen's proportions: a margin of 40 on a 1080x1920 screen
		// gives (int)(40 * 1.777) = 71.
		PARALLAX_MAX_YSHIFT = (int) (PARALLAX_MAX_XSHIFT * ((float) screen_height / screen_width));

		rect_dst.set(0, 0, screen_width, screen_height);
		// With parallax the pictures are built larger by the margin on every side. For 1080x1920
		// with margins 40/71 they are 1160x2062, and rect_src spans (40,71)-(1120,1991).
		if (preferencesManager._parallax) {
			rect_src.set(PARALLAX_MAX_XSHIFT, PARALLAX_MAX_YSHIFT, screen_width + PARALLAX_MAX_XSHIFT, screen_height + PARALLAX_MAX_YSHIFT);
			pictures.setSize(screen_width + PARALLAX_MAX_XSHIFT * 2, screen_height + PARALLAX_MAX_YSHIFT * 2);
		} else {
			rect_src.set(0, 0, screen_width, screen_height);
			pictures.setSize(screen_width, screen_height);
		}
	}

	boolean isLandscape() {
		return screen_width > screen_height;
	}

	boolean isTouchAllowed(PointF point) {
        // A drag can start only with more than one picture, above the scroll-zone fraction of the
        // height and above the bottom bars. With a height of 1920 and a scroll zone of 0.8 this
        // means y < 1536.
        return pictures.count() > 1     &&
			   point.y < preferencesManager._scrollzone * screen_height &&
			   point.y < screen_height - (NAVBAR_HEIGHT + ( isLandscape() ? 0 : ICONSBAR_HEIGHT ));
	}

	Context getContext() {
		return this;
	}

	/**
	 * One-pixel-wide, 256-row gradient that ActionDraw lays over the top of the screen when the
	 * status-bar option is on.
	 */
	static final Bitmap blackOutBitmap = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);
	static {
		for (int y = 0; y < blackOutBitmap.getHeight(); ++y) {
			// Alpha falls off exponentially down the column: 255 at row 0, 93 at row 64 and 4 at
			// row 255. The low bits stay fixed.
			int opacity = (int) ((255.0 * Math.exp(-y / 64.0f)));
			blackOutBitmap.setPixel(0, y, 0x1122 | (opacity << 24));
		}
	}

	private final class WallpaperEngine extends Engine implements Pictures.Listener {

		/**
		 * Created on the thread that builds the engine; it runs animation frames, shake and
		 * picture-load redraws, and the delayed wallpaper clear.
		 */
		final Handler           handler         = new Handler();
		final Graphics.EGLHelper eglhelper      = new Graphics.EGLHelper();

		/**
		 * True until the first handled offset change or compatibility touch. It decides whether a
		 * GL preference change is simply accepted, and it is passed to init as the start-from-zero
		 * flag.
		 */
		boolean                 start           = true;
        boolean                 visible         = false;
        /**
         * Uptime of the last ACTION_UP, used for double-tap detection; -1 until the first tap.
         */
        long tapTime = -1;

		// for compatibility mode
		float		animate_velocity;
		float		default_velocity1;
		float		default_velocity2;
		/**
		 * Drag distance beyond which a slow release moves on to the next page; set on each
		 * ACTION_UP.
		 */
		float		border;
		/**
		 * The first frame may pick the direction and target page; the frames after it only
		 * advance.
		 */
		private final Runnable runAnimateFirst = new Runnable() {
			@Override
			public void run() {
				animate(true);
			}
		};
		private final Runnable runAnimateNext = new Runnable() {
			@Override
			public void run() {
				animate(false);
			}
		};

		/**
		 * Touch positions: where the finger went down, the previous sample and the current sample.
		 */
		private final PointF tap_down = new PointF();
		private final PointF tap_last = new PointF();
		private final PointF tap_next = new PointF();

		/**
		 * down_time is restarted when the finger slows down, so a release after a pause is not
		 * treated as a fling; tap_time is the uptime of the last sample or frame.
		 */
		private long		down_time		= 0;
		private long		tap_time		= 0;
		private boolean		touch_allowed	= false;
		private boolean		too_slow		= false;
		private float		velocityX		= 0;
		private float		velocityY		= 0;
		/**
		 * Stays zero until a horizontal drag is recognised, then holds the drag length at that
		 * point; animate() adds it to the distance used to pick a page.
		 */
		private float		tap_xoff		= 0;
		boolean				animate			= false;
		/**
		 * tilt_* accumulates gyroscope deltas, clamped to the margin; shift_* is the part already
		 * sent to the renderer.
		 */
		private float 		tilt_dx 			= 0;
		private float 		tilt_dy				= 0;
		private float 		shift_dx				= 0;
		private float 		shift_dy				= 0;


		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// Enables offset notifications by reflection where the platform has that method; any
			// failure is ignored and the default behaviour remains.
			try { WallpaperService.Engine.class.getMethod("setOffsetNotificationsEnabled", boolean.class).invoke(this, true); } catch (Exception ignored) { }

			setTouchEventsEnabled(true);
			// Registration routes picture-load callbacks and shake or tilt events to this engine;
			// onDestroy undoes it.
			pictures.registerEngine(this);
			shakingManager.registerEngine(this);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// final_done makes the renderer queue a finish for this engine's GL helper whatever
			// the GL preference says.
			renderer.finish(eglhelper, true);
			pictures.unregisterEngine(this);
			shakingManager.unregisterEngine(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			this.visible = visible;

			// Preview engines skip sensors, pictures and the renderer and only paint the static
			// title canvas.
			if (!isPreview()) {

				// Sensors run only while a non-preview wallpaper is on screen.
				if (visible)
					shakingManager.start();
				else
					shakingManager.stop();

				pictures.onVisibilityChanged(visible);

				if (visible) {

                    // A GL preference change is accepted silently on the first visibility. After
                    // that it shows a toast and clears the wallpaper after one second, and returns
                    // before init.
                    if (preferencesManager._use_gl_old != preferencesManager._use_gl) {
                        if( !start ) {
                            Toast.makeText( getContext(), R.string.txt_please_restart, Toast.LENGTH_LONG).show();
                            // remove the wallpapers
							final WallpaperManager wallpaperManager = WallpaperManager.getInstance( getContext() );
							// Drops pending animation frames and other posted work so that nothing
							// draws while the wallpaper is cleared.
							handler.removeCallbacksAndMessages( null );
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										wallpaperManager.clear();
									} catch (IOException exception) {
										exception.printStackTrace();
									}
								}
							}, 1000);
                            return;
                        } else {
                            preferencesManager._use_gl_old = preferencesManager._use_gl;
                        }
                    }

					// Queues only the GL initialisation, with no draw; the redraw comes from the
					// draw() call below or the next offset change.
					renderer.init(this, getSurfaceHolder(), false, start);

				} else {

					// In GL mode this queues an ActionFinish; otherwise it paints the surface
					// black at once.
					renderer.finish(eglhelper, false);
				}

				if (!start) {

					// A parallax toggle is applied when the wallpaper next becomes visible, by
					// resizing the pictures and the source window.
					if( visible && preferencesManager._parallax_old != preferencesManager._parallax ) {
                        preferencesManager._parallax_old = preferencesManager._parallax;
                        setScreenSize(screen_width, screen_height);
					}

					// The renderer's position in pages. A whole number means it is resting on a
					// page: 2.0 prepares page 2, while 2.4 sits between pages 2 and 3 and prepares
					// nothing here.
					float left = renderer.getScreen();
					int left_int = (int) left;
					boolean draw_bitmap = (left_int == left);

					if (draw_bitmap) pictures.prepare(left_int, false);

					if (visible) {
						renderer.draw();

						// Pages two and three away are prepared ahead of time; ActionDraw prepares
						// the direct neighbours after each resting draw.
						pictures.prepare(left_int + 2, false);
						pictures.prepare(left_int - 2, false);
						pictures.prepare(left_int + 3, false);
						pictures.prepare(left_int - 3, false);
					}
                }

			} else {

                if( visible )
                    drawPreviewCanvas();
            }

		}

		private void setPixelFormat(SurfaceHolder surfaceHolder, int quality) {
			// Quality 0 selects 16-bit RGB_565; any other value selects 32-bit RGBA_8888.
			surfaceHolder.setFormat( quality == 0 ? PixelFormat.RGB_565 : PixelFormat.RGBA_8888 );
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// This is called immediately after the surface is first created.
			super.onSurfaceChanged(holder, format, width, height);
			setPixelFormat( holder, pictures.getQuality() );

			// Only non-preview engines resize shared state, and a repeated identical size is
			// ignored.
			if (isVisible() && isPreview()) {
                drawPreviewCanvas();
			} else if ( !isPreview() &&
					   (screen_width != width || screen_height != height)) {
				setScreenSize(width, height);

				Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // The display rotation tells ShakingManager how to map gyroscope axes to screen
                // axes.
                shakingManager.setScreenRotation( display.getRotation() );

                // start_internally queues a draw right after init so the resized scene appears
                // without waiting for an offset change.
                if( isVisible() )
                    renderer.init(this, holder, true, false);
            }
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

			if( !isPreview() ) {
                // When the launcher reports no step, or compatibility mode is on, the step comes
                // from the picture count: 5 pictures give 0.25, and a single picture gives 0.
                float step = xOffsetStep;

                if( step <= 0 ||
                     preferencesManager._compatibility ) {
                    step = pictures.count() > 1 ? 1.0f / (pictures.count() - 1) : 0.0f;
				}
                // In compatibility mode launcher offsets are used only while start is set, that is
                // for the initial position; after that touch tracking drives the scroll.
                if( step > 0 && (!preferencesManager._compatibility || start) ) {
                    // Page count from the step: a step of 0.25 gives round(4 + 1) = 5.
                    int count = Math.round( 1 / step + 1 );

                    float xoff = xOffset / step;

                    // The fractional page index is snapped to a whole page when it lies within
                    // epsilon of one, so float noise does not leave a resting page mid-transition.
                    // For example, 1.995 with epsilon 0.01 becomes 2.
                    float epsilon = step * (count - 1) == 1.0f ? 0.001f : 0.01f;

                    float fraction = xoff - (int) xoff;
                    if( fraction >= 1.0f - epsilon )
                        xoff = (float) Math.ceil( xoff );
                    else if( fraction <= epsilon )
                        xoff = (float) Math.floor( xoff );
                    // Pixel offset across all screens, from the snapped page so a resting page draws
                    // no transition. Width 1080, xOffset 0.5 and step 0.25 give 2160, the left edge
                    // of the third screen.
                    float left = screen_width * xoff;

                    if( start )
                        start = false;

                    // A launcher page count that differs from the picture count is stored as the
                    // new desktop count, and nothing is drawn for this offset.
                    if (count != pictures.count()) {

                        preferencesManager.setScreens(count);

                    } else {
                        // While hidden, only the position is recorded, so the next draw starts
                        // from it.
                        if( visible )
                            renderer.draw( left );
                        else
                            renderer.setOffset( left );
                    }

                } else if( start && step == 0 ) {

                    // No usable step on the first call: draw page 0 once.
                    start = false;

                    renderer.draw(0);
				}

			} else {

                if( isVisible() )
                    drawPreviewCanvas();
            }
		}

		/**
		 * Paints a black canvas with the title centred and the version right-aligned beneath it;
		 * used only by preview engines.
		 */
		void drawPreviewCanvas() {
			final SurfaceHolder surfaceHolder = getSurfaceHolder();
            if( null == surfaceHolder )
                return;

			// Locks the engine so this drawing does not interleave with clearScreenCanvas, touch
			// handling or the sensor callbacks, which also synchronise on the engine.
			synchronized (this) {
				Canvas canvas = null;

				try {
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
						float textSize = paint.getTextSize();

						int w = canvas.getWidth();
						int h = canvas.getHeight();

						// The title is drawn at 2.4 times the base size; the base size is restored
						// afterwards because the paint is shared.
						paint.setTextSize(2.4f * textSize);
						final String str = "FiveWallpapers";
						float sw = paint.measureText( str );
						float startX = (w - sw) / 2.0f;
						// The title baseline sits one title height above the vertical centre.
						float startY = h / 2 - paint.getTextSize();
						canvas.drawText( str,
										 startX,
										 startY,
										 paint);

						paint.setTextSize(textSize);
						final String version = getResources().getString( R.string.app_version );
						float v = paint.measureText( version );
						float add = textSize;
						canvas.drawText("", startX + 3, startY + add + 1, paint);
						// Right edge of the version lines up with the title's right edge, 3 px
						// inside, one base text size lower.
						canvas.drawText( version,
										 startX + sw - v - 3,
										 startY + add + 1,
										 paint);
					}

				} catch (Exception exception) {
					exception.printStackTrace();

				} finally {
					// Unlocks only a canvas that was actually locked; posting it puts the frame on
					// screen.
					if (canvas != null)
						surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		/**
		 * Used in non-GL mode when the wallpaper is hidden: fills the surface with black.
		 */
		void clearScreenCanvas() {
			final SurfaceHolder surfaceHolder = getSurfaceHolder();
            if( null == surfaceHolder )
                return;

			synchronized (this) {
				Canvas canvas = null;

				try {
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null)
						canvas.drawColor(Color.BLACK);

				} catch (Exception exception) {
					exception.printStackTrace();

				} finally {
					if (canvas != null)
						surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		@Override
		public synchronized void onTouchEvent(MotionEvent e) {
			if (isPreview())
				return;

			// Uptime millis, the same clock animate() uses, so touch and frame times can be
			// subtracted from each other.
			long tm = SystemClock.uptimeMillis();

			int action = e.getAction();

			if ( preferencesManager._compatibility ) {

				// Any compatibility touch ends the start state, so launcher offsets are ignored
				// from then on.
				start = false;

				if ( action == MotionEvent.ACTION_DOWN ) {

					tap_down.set(e.getX(), e.getY());
					tap_last.set(tap_down);

					// The assignment inside the condition stores whether this gesture may scroll;
					// MOVE and UP check the stored value.
					if (( touch_allowed = isTouchAllowed(tap_down) )) {

						animate = false;
						down_time = tap_time = tm;
						velocityX = velocityY = 0;

						handler.removeCallbacksAndMessages(null);
						// The drag state is reset only when resting on a page. Grabbing a moving
						// transition keeps tap_xoff nonzero, so the next move scrolls at once.
						tap_xoff = renderer.isOneScreen() ? 0 : tap_xoff;
					}

				} else if ( action == MotionEvent.ACTION_MOVE ) {

					// An equal timestamp would divide by zero, so such samples are skipped.
					if ( touch_allowed && tm != tap_time ) {

						tap_next.set(e.getX(), e.getY());
						// Velocity is positive when the finger moves left. The first sample is
						// taken raw, for example 30 px in 10 ms gives 3 px/ms; later samples are
						// smoothed 20/80 with the previous value.
						if (tap_last.x == tap_down.x) {
							velocityX = (tap_last.x - tap_next.x) / (tm - tap_time);
							velocityY = (tap_last.y - tap_next.y) / (tm - tap_time);
						} else {
							velocityX = 0.2f * velocityX + 0.8f * (tap_last.x - tap_next.x) / (tm - tap_time);
							velocityY = 0.2f * velocityY + 0.8f * (tap_last.y - tap_next.y) / (tm - tap_time);
						}

						// When the finger slows below 20 times the minimum (0.2 dp/ms), down_time
						// restarts once, so the fling check on release measures from that slow
						// moment.
						if (Math.abs(velocityX) < COMPATIBILITY_MIN_VELOCITY * 20 && !too_slow) {
							down_time = tm;
							too_slow = true;
						} else if (Math.abs(velocityX) >= COMPATIBILITY_MIN_VELOCITY * 20) too_slow = false;

						// A drag starts once the horizontal travel exceeds 1/30 of the width (36
						// px on 1080) and more than 0.7 times the vertical travel. The recognising
						// move only records tap_xoff; later moves scroll by each horizontal delta.
						if ( tap_xoff != 0 || (Math.abs(tap_down.x - tap_next.x) > screen_width / 30 && Math.abs(tap_down.x - tap_next.x) > Math.abs(tap_down.y - tap_next.y) * 0.7f )) {

							if ( tap_xoff == 0 ) {
								tap_xoff = tap_down.x - tap_next.x;
							} else {
								float new_offset = renderer.getOffset() + (tap_last.x - tap_next.x);

								// Without infinite scrolling the offset is clamped to the first
								// and last pages, and velocity is dropped at an edge. With 5
								// pictures at width 1080 the range is 0..4320.
								if ( !preferencesManager._infinite ) {
									if (new_offset < 0) {
										new_offset = 0;
										velocityX = 0;
									} else if (new_offset > screen_width * (pictures.count() - 1)) {
										new_offset = screen_width * (pictures.count() - 1);
										velocityX = 0;
									}
								}
								renderer.draw(new_offset);
							}
						}
					}

					tap_last.set(tap_next);
					tap_time = tm;

				} else if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
					tap_next.set(e.getX(), e.getY());

					// A release within 34 ms of down_time counts as no fling.
					if (tm - down_time < 34) {
						velocityX = velocityY = 0;
					} else {
						long dt = tm - tap_time;
						// Stale samples weaken the fling by 100/(100+dt²): 10 ms halves it, and
						// 100 ms or more drops it.
						if (dt < 100) {
							if (dt > 0) {
								velocityX *= 100 / (100.0f + dt * dt);
								velocityY *= 100 / (100.0f + dt * dt);
							}
						} else {
							velocityX = velocityY = 0;
						}
					}

					// Default speeds scale with the width: 1080 px gives 2.7 and 4.32 px/ms.
					default_velocity2 = (default_velocity1 = screen_width / 400.0f) * 1.6f;
					tap_time = tm;

					if ( touch_allowed ) {
						// A fling needs more than the minimum speed and a direction that matches
						// the net finger travel since down.
						boolean do_animate = Math.abs(velocityX) > COMPATIBILITY_MIN_VELOCITY && (velocityX > 0) == (tap_down.x > tap_next.x);

						// When resting on a page, animation starts only for a fling that is mostly
						// horizontal (more than 0.7 of the vertical speed); otherwise the speed is
						// zero.
						if( renderer.isOneScreen() && ( !do_animate || !( Math.abs( velocityX ) > Math.abs( velocityY ) * 0.7f ) ) ) {
							animate_velocity = 0;
						} else {
							animate_velocity = Math.abs( velocityX ) > COMPATIBILITY_MAX_VELOCITY ? Math.signum( velocityX ) * COMPATIBILITY_MAX_VELOCITY : velocityX;
						}

						if (!renderer.isOneScreen() || animate_velocity != 0) {
							// Releases shorter than 40 percent of the width in portrait, or 2/7 in
							// landscape, fall back to the page they started from.
							border = screen_width * (isLandscape() ? 0.2857143f : 0.4f);
							animate = true;
							handler.post(runAnimateFirst);
						}
					}
				}
			}

			// A second ACTION_UP within 300 ms while resting on a page re-prepares that page with
			// true and redraws it; this works in both scrolling modes.
			if ( preferencesManager._doubletap && renderer.isOneScreen() ) {
				if ( action == MotionEvent.ACTION_UP ) {
					if ( tm - tapTime < 300 ) {
						pictures.prepare( (int) renderer.getScreen(), true );
						renderer.draw();
					}
					tapTime = tm;
				}
			}
		}

		/**
		 * One animation frame: advances the offset by speed times elapsed time, clamps it between
		 * the current left and right pages, and reposts itself until it lands on a page or animate
		 * is cleared by a new touch.
		 */
		void animate(boolean first) {

			if ( animate && preferencesManager._compatibility ) {

				// Resting on a page ends the animation on every frame after the first, so a frame
				// that reaches a whole page is the last one.
				if (renderer.isOneScreen() && (!first || animate_velocity == 0)) return;

				long frame = 15;
				// now carries a 15 ms lead and elapsed time is capped at 45 ms. Both now and
				// tap_time carry the lead, so later frames measure real elapsed time.
				long now = SystemClock.uptimeMillis() + frame;
				long time = Math.min(now - tap_time, frame * 3);
				int left = renderer.getLeft();
				int right = renderer.getRight();
				int last = renderer.getLast();

				float delta_prev = (renderer.getScreen() - left) * screen_width;
				float delta_next = screen_width - delta_prev;

				if ( first ) {
					if ( Math.abs(animate_velocity) < COMPATIBILITY_MIN_VELOCITY ) {
						// A slow release picks its direction. Starting from the left page, it
						// moves on (+1) only if the drag plus tap_xoff passed the border. For
						// example, width 1080, border 432 and 500 px past page 2 move on to page
						// 3. From the right page the rule is mirrored; otherwise it goes to the
						// nearer page.
						animate_velocity = ((last == left ? !(delta_prev + tap_xoff > border) : (last == right ? (delta_next - tap_xoff > border) : !(delta_prev > delta_next))) ? -1 : 1) * default_velocity1;
					} else if( Math.abs(animate_velocity) < default_velocity2 ) {
						animate_velocity = Math.signum( animate_velocity ) * default_velocity2;
					}

					// The first frame limits the target to one neighbour in the chosen direction;
					// later frames use the renderer's floor and ceil pages.
					if ( animate_velocity < 0 ) left = right - 1;
					else if ( animate_velocity > 0 ) right = left + 1;
				}

				// A minimum speed keeps the animation moving until it reaches the page boundary.
				if ( Math.abs(animate_velocity) < COMPATIBILITY_MIN_VELOCITY )
					animate_velocity = Math.signum( animate_velocity ) * COMPATIBILITY_MIN_VELOCITY;

				float offset = renderer.getOffset() + animate_velocity * time;
				if (offset < screen_width * left) offset = screen_width * left;
				else if (offset > screen_width * right) offset = screen_width * right;

				tap_time = now;
				if (animate) {
					renderer.draw(offset);
					handler.post(runAnimateNext);
				}
			}
		}

		/**
		 * Shakes act only when resting on a whole page; the re-prepare and redraw run on the
		 * handler thread.
		 */
		synchronized void onShake() {
			if( isPreview() )
				return;
			final float screen = renderer.getScreen();
			if( screen != (int) screen )
			    return;
			handler.post( () -> {
				pictures.prepare((int) screen, true);
				renderer.draw();
			} );
		}

		/**
		 * Accumulates tilt clamped to the parallax margin and moves the rendered shift toward its
		 * whole-pixel value in small steps. A gap of at least 1.5 dp is covered in thirds and one
		 * of at least 1 dp in halves; each step queues a shift and a draw. With 3 px per dp, a 9
		 * px gap gives three shifts of 3 px.
		 */
		synchronized void onRotate(float new_dx, float new_dy) {
			if (isPreview() || !renderer.isOneScreen())
				return;

			tilt_dx += new_dx;
			tilt_dy += new_dy;

			if( tilt_dx > PARALLAX_MAX_XSHIFT )
				tilt_dx = PARALLAX_MAX_XSHIFT;
			else if( tilt_dx < -PARALLAX_MAX_XSHIFT )
				tilt_dx = -PARALLAX_MAX_XSHIFT;

			if( tilt_dy > PARALLAX_MAX_YSHIFT )
				tilt_dy = PARALLAX_MAX_YSHIFT;
			else if( tilt_dy < -PARALLAX_MAX_YSHIFT )
				tilt_dy = -PARALLAX_MAX_YSHIFT;

			while ( shift_dx != (int) tilt_dx || shift_dy != (int) tilt_dy ) {
				float dx = (int) tilt_dx - shift_dx;
				float dy = (int) tilt_dy - shift_dy;
				if ( Math.max( Math.abs( dx ), Math.abs( dy ) ) >= pxInDp * 1.5f - 0.1f ) {
					dx /= 3;
					dy /= 3;
					shift_dx += dx; shift_dy += dy;
					renderer.shift( shift_dx, shift_dy );
					renderer.draw();
					shift_dx += dx; shift_dy += dy;
					renderer.shift( shift_dx, shift_dy );
					renderer.draw();
				} else if ( Math.max( Math.abs( dx ), Math.abs( dy ) ) >= pxInDp ) {
					dx /= 2;
					dy /= 2;
					shift_dx += dx; shift_dy += dy;
					renderer.shift( shift_dx, shift_dy );
					renderer.draw();
				}
				shift_dx += dx; shift_dy += dy;
				renderer.shift( shift_dx, shift_dy );
				renderer.draw();
			}
		}

		@Override
		public void onQualityChanged(int quality) {
			// Applies the new pixel format to this engine's surface.
			setPixelFormat( getSurfaceHolder(), quality );
		}

		@Override
        public void onPictureLoaded(final int which) {
            if( isPreview() )
                return;
            handler.post(() -> {
                if (which == pictures.getScreenNumber(renderer.getLeft()) ||
                        which == pictures.getScreenNumber(renderer.getRight()))
                    renderer.draw();
            });
        }
    }

	/**
	 * Single worker thread. Engine threads add actions under the renderer's lock, and run() takes
	 * them one at a time and executes each outside the lock. pleft and pright are the floor and
	 * ceil of the page position; plast is the page it last rested on.
	 */
	private final class Renderer extends Thread {
		private WallpaperEngine							engine;
		private final LinkedList<ActionBase>			actions			= new LinkedList<>();
		private float									xoffset			= 0;
		private float									xscreen			= 0;
		private int										pleft			= 0;
		private int										pright			= 0;
		private int										plast			= 0;
		private boolean 								started 		= false;


		boolean isOneScreen() {
			return pleft == pright;
		}

		float getScreen() {
			return xscreen;
		}

		float getOffset() {
			return xoffset;
		}

		int getLeft() {
			return pleft;
		}

		int getRight() {
			return pright;
		}

		int getLast() {
			return plast;
		}

		/**
		 * Example at width 1080: 2700 gives position 2.5 with pages 2 and 3 and leaves plast
		 * alone, while 2160 gives pages 2 and 2 and sets plast to 2.
		 */
		void setOffset( float offset ) {
			xoffset = offset;
			xscreen = xoffset / screen_width;
			pleft = (int) Math.floor( xscreen );
			pright  = (int) Math.ceil( xscreen );

			if( pleft == pright )
				plast = pleft;
		}

		synchronized void shift( float xshift, float yshift ) {
			if( started )
				actions.add (new ActionParallax(xshift, yshift));
		}

		/**
		 * Consecutive draw requests merge into the last queued ActionDraw, so the queue does not
		 * grow faster than frames are drawn. Before init, requests are dropped.
		 */
		synchronized void draw() {
			if( started ) {
				if( actions.isEmpty() || !( actions.getLast() instanceof ActionDraw ) )
					actions.add( new ActionDraw( xoffset, pleft, pright ) );
				else
					((ActionDraw)actions.getLast()).set( xoffset, pleft, pright );
				notifyAll();
			}
		}

		void draw( final float offset ) {

			// The offset is stored even before init, so the draw that init queues later starts
			// from it.
			setOffset( offset );

			if( started ) {
				synchronized ( Renderer.this ) {
					if (actions.isEmpty() || !(actions.getLast() instanceof ActionDraw))
						actions.add(new ActionDraw(offset, pleft, pright));
					else
						((ActionDraw) actions.getLast()).set( offset, pleft, pright );
					notifyAll();
				}
			}
		}

		/**
		 * Binds the engine that actions will run against and enables drawing; start_internally
		 * also queues a draw at the current offset.
		 */
		synchronized void init(WallpaperEngine engine, SurfaceHolder surfaceHolder, boolean start_internally, boolean start_from_zero) {
			this.engine = engine;

			actions.add( new ActionInit( surfaceHolder, start_from_zero ) );
			if( start_internally )
				actions.add (new ActionDraw( xoffset, pleft, pright ) );

			started = true;
			notifyAll();
		}

		synchronized void finish(Graphics.EGLHelper eglhelper, boolean final_done) {

		    if( final_done || preferencesManager._use_gl )
		    {
                // Drawing stops only when the helper being finished belongs to the bound engine,
                // so finishing an old engine does not stop a newer one.
                if ( engine != null && engine.eglhelper == eglhelper )
                    started = false;
                actions.add( new ActionFinish( eglhelper, final_done ) );
                notifyAll();

            } else try {
                    if (engine != null && engine.eglhelper == eglhelper)
                        engine.clearScreenCanvas();

                } catch (Exception ignored) {}
		}

		@Override
		public void run() {
			WallpaperEngine e;
			while ( !interrupted() ) {
				ActionBase action;

				synchronized (this) {
					// Blocks until there is work and an engine to run it against.
					while ( actions.size() == 0 || this.engine == null ) {
						try {
							wait();
						} catch (InterruptedException exception) {
							return;
						}
					}
					// The action and engine are taken under the lock; doit() runs after it is
					// released, so callers are not blocked while a frame draws.
					action = actions.poll();
					e = this.engine;
				}

				if (action != null)
					action.doit(e);
			}
		}

		abstract class ActionBase {
			abstract void doit( WallpaperEngine engine );
		}

		/**
		 * Moves the parallax view: in GL mode as clip-space offsets (2 * px / size, so 40 px on
		 * 1080 gives 0.074), otherwise by moving rect_src from the centred margin.
		 */
		class ActionParallax extends ActionBase {
			private float xshift = 0;
			private float yshift = 0;

			ActionParallax( float xshift, float yshift ) {
				this.xshift = xshift;
				this.yshift = yshift;
			}

			@Override
			void doit( WallpaperEngine engine ) {
                if( preferencesManager._use_gl ) {
                    engine.eglhelper.setScreenOffsets( 2.0f * xshift / screen_width, 2.0f * yshift / screen_height );

                } else {
                    xshift += PARALLAX_MAX_XSHIFT;
                    yshift += PARALLAX_MAX_YSHIFT;
                    rect_src.set((int) xshift, (int) yshift, screen_width + (int) xshift, screen_height + (int) yshift);
                }
			}

		}

		class ActionInit extends ActionBase {
			private final SurfaceHolder surfaceHolder;
			private final boolean start;

			ActionInit(final SurfaceHolder surfaceHolder, final boolean start) {
				this.surfaceHolder 	= surfaceHolder;
				this.start 			= start;
			}

			@Override
			void doit( WallpaperEngine engine ) {
                // A non-null holder gets a full GL setup; a null one only makes the existing
                // context current. Scene setup runs only in GL mode, and only when that step
                // succeeds.
                if( preferencesManager._use_gl &&
                     (surfaceHolder != null ? engine.eglhelper.initializeGL( surfaceHolder ) : engine.eglhelper.makeCurrent()) )
                {
                    // The parallax margin is passed as a clip-space fraction, 2 * margin / width,
                    // or 0 when parallax is off.
                    engine.eglhelper.initializeScene(screen_width, screen_height, preferencesManager._effect_id, preferencesManager._parallax ? (2.0f * PARALLAX_MAX_XSHIFT) / screen_width : 0, start);
                }
			}
		}

		/**
		 * A snapshot of the position to draw; set() lets a queued draw be updated in place.
		 */
		class ActionDraw extends ActionBase {
			private float xoffset;
			private int pleft;
			private int pright;

			ActionDraw( float xoffset, int pleft, int pright ) {
				this.xoffset    = xoffset;
				this.pleft      = pleft;
				this.pright     = pright;
			}

			void set( float xoffset, int pleft, int pright ) {
				this.xoffset 	= xoffset;
				this.pleft 		= pleft;
				this.pright 	= pright;
			}

			@Override
			void doit( WallpaperEngine engine ) {
                if( preferencesManager._use_gl && engine.eglhelper.makeCurrent()) {
					// A resting draw shows one bitmap and then prepares the direct neighbours. A
					// transition passes the page fraction, both bitmaps and the renderer's current
					// plast; bitmaps are fetched and drawn while the pictures object is locked.
					if (pleft == pright) {
						synchronized( pictures ) {
							engine.eglhelper.drawScreen(pictures.getBitmap(pleft, true));
						}
						pictures.prepare(pleft + 1, false);
						pictures.prepare(pleft - 1, false);
					} else {
						synchronized (pictures) {
							engine.eglhelper.drawTransition(xoffset/ screen_width,pleft, pictures.getBitmap(pleft, false), pright, pictures.getBitmap(pright, false), plast);
						}
					}

                    if( preferencesManager._blackoutStatusBar )
                        engine.eglhelper.drawBitmap( blackOutBitmap, 0.3f, 0.2f );

                    engine.eglhelper.swapBuffers();
                }
			}
		}

		/**
		 * In GL mode this releases the given helper. A non-final finish of the bound engine's
		 * current context first clears and swaps when the last rested page is random.
		 */
		class ActionFinish extends ActionBase {
			private final Graphics.EGLHelper 	eh;
			private final boolean		destroy;

			ActionFinish( Graphics.EGLHelper eh, boolean destroy ) {
				this.eh = eh;
				this.destroy = destroy;
			}

			@Override
			void doit( WallpaperEngine engine ) {
                if( preferencesManager._use_gl ) {
                    if (!destroy && eh == engine.eglhelper && pictures.isRandom(plast) && engine.eglhelper.isCurrent() ) {
                        engine.eglhelper.clearScreen();
                        engine.eglhelper.swapBuffers();
                    }
                    eh.finish();
                }
			}
		}
	}

    /**
     * Registers sensors when a non-preview wallpaper becomes visible and unregisters them when it
     * hides. It turns accelerometer shakes and gyroscope tilt into callbacks on every registered
     * engine.
     */
    private final class ShakingManager implements SensorEventListener {

        private SensorManager 				sensorManager 			= null;
        private int							screen_rotation			= 0;

        private final int 					_SIZE					= 2;
        /**
         * Ring buffer of _SIZE gyroscope samples with a stride of 3; only the x and y slots are
         * written and read.
         */
        private final float[] 				_values					= new float[ 6 ];
        private int 						_index					= 0;
        private long						_time					= 0;
        private float shake;
        private float magnitude;
        private float lastMagnitude;

        synchronized void setScreenRotation( int new_screen_rotation ) {
            screen_rotation = new_screen_rotation;
        }

        synchronized void start() {

            // The accelerometer is used only when shaking is enabled and some picture is random;
            // the gyroscope only when parallax is on.
            boolean withShake    = preferencesManager._shaking && pictures.hasRandoms();
            @SuppressWarnings("UnnecessaryLocalVariable")
            boolean withParallax = preferencesManager._parallax;

            // The null check keeps a repeated start from registering twice; stop() clears the
            // manager so the next start registers again.
            if( null == sensorManager && (withShake || withParallax) ) {

                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

                if( null != sensorManager ) {
                    if( withParallax ) {
                        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                        if (gyroscope != null) {
                            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
                        }
                    }
                    if( withShake ) {
                        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        if (accelerometer != null) {
                            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                        }
                    }
                }
            }
            _time = 0;

            shake = 0;
            // Magnitudes start at gravity so that a device at rest reads a change near zero.
            magnitude = SensorManager.GRAVITY_EARTH;
            lastMagnitude = SensorManager.GRAVITY_EARTH;

            for (int i = 0; i < _values.length; ++i)
                _values[ i ] = 0;
        }

        synchronized void stop() {
            if( null != sensorManager ) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
        }

        void onDestroy() {
            stop();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            final int type = event.sensor.getType();

            if ( type == Sensor.TYPE_ACCELEROMETER ) {
                float x = event.values[ 0 ];
                float y = event.values[ 1 ];
                float z = event.values[ 2 ];

                // Consecutive changes in acceleration magnitude greater than 1 are summed, and any
                // calm sample resets the sum. Changes of 12, 15 and 16 reach 43 > 40 and trigger a
                // shake.
                lastMagnitude = magnitude;
                magnitude = (float) Math.sqrt( x * x + y * y + z * z );
                float delta = Math.abs( magnitude - lastMagnitude );

                if( delta > 1 ) {
                    shake += delta;
                } else {
                    shake = 0;
                    magnitude = SensorManager.GRAVITY_EARTH;
                    lastMagnitude = SensorManager.GRAVITY_EARTH;
                }

                if( shake > 40 ) {
                    shake = 0;
                    magnitude = SensorManager.GRAVITY_EARTH;
                    lastMagnitude = SensorManager.GRAVITY_EARTH;

                    onShake();
                }
            } else if ( type == Sensor.TYPE_GYROSCOPE ) {
                // The first gyroscope event only stamps the time; during a page transition the
                // stamp is cleared, so time spent mid-transition is not counted.
                if ( _time == 0 ) {
                    _time = System.currentTimeMillis();

                } else if ( !renderer.isOneScreen() ) {
                    _time = 0;

                } else {

                    long time = System.currentTimeMillis();

                    _values[ _index * 3 ] = event.values[ 0 ];
                    _values[ _index * 3 + 1 ] = event.values[ 1 ];

                    ++_index;
                    if ( _index >= _SIZE )
                        _index = 0;

                    float dt = time - _time;
                    // The minimum interval shrinks with sensitivity: 33.33 ms at 0 and 16.67 ms at
                    // 1.
                    if( dt > 33.33f - preferencesManager._parallax_sens * 16.66f ) {
                        _time = time;

                        float delta_x = 0;
                        float delta_y = 0;
                        for (int i = 0; i < _SIZE; ++i) {
                            delta_x += _values[i * 3 + 0];
                            delta_y += _values[i * 3 + 1];
                        }

                        // Scales the summed angular rates to pixels in proportion to the elapsed
                        // time. With sensitivity 0, 3 px per dp and dt 34 this gives 0.7 * 3 * 34
                        // / 170 = 0.42, and each step is capped at 3 px.
                        float default_coeff = (preferencesManager._parallax_sens * 2 + 0.7f) * pxInDp * dt / 170;
                        float max_delta = (preferencesManager._parallax_sens * 0.5f + 1) * pxInDp;
                        delta_x *= default_coeff;
                        delta_y *= default_coeff;

                        int screen_rotation = this.screen_rotation;
                        float new_dx, new_dy;
                        // Maps device axes to screen axes for display rotations 1, 2 and 3;
                        // rotation 0 and any other value use the default swap.
                        switch ( screen_rotation ) {
                            case 1: new_dx  = delta_x; new_dy  = -delta_y; break;
                            case 2: new_dx  = -delta_y; new_dy  = -delta_x; break;
                            case 3: new_dx  = -delta_x; new_dy  = delta_y; break;
                            default: new_dx  = delta_y; new_dy  = delta_x; break;
                        }

                        // Rates below 0.01 px are treated as zero.
                        new_dx = Math.abs(new_dx) < 0.01f ? 0 : new_dx;
                        new_dy = Math.abs(new_dy) < 0.01f ? 0 : new_dy;

                        // Tilt is forwarded only when both axes moved; each magnitude is reduced
                        // by the dead zone and capped at max_delta.
                        if ( (new_dx != 0) && (new_dy != 0) ) {
                            new_dx = Math.min(max_delta, Math.abs(new_dx) - 0.01f) * Math.signum(new_dx);
                            new_dy = Math.min(max_delta, Math.abs(new_dy) - 0.01f) * Math.signum(new_dy);
                            onRotate(new_dx, new_dy);
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Guarded by its own lock; callbacks run while it is held and then take each engine's own
         * lock.
         */
        private final List<WallpaperEngine> listeners = new ArrayList<>();

        void registerEngine( WallpaperEngine listener ) {
            synchronized ( listeners ) {
                listeners.add( listener );
            }
        }

        void unregisterEngine( WallpaperEngine listener ) {
            synchronized ( listeners ) {
                listeners.remove( listener );
            }
        }

        void onShake() {
            synchronized ( listeners ) {
                for( int i = 0; i < listeners.size(); ++i )
                    listeners.get( i ).onShake();
            }
        }

        void onRotate(float dx, float dy ) {
            synchronized ( listeners ) {
                for( int i = 0; i < listeners.size(); ++i )
                    listeners.get( i ).onRotate(dx, dy);
            }
        }
    }

    /**
     * The constructor loads every value by passing a null key and then listens for changes. The
     * _old fields keep the previous parallax and GL values so that onVisibilityChanged can detect
     * a change.
     */
    private final class PreferencesManager implements SharedPreferences.OnSharedPreferenceChangeListener {
		int                                 _effect_id         =  0;
		boolean _blackoutStatusBar = false;
		boolean _shaking = false, _doubletap = true, _compatibility = false,
				_infinite = false, _parallax = false, _parallax_old = _parallax, _use_gl = false, _use_gl_old = _use_gl;
		float               _parallax_sens     =  0f;
		float               _scrollzone        =  0f;

        private final SharedPreferences preferences = Utils.getSharedPreferences( getContext() );

		public PreferencesManager() {
			onSharedPreferenceChanged(preferences, null);
			preferences.registerOnSharedPreferenceChangeListener(this);
		}

		void onDestroy() {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}

        /**
         * The new desktop count is written asynchronously with apply().
         */
        void setScreens(int count) {
            SharedPreferences.Editor editor = preferences.edit();
            Utils.setPrefDesktopCount(editor, count);
            editor.apply();
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// A full reload also sets the _old fields equal, so no change is left pending.
			if( null == key ) {
				_effect_id      = Utils.getPrefEffect(preferences);
                _shaking        = Utils.getPrefShaking(preferences);
                _doubletap      = Utils.getPrefDoubleTap(preferences);
				_compatibility  = Utils.getPrefCompatibility(preferences);
				_infinite       = Utils.getPrefInfinite(preferences);
                _scrollzone     = Utils.getPrefScrollzone(preferences);
                _parallax_old   = _parallax = Utils.getPrefParallax(preferences);
                _parallax_sens  = Utils.getPrefParallaxSens(preferences);
				_use_gl_old = _use_gl = Utils.getPrefUSEGL(preferences);
				_blackoutStatusBar = Utils.getPrefBlackoutStatusBar(preferences);
			} else {
                // Keys match without regard to case, and any key not listed reloads the status-bar
                // option. A GL change leaves _use_gl_old as it was, so the next visibility sees
                // the difference.
                if( key.equalsIgnoreCase( Utils._prefs_effect ) )
                    _effect_id      = Utils.getPrefEffect( preferences );
                else if( key.equalsIgnoreCase( Utils._prefs_shaking ) )
                    _shaking        = Utils.getPrefShaking( preferences );
                else if( key.equalsIgnoreCase( Utils._prefs_doubletap ) )
                    _doubletap      = Utils.getPrefDoubleTap( preferences );
                else if( key.equalsIgnoreCase( Utils._prefs_compatibility ) )
                    _compatibility  = Utils.getPrefCompatibility( preferences );
                else if( key.equalsIgnoreCase( Utils._prefs_infinite ) )
                    _infinite       = Utils.getPrefInfinite( preferences );
                else if( key.equalsIgnoreCase( Utils._prefs_scrollzone ) )
                    _scrollzone     = Utils.getPrefScrollzone( preferences );
                else if( key.equalsIgnoreCase( Utils._prefs_parallax ) ) {
                    // The previous value is kept so that the next visibility change resizes the
                    // pictures.
                    _parallax_old   = _parallax;
                    _parallax       = Utils.getPrefParallax( preferences );
                }
                else if( key.equalsIgnoreCase( Utils._prefs_parallax_sens ) )
                    _parallax_sens  = Utils.getPrefParallaxSens( preferences );
				else if ( key.equalsIgnoreCase( Utils._prefs_gl ) )
                    _use_gl         = Utils.getPrefUSEGL( preferences );
                else
					_blackoutStatusBar = Utils.getPrefBlackoutStatusBar( preferences );
			}
		}
	}
}
