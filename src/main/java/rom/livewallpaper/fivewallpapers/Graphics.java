/*
 * Draws the pictures with OpenGL ES 2.0 through EGLHelper. initializeGL binds an EGL context to
 * the window's surface, and initializeScene builds the single shader program and sets the viewport
 * and blending. Each frame is cleared and drawn as quads placed by the uRect uniform and faded by
 * uAlpha, then shown by swapBuffers. A bitmap becomes a texture on its first draw and keeps it
 * while each frame draws it again; swapBuffers frees the rest. finish deletes the GL objects, the
 * surface and the context, so a later initializeGL and initializeScene build them again.
 */
package rom.livewallpaper.fivewallpapers;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * OpenGL ES 2.0 drawing of the wallpaper: one textured quad per picture.
 */
final class Graphics {

	/**
	 * Only a holder for EGLHelper.
	 */
	private Graphics() {}

	static final class EGLHelper {

		/**
		 * aPosition runs from -1 to 1. The texture coordinate maps x to 0..1 and flips y so the
		 * bitmap's top row lands at the top. uRect.zw gives the half extents and uRect.xy the
		 * centre, in GL units.
		 */
		private static final String VERTEX_SHADER =
				"attribute vec2 aPosition;\n" +
				"uniform vec4 uRect;\n" +
				"varying vec2 vTexture;\n" +
				"void main() {\n" +
				"  vTexture = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);\n" +
				"  gl_Position = vec4(aPosition * uRect.zw + uRect.xy, 0.0, 1.0);\n" +
				"}\n";

		/**
		 * Scaling all four channels by uAlpha fades a premultiplied texel correctly under the ONE,
		 * ONE_MINUS_SRC_ALPHA blend.
		 */
		private static final String FRAGMENT_SHADER =
				"precision mediump float;\n" +
				"uniform sampler2D uTexture;\n" +
				"uniform float uAlpha;\n" +
				"varying vec2 vTexture;\n" +
				"void main() {\n" +
				"  gl_FragColor = texture2D(uTexture, vTexture) * uAlpha;\n" +
				"}\n";

		/**
		 * Four corners in triangle-strip order, 2 floats of 4 bytes each; glVertexAttribPointer
		 * needs a direct buffer in native order.
		 */
		private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

		/**
		 * Each EGL object is created once and kept across calls to initializeGL; only the surface
		 * is replaced each time.
		 */
		private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
		private EGLConfig config = null;
		private EGLContext context = EGL14.EGL_NO_CONTEXT;
		private EGLSurface surface = EGL14.EGL_NO_SURFACE;

		/**
		 * 0 means there is no program yet: initializeScene builds one then, and finish sets this
		 * back to 0.
		 */
		private int program = 0;
		private int aPosition, uRect, uAlpha;
		/**
		 * Chooses the branch of drawTransition: 0 to 4 are separate cases, and any other value
		 * slides both pictures.
		 */
		private int effect = 0;
		// Half extent of a picture in GL units: the screen's 1 plus the parallax margin.
		private float extent = 1;
		/**
		 * Added to every picture's centre in GL units, where the whole screen spans 2.
		 */
		private float offsetX = 0, offsetY = 0;

		// Textures of the last frame's bitmaps, and of this frame's.
		private Map<Bitmap, Integer> textures = new IdentityHashMap<>();
		/**
		 * Identity maps, so two distinct bitmaps that compare equal still get textures of their
		 * own.
		 */
		private Map<Bitmap, Integer> drawn = new IdentityHashMap<>();

		boolean initializeGL(SurfaceHolder holder) {
			if (display == EGL14.EGL_NO_DISPLAY) {
				display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				// version receives the major and minor numbers; on failure the display is reset so
				// the next call tries again.
				if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
					display = EGL14.EGL_NO_DISPLAY;
					return false;
				}
			}
			if (config == null) {
				int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
						EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				// Only the first matching config is asked for.
				if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
					return false;
				config = configs[0];
			}
			if (context == EGL14.EGL_NO_CONTEXT) {
				EGLContext created = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
						new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
				if (created == null || created == EGL14.EGL_NO_CONTEXT)
					return false;
				context = created;
			}
			// A native window can back only one EGL window surface at a time, so the old surface
			// goes first.
			releaseSurface();
			EGLSurface created = EGL14.eglCreateWindowSurface(display, config, holder, new int[] { EGL14.EGL_NONE }, 0);
			if (created == null || created == EGL14.EGL_NO_SURFACE)
				return false;
			surface = created;
			// The GL calls in initializeScene need the context current on this thread.
			return makeCurrent();
		}

