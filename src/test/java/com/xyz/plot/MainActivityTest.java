/*
 * Robolectric tests that drive MainActivity through its menu, formula rows, radio buttons and
 * synthetic touch gestures, then check the public fields of its PlotView. Each test builds a fresh
 * activity in start(), and frame() replays the GL thread's create, resize and draw calls, so
 * gesture, compile and screenshot checks come after a frame() that fixes the surface size. Helpers
 * find views by type inside a row and build multi-pointer MotionEvents. Two GLES20 shadows take
 * effect only in the tests that name them: one records which programs were linked after Position
 * was bound to attribute 0, the other fills the readback buffer with fixed colours.
 */
package com.xyz.plot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    PlotView plot;

    @Before
    public void start() {
        // setup() takes the activity through creation and resume, so plotView and the action bar
        // exist before any test reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plot = activity.plotView;
    }

    /** The first view of the given type in v's subtree, or null. */
    static <T> T find(View v, Class<T> type) {
        // Depth-first, checking v itself before its children, so the first match in layout order
        // wins.
        if (type.isInstance(v))
            return type.cast(v);
        // The instanceof test in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    <T> T child(int rowId, Class<T> type) {
        // Each formula row holds one EditText and one CheckBox, so searching within the row picks
        // out that row's widget.
        return find(activity.findViewById(rowId), type);
    }

    /** What GLSurfaceView's GL thread does for a frame. */
    void frame(int width, int height) {
        // Same order as a GLSurfaceView renderer: created, then sized, then drawn.
        plot.onSurfaceCreated(null, null);
        plot.onSurfaceChanged(null, width, height);
        plot.onDrawFrame(null);
    }

    /** Sends one gesture to the PlotView: each step gives the x, y pairs of its pointers. */
    void touch(float[]... steps) {
        long t = SystemClock.uptimeMillis();
        for (int s = 0; s < steps.length; s++) {
            // Each step is a flat x, y list, so its length over two is its pointer count, and
            // pointer ids equal their index.
            int n = steps[s].length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = steps[s][2 * p];
                coords[p].y = steps[s][2 * p + 1];
            }
            // A step with more pointers than the one before becomes ACTION_POINTER_DOWN for its
            // last pointer: going from {300,300} to {300,300,500,300}, n is 2 and prev is 1, so
            // pointer index 1 goes down. Fewer or equal pointers are sent as ACTION_MOVE.
            int prev = s > 0 ? steps[s - 1].length / 2 : 0;
            int action = s == 0 ? MotionEvent.ACTION_DOWN
                    : n > prev ? MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE;
            // Steps are 20 ms apart and all share the first step's down time.
            plot.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float[] last = steps[steps.length - 1];
        // The gesture ends with a single-pointer ACTION_UP at the last step's first pointer; no
        // ACTION_POINTER_UP is sent.
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + steps.length * 20, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    @Test
    public void startsWithMenuDefaultFormulasAndHiddenPanel() {
        assertNotNull(activity.getActionBar());
        Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        assertEquals(activity.getString(R.string.edit), menu.findItem(R.id.action_edit).getTitle());
        assertEquals(activity.getString(R.string.resetview), menu.findItem(R.id.action_reset).getTitle());
        assertEquals(activity.getString(R.string.screenshot), menu.findItem(R.id.action_screenshot).getTitle());
        assertArrayEquals(new String[] {"x", "2x", "x*x", "sin(x)", null, null, null, null, "-cos(8*sqrt(x*x+y*y))/7"},
                plot.formulas);
        assertEquals(View.GONE, activity.formulaView.getVisibility());
        assertEquals(2, plot.dimensions);
    }

    @Test
    public void editShowsPanelUntilActionModeEnds() {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, activity.formulaView.getVisibility());

        ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        assertEquals(activity.getString(R.string.app_edit), mode.getTitle());
        mode.finish();
        assertEquals(View.GONE, activity.formulaView.getVisibility());
    }

    @Test
    public void typingAndCheckboxReachPlotView() {
        EditText edit = child(R.id.formula4, EditText.class);
        CheckBox box = child(R.id.formula4, CheckBox.class);
        edit.setText("x/2");
        assertEquals("x/2", plot.formulas[4]);
        box.setChecked(false);
        assertNull(plot.formulas[4]);
        box.setChecked(true);
        assertEquals("x/2", plot.formulas[4]);
        edit.setText("  ");
        assertNull(plot.formulas[4]);

        child(R.id.formula8, EditText.class).setText("x*y");
        assertEquals("x*y", plot.formulas[8]);
    }

    @Test
    public void radioButtonsSwitchDimensions() {
        activity.findViewById(R.id.radio3d).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v3d).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.v2d).getVisibility());
        assertEquals(3, plot.dimensions);

        activity.findViewById(R.id.radio2d).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.v3d).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v2d).getVisibility());
        assertEquals(2, plot.dimensions);
    }

    @Test
    public void dragPansOrTurnsPinchZoomsAndResetRestores() {
        frame(800, 600);
        // Half of the longer side is 400 pixels: a 100 pixel drag pans 100 / .1 / 400 units.
        touch(new float[] {400, 300}, new float[] {350, 280}, new float[] {300, 260});
        // Moving left raises viewX and moving up, 40 pixels, lowers viewY by 40 / .1 / 400 = 1.
        assertEquals(2.5f, plot.viewX, 1e-4);
        assertEquals(-1f, plot.viewY, 1e-4);
        // The two fingers start 200 pixels apart and end 500 apart.
        touch(new float[] {300, 300}, new float[] {300, 300, 500, 300}, new float[] {275, 300, 525, 300},
                new float[] {150, 300, 650, 300});
        // The pinch doubles viewZ from its starting .1.
        assertEquals(.2f, plot.viewZ, 1e-4);

        activity.findViewById(R.id.radio3d).performClick();
        // 40 pixels left turn the pan by 40 * 90 / 400 * 2 degrees; 400 down would tilt past 90.
        touch(new float[] {400, 100}, new float[] {380, 300}, new float[] {360, 500});
        // Pan starts at -30, so the 18 degree turn gives -48, and tilt stops at 89.9 rather than
        // passing 90.
        assertEquals(-48f, plot.view3pan, 1e-3);
        assertEquals(89.9f, plot.view3tilt, 1e-3);
        touch(new float[] {300, 300}, new float[] {300, 300, 500, 300}, new float[] {275, 300, 525, 300},
                new float[] {150, 300, 650, 300});
        // In 3D the same pinch halves view3dist from 7 and leaves viewZ where the 2D pinch put it.
        assertEquals(3.5f, plot.view3dist, 1e-3);
        assertEquals(.2f, plot.viewZ, 1e-4);

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Reset puts every view field back, including the 3D ones changed above.
        assertArrayEquals(new float[] {0, 0, .1f, 7, -30, 30},
                new float[] {plot.viewX, plot.viewY, plot.viewZ, plot.view3dist, plot.view3pan, plot.view3tilt}, 0);
    }

    /** Types the formula into row 4, draws, and gives what Compiler made of it, or null. */
    String compiled(String typed) {
        child(R.id.formula4, EditText.class).setText(typed);
        // Cleared so that the first Formula log entry comes from this draw's compile.
        ShadowLog.clear();
        plot.onDrawFrame(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Formula");
        // A row whose formula fails to compile has no shader, which is what makes this return
        // null.
        return plot.shaders[4] == null ? null : logs.get(0).msg;
    }

    @Test
    public void compilerRewritesTheFormulaLanguage() {
        frame(800, 600);
        // Each arc name becomes its short form and a bare argument gets brackets.
        assertEquals("asin(x)+acos(x)+atan(x)+acot(x)", compiled("arcsin x+arccos x+arctan x+arccot x"));
        assertEquals("fract(x)*sign(x)", compiled("frc(x)*sgn(x)"));
        // Division sign, multiplication sign, dot operator, bullet operator and square root all
        // map to plain operators, and whole numbers gain ".0".
        assertEquals("6.0/x*x*x*sqrt(x)", compiled("6\u00f7x\u00d7x\u22c5x\u2219\u221ax"));
        // A number before a name or function means multiplication, and "2x" is bracketed as a
        // unit.
        assertEquals("(2.0*x)+2.0*sin(x)", compiled("2x+2sin x"));
        // Names are matched without regard to case.
        assertEquals("sin(pi*x)", compiled("SIN(PI*X)"));
        assertNull(compiled("foo(x)"));
        // An unknown name makes compile return null when called directly too.
        assertNull(plot.compiler.compile("2 * bar", true));
    }

    /** Robolectric's GLES20, keeping GL's rule that an attribute binding takes effect at the next link. */
    @Implements(GLES20.class)
    public static class ShadowLinks extends ShadowGLES20 {
        static Set<Integer> bound = new HashSet<>(), linkedWithPosition = new HashSet<>();

        @Implementation
        protected static void glBindAttribLocation(int program, int index, String name) {
            // A program counts as bound only when Position goes to attribute 0.
            if (index == 0 && name.equals("Position"))
                bound.add(program);
        }

        @Implementation
        protected static void glLinkProgram(int program) {
            // Only a binding made before this link is recorded, as in GL.
            if (bound.contains(program))
                linkedWithPosition.add(program);
        }
    }

    @Test
    @Config(shadows = ShadowLinks.class)
    public void plots2dRowsAndSkipsABadOne() {
        child(R.id.formula4, EditText.class).setText("log x");
        child(R.id.formula5, EditText.class).setText("x+nope");
        frame(800, 600);
        // The axis line program must be linked with Position as well.
        assertTrue(ShadowLinks.linkedWithPosition.contains(plot.lineShader.id()));
        // Rows 0 to 3 hold the default formulas and row 4 holds "log x", so all five must link.
        for (int i = 0; i < 5; i++)
            assertTrue("row " + i, ShadowLinks.linkedWithPosition.contains(plot.shaders[i].id()));
        // "nope" is unknown, so row 5 gets no shader while the other rows still draw.
        assertNull(plot.shaders[5]);
    }

    @Test
    public void plots3dSurface() {
        activity.findViewById(R.id.radio3d).performClick();
        frame(800, 600);
        // Row 8's default formula compiles once 3D is chosen.
        assertNotNull(plot.shaders[8]);

        child(R.id.formula8, EditText.class).setText("x*y");
        ShadowLog.clear();
        plot.onDrawFrame(null);
        assertNotNull(plot.shaders[8]);
        // Editing row 8 recompiles it on the next draw without recreating the surface.
        assertEquals("x*y", ShadowLog.getLogsForTag("Formula").get(0).msg);
    }

    @Test
    public void perspectiveMatchesAndroids() {
        float[] ours = new float[16], androids = new float[16];
        // Compared with Android's own matrix for a 40 degree field of view, a 4:3 aspect ratio and
        // near and far planes at .05 and 50.
        Matrix2.perspectiveM(ours, 0, 40, 4 / 3f, .05f, 50);
        Matrix.perspectiveM(androids, 0, 40, 4 / 3f, .05f, 50);
        assertArrayEquals(androids, ours, 1e-4f);
    }

    /** Robolectric's GLES20, but reading back a red bottom row under blue: GL's rows start at the bottom. */
    @Implements(GLES20.class)
    public static class ShadowPixels extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // putInt is big-endian, so the first width pixels get bytes ff 00 00 ff, opaque red in
            // RGBA, and the rest get 00 00 ff ff, opaque blue.
            for (int i = 0; i < width * height; i++)
                ((ByteBuffer) pixels).putInt(i * 4, i < width ? 0xff0000ff : 0x0000ffff);
        }
    }

    @Test
    @Config(shadows = ShadowPixels.class)
    public void screenshotWritesPngAndToastsItsPath() throws Exception {
        // The menu click comes before frame(), so the capture happens in that frame's draw.
        shadowOf(activity).clickMenuItem(R.id.action_screenshot);
        frame(64, 48);
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        BufferedImage png = ImageIO.read(files[0]);
        assertEquals(64, png.getWidth());
        assertEquals(48, png.getHeight());
        // GL's first row is read as the PNG's last row: the red bottom row lands at y 47, the blue
        // rest at y 0.
        assertEquals(0xffff0000, png.getRGB(10, 47));
        assertEquals(0xff0000ff, png.getRGB(10, 0));
        assertEquals(activity.getString(R.string.photo, files[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotThatCannotBeWrittenToastsError() throws Exception {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // An empty regular file now sits where the pictures directory was, so the PNG cannot be
        // written there.
        dir.delete();
        dir.createNewFile();
        shadowOf(activity).clickMenuItem(R.id.action_screenshot);
        frame(64, 48);
        assertEquals(activity.getString(R.string.error_access), ShadowToast.getTextOfLatestToast());
        // The file keeps zero length, so nothing was written into it.
        assertEquals(0, dir.length());
    }
}