		boolean makeCurrent() {
			return context != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE
					&& EGL14.eglMakeCurrent(display, surface, surface, context);
		}

		boolean isCurrent() {
			// Compares with this thread's current context, so it is false on a thread where
			// makeCurrent was not called.
			return context != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE
					&& context.equals(EGL14.eglGetCurrentContext());
		}

		/**
		 * margin is the share of the GL span of 2 by which pictures reach past each screen edge.
		 */
		void initializeScene(int width, int height, int effect, float margin, boolean start) {
			GLES20.glViewport(0, 0, width, height);
			if (program == 0) {
				program = GLES20.glCreateProgram();
				GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
				GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
				GLES20.glLinkProgram(program);
				aPosition = GLES20.glGetAttribLocation(program, "aPosition");
				uRect = GLES20.glGetUniformLocation(program, "uRect");
				uAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
			}
			GLES20.glUseProgram(program);
			GLES20.glEnableVertexAttribArray(aPosition);
			// QUAD.position(0) rewinds the buffer, which put left at 8, so GL reads the corners
			// from the start.
			GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, QUAD.position(0));
			// Bitmaps are premultiplied.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			this.effect = effect;
			// A margin of 0.1 gives an extent of 1.1, so a full-size picture spans -1.1 to 1.1,
			// running 0.1 past each screen edge.
			this.extent = 1 + margin;
			// Only a start recentres the offsets; any other call keeps the current ones.
			if (start)
				setScreenOffsets(0, 0);
		}

		private static int shader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		/**
		 * A shift of the source window by (dx, dy) moves the picture the other way on screen; GL's
		 * y axis points up.
		 */
		void setScreenOffsets(float dx, float dy) {
			// dx 0.05 gives offsetX -0.05, which moves every picture left.
			offsetX = -dx;
			offsetY = dy;
		}

		void drawScreen(Bitmap bitmap) {
			clearScreen();
			drawPicture(bitmap, 0, 1, 1);
		}

		/**
		 * position is in screens; the picture of last leaves and the other comes.
		 */
		void drawTransition(float position, int left, Bitmap leftBitmap, int right, Bitmap rightBitmap, int last) {
			// A position of 2.3 with left 2 gives a fraction of 0.3.
			float fraction = position - left;
			// The picture of last leaves, so when last is not right, the left picture leaves and
			// the right one comes.
			boolean toRight = last != right;
			Bitmap leaving = toRight ? leftBitmap : rightBitmap;
			Bitmap coming = toRight ? rightBitmap : leftBitmap;
			// progress from the leaving picture to the coming one, and the side the coming one is on
			float progress = toRight ? fraction : 1 - fraction;
			// One screen width in GL units, signed toward the coming picture.
			float side = toRight ? 2 : -2;

			clearScreen();
			switch (effect) {
			case 0:
				// Cuts over at the halfway point.
				drawPicture(progress < 0.5f ? leaving : coming, 0, 1, 1);
				break;
			case 1:
				drawPicture(leaving, 0, 1, 1);
				// Cross-fade: the coming picture is laid over the leaving one with alpha progress.
				drawPicture(coming, 0, 1, progress);
				break;
			case 2:
				// The coming picture grows from nothing underneath, while the leaving one shrinks
				// to half size and fades out on top. At progress 0 the coming scale is 0, and
				// drawQuad skips it.
				drawPicture(coming, 0, progress, 1);
				drawPicture(leaving, 0, 1 - progress / 2, 1 - progress);
				break;
			case 3:
				drawPicture(leaving, 0, 1, 1);
				// The coming picture slides in from its side over the still one: at progress 0 it
				// sits a full screen away, and at 1 it is in place.
				drawPicture(coming, side * (1 - progress), 1, 1);
				break;
			case 4:
				drawPicture(coming, 0, 1, 1);
				// The leaving picture slides off the opposite side and uncovers the coming one.
				drawPicture(leaving, -side * progress, 1, 1);
				break;
			default:
				// Both pictures move like pages: at a fraction of 0.3 the left one is centred at
				// -0.6 and the right one at 1.4.
				drawPicture(leftBitmap, -2 * fraction, 1, 1);
				drawPicture(rightBitmap, 2 * (1 - fraction), 1, 1);
				break;
			}
		}

		/**
		 * The bitmap across the full width at the top, over that share of the screen's height.
		 */
		void drawBitmap(Bitmap bitmap, float height, float alpha) {
			// A height of 0.25 centres the quad at y 0.75 with a half height of 0.25, so it covers
			// y 0.5 to 1, the top quarter. Neither the extent nor the offsets apply.
			drawQuad(bitmap, 0, 1 - height, 1, height, alpha);
		}

		private void drawPicture(Bitmap bitmap, float x, float scale, float alpha) {
			// scale shrinks the quad about its centre.
			drawQuad(bitmap, x + offsetX, offsetY, extent * scale, extent * scale, alpha);
		}

		private void drawQuad(Bitmap bitmap, float x, float y, float width, float height, float alpha) {
			// A recycled bitmap can't be uploaded, and a zero alpha or width draws nothing.
			if (bitmap == null || bitmap.isRecycled() || alpha <= 0 || width <= 0)
				return;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture(bitmap));
			GLES20.glUniform4f(uRect, x, y, width, height);
			GLES20.glUniform1f(uAlpha, alpha);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		/**
		 * The bitmap's texture, uploaded only when it is not the one already held for it.
		 */
		private int texture(Bitmap bitmap) {
			// A bitmap already drawn this frame reuses its entry. One drawn last frame is moved
			// out of textures, so the next swapBuffers won't delete it.
			Integer id = drawn.get(bitmap);
			if (id == null)
				id = textures.remove(bitmap);
			if (id == null) {
				int[] ids = new int[1];
				GLES20.glGenTextures(1, ids, 0);
				id = ids[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				// OpenGL ES 2.0 samples non-power-of-two textures only with clamp-to-edge wrapping
				// and no mipmaps, which these settings keep.
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			}
			drawn.put(bitmap, id);
			return id;
		}

		/**
		 * Frees the textures of bitmaps that the frame just shown did not draw.
		 */
		void swapBuffers() {
			// After the swap, textures holds only the last frame's entries that this frame did not
			// take over. If frame 1 drew A and B and frame 2 drew B and C, only A's texture is
			// deleted. Swapping the maps then keeps this frame's textures and leaves drawn empty
			// for the next frame.
			EGL14.eglSwapBuffers(display, surface);
			deleteTextures(textures);
			Map<Bitmap, Integer> previous = textures;
			textures = drawn;
			drawn = previous;
		}

		private static void deleteTextures(Map<Bitmap, Integer> textures) {
			for (int id : textures.values())
				GLES20.glDeleteTextures(1, new int[] { id }, 0);
			textures.clear();
		}

		void clearScreen() {
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		void finish() {
			// GL objects can be deleted only with the context current; otherwise the maps are just
			// emptied.
			if (makeCurrent()) {
				deleteTextures(textures);
				deleteTextures(drawn);
				if (program != 0)
					GLES20.glDeleteProgram(program);
			}
			textures.clear();
			drawn.clear();
			// A later initializeScene then builds the program again.
			program = 0;
			// The surface is released before the context is destroyed; the display and config are
			// kept for the next initializeGL.
			releaseSurface();
			if (context != EGL14.EGL_NO_CONTEXT)
				EGL14.eglDestroyContext(display, context);
			context = EGL14.EGL_NO_CONTEXT;
		}

		private void releaseSurface() {
			if (surface != EGL14.EGL_NO_SURFACE) {
				// Unbinding first means the surface is no longer current when it is destroyed.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(display, surface);
			}
			surface = EGL14.EGL_NO_SURFACE;
		}
	}
}
