/*
 * Runs the sketch end to end through its own event queue and checks its fields, layers and saved
 * files. start() builds a temporary sketch folder holding the grid image, config.txt and an
 * all-blue background. It then launches the sketch and waits until both windows have drawn. Each
 * helper posts events and waits two frames, so a test may read state as soon as a call returns.
 * The ordered tests share one sketch instance, so offset, mode, pencil and drawing carry from one
 * test to the next unless reset() clears them, and JUnit runs the tests with no @Order after them.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the real sketch on the display (a sketch folder of its own, config.txt set to 600:
// a 1200x600 canvas, so x 300/600/900 = -90/0/90 and y 150/300/450 = 45/0/-45 degrees) and
// drives it through Processing's event queue, as its window does.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EqASketchTest {
    /**
     * Static, so one folder serves the whole class; it becomes the sketch path, so quicksaves land
     * here and test 14 can find them.
     */
    @TempDir static Path dir;
    static Eq_A_Sketch_v21082022 s;

    @BeforeAll
    static void start() throws Exception {
        // The sketch reads its assets from data/ under the sketch path, so each asset goes there.
        Files.createDirectories(dir.resolve("data"));
        // The source path is relative, so the tests must run from the folder that holds data/.
        Files.copy(Paths.get("data/equi_grid_centerlined_600pTransp.png"), dir.resolve("data/equi_grid_centerlined_600pTransp.png"));
        Files.write(dir.resolve("data/config.txt"), "600\n".getBytes());
        // Every pixel is 0xFF0000FF, so a red channel under 20 in test 1 shows the background was
        // drawn and not left white.
        image(dir.resolve("data/background.jpg").toFile(), "jpg", 0xFF0000FF, 0xFF0000FF);
        s = new Eq_A_Sketch_v21082022();
        // --sketch-path points the sketch's data and save paths at the temporary folder; the loop
        // then waits for three frames in the canvas and in s.win so setup has finished in both.
        PApplet.runSketch(new String[] {"--sketch-path=" + dir, "Eq_A_Sketch_v21082022"}, s);
        while (s.frameCount < 3 || s.win.frameCount < 3) Thread.sleep(20);
    }

    // a 2x1 image file: left pixel, right pixel
    static File image(File f, String format, int left, int right) throws Exception {
        // PNG gets an alpha channel so a 0 pixel stays fully transparent (test 16); JPEG cannot
        // store alpha, so it gets plain RGB.
        BufferedImage img = new BufferedImage(2, 1, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, left);
        img.setRGB(1, 0, right);
        ImageIO.write(img, format, f);
        return f;
    }

    static void post(processing.event.Event e) throws InterruptedException {
        // postEvent only queues the event; the sketch handles it on its next frame, and waiting
        // two frames means at least one full draw follows it. Example: at frameCount 10 this
        // returns once frameCount reaches 12.
        s.postEvent(e);
        int f = s.frameCount + 2;
        while (s.frameCount < f) Thread.sleep(5);
    }

    static void key(int action, char key, int code) throws InterruptedException {
        // Modifiers are 0, so Shift, Ctrl and Alt reach the sketch only as separate press and
        // release events, through hold().
        post(new KeyEvent(null, 0, action, 0, key, code));
    }

    static void tap(char key, int code) throws InterruptedException {
        key(KeyEvent.PRESS, key, code);
        key(KeyEvent.RELEASE, key, code);
    }

    static void type(char key) throws InterruptedException {
        // Letters get their upper-case key code, as AWT gives; for digits and signs toUpperCase
        // changes nothing, so '+' gets '+' as its code.
        tap(key, Character.toUpperCase(key));
    }

    static void coded(int code) throws InterruptedException {
        tap((char) CODED, code);
    }

    static void hold(int modifier, boolean down) throws InterruptedException {
        key(down ? KeyEvent.PRESS : KeyEvent.RELEASE, (char) CODED, modifier);
    }

    // with Ctrl held AWT sends a control character and the letter's key code
    static void ctrl(boolean shift, char key, int code) throws InterruptedException {
        // Modifiers are pressed first and released last, in reverse order. Example: ctrl(true,
        // (char) 26, 'Z') sends Ctrl down, Shift down, the key, Shift up, Ctrl up.
        hold(CONTROL, true);
        if (shift) hold(SHIFT, true);
        tap(key, code);
        if (shift) hold(SHIFT, false);
        hold(CONTROL, false);
    }

    // events that all take effect in the next frame
    static void batch(processing.event.Event e, int n) throws InterruptedException {
        // The first n-1 events are queued without waiting and the last goes through post(), so all
        // n are handled in the same frame.
        for (int i = 1; i < n; i++) s.postEvent(e);
        post(e);
    }

    static void mouse(int action, int x, int y) throws InterruptedException {
        post(new MouseEvent(null, 0, action, 0, x, y, LEFT, 1));
    }

    static void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        // The MOVE comes first so the sketch knows the position before the press.
        mouse(MouseEvent.MOVE, x1, y1);
        mouse(MouseEvent.PRESS, x1, y1);
        // Four steps at quarter points. Example: 100 to 1100 gives x 350, 600, 850, 1100.
        for (int i = 1; i <= 4; i++) mouse(MouseEvent.DRAG, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        mouse(MouseEvent.RELEASE, x2, y2);
    }

    static int alpha(PGraphics layer, int x, int y) {
        // The unsigned shift leaves the alpha byte as 0 to 255, never a negative number.
        return layer.get(x, y) >>> 24;
    }

    static void reset() throws InterruptedException {
        // Ctrl+Shift+Delete, then 'e'; test 13 shows that afterwards the drawing is empty and undo
        // brings nothing back.
        ctrl(true, (char) DELETE, DELETE);
        type('e');
    }

    @Test @Order(1)
    void startOpensCanvasReadoutGridAndBackground() {
        assertEquals(1200, s.width);
        assertEquals(600, s.height);
        // The readout window is 400x700, separate from the 1200x600 canvas.
        assertEquals(400, s.win.width);
        assertEquals(700, s.win.height);
        assertEquals(1200, s.grid.width);
        // x 600 is the 0 meridian, so the grid has a visible pixel there.
        assertTrue(alpha(s.grid_layer, 600, 10) > 0);
        assertTrue(s.backgroundExists);
        assertTrue((s.background_layer.get(10, 10) >> 16 & 0xFF) < 20);
        assertTrue((s.get(10, 10) >> 16 & 0xFF) < 20); // blue, not white
    }

    @Test @Order(2)
    void geodesicFollowsTheGreatCircleThroughBothPoints() throws Exception {
        reset();
        // (300, 150) is azimuth -90, elevation 45; it becomes point 1 with 'n', and (750, 250)
        // becomes point 2 with 'm'.
        mouse(MouseEvent.MOVE, 300, 150);
        type('n');
        mouse(MouseEvent.MOVE, 750, 250);
        type('m');
        // phiArray holds the curve's y for each canvas column, so both points must lie on it to
        // within one pixel.
        assertEquals(150, s.phiArray[300], 1);
        assertEquals(250, s.phiArray[750], 1);
        drag(100, 500, 1100, 500);
        // The horizontal drag must have drawn onto the curve at x 200, 500, 800, not along its own
        // straight line.
        for (int x = 200; x < 1100; x += 300) assertTrue(alpha(s.draw_layer, x, s.phiArray[x]) > 0);
    }

    @Test @Order(3)
    void referencePointsAntipodesAndCardinalPoints() throws Exception {
        mouse(MouseEvent.MOVE, 300, 150);
        type('n');
        assertEquals(-90, s.probe1.azimuth, 0.01);
        assertEquals(45, s.probe1.elevation, 0.01);
        hold(SHIFT, true);
        // Shift+N turns point 1 into its antipode: -90/45 becomes 90/-45.
        type('N');
        hold(SHIFT, false);
        assertEquals(90, s.probe1.azimuth, 0.01);
        assertEquals(-45, s.probe1.elevation, 0.01);
        hold(CONTROL, true);
        coded(UP);
        hold(CONTROL, false);
        assertEquals(0, s.probe1.azimuth, 0.01);
        // After Ctrl+Up, point 1 is at azimuth 0 and the curve crosses column 600 at y 300,
        // elevation 0.
        assertEquals(300, s.phiArray[600]);
        type('0');
        hold(ALT, true);
        coded(RIGHT);
        hold(ALT, false);
        assertEquals(90, s.probe1.azimuth, 0.01);
        // Without Alt, Right moves the grid offset by 1 and leaves point 1 where it is.
        coded(RIGHT);
        assertEquals(90, s.probe1.azimuth, 0.01);
        assertEquals(1, s.offset);
    }

    @Test @Order(4)
    void apexAtTheMouse() throws Exception {
        hold(CONTROL, true);
        coded(UP);
        hold(CONTROL, false);
        mouse(MouseEvent.MOVE, 600, 450);
        // Point 2 becomes 0/-45.
        type('m'); // both points on the 0 meridian: apexOf returns point 2
        mouse(MouseEvent.MOVE, 600, 150);
        type('x');
        assertEquals(-45, s.probe2.elevation, 0.01);
        assertEquals(0, s.apex.azimuth, 0.01);
        assertEquals(45, s.apex.elevation, 0.01);
        assertEquals(150, s.phiArray[600]);
        // The curve peaks at the apex in column 600 and is at its lowest at x 0, 180 degrees away,
        // where y 450 is -45.
        assertEquals(450, s.phiArray[0], 1);
    }

    @Test @Order(5)
    void freeDrawing() throws Exception {
        reset();
        type('f');
        drag(100, 100, 300, 200);
        assertTrue(alpha(s.draw_layer, 200, 150) > 0);
    }

    @Test @Order(6)
    void verticalsAtTheLockedX() throws Exception {
        reset();
        mouse(MouseEvent.MOVE, 1000, 50);
        type('v');
        // 'v' locks x 1000 and marks that column on the data layer in opaque 0xFFC86400.
        assertEquals(0xFFC86400, s.data_layer.get(1000, 300));
        drag(1010, 100, 1010, 200);
        // A drag at x 1010 is drawn at the locked x 1000 and leaves 1010 empty.
        assertTrue(alpha(s.draw_layer, 1000, 150) > 0);
        assertEquals(0, alpha(s.draw_layer, 1010, 150));
    }

    @Test @Order(7)
    void translateSetsTheOffsetFromTheMouse() throws Exception {
        type('t');
        drag(400, 300, 900, 300);
        // The offset follows the mouse: release at x 900 gives 90 degrees, not the 500-pixel drag
        // length.
        assertEquals(90, s.offset);
        assertTrue((s.grid_layer.get(900, 10) & 0xFF) < 60); // the 0 meridian under the mouse
        type('0');
    }

    @Test @Order(8)
    void arrowsAndDigitsSlideTheGrid() throws Exception {
        type('0');
        coded(RIGHT);
        coded(RIGHT);
        coded(UP);
        type('9');
        type('1');
        type('2');
        coded(LEFT);
        coded(DOWN);
        // From 0, the ten moves give a net offset of -4.
        assertEquals(-4, s.offset);
        hold(SHIFT, true);
        coded(RIGHT);
        hold(SHIFT, false);
        // Shift+Right moves a quarter turn, to 90.
        assertEquals(90, s.offset);
        assertTrue((s.grid_layer.get(900, 10) & 0xFF) < 60); // the 0 meridian, a quarter turn right
        type('0');
        assertTrue((s.grid_layer.get(600, 10) & 0xFF) < 60);
    }

    @Test @Order(9)
    void gridShowsAndHides() throws Exception {
        type('0');
        type('g');
        // With the grid hidden, the blue background shows through at (600, 10); shown again, the
        // dark meridian covers it.
        assertTrue((s.get(600, 10) & 0xFF) > 200);
        type('g');
        assertTrue((s.get(600, 10) & 0xFF) < 60);
    }

    @Test @Order(10)
    void eraserClearsASquareOfPencilSize() throws Exception {
        reset();
        type('f');
        type('+');
        type('+');
        drag(100, 100, 500, 100);
        type((char) BACKSPACE);
        // A drag that starts and ends at one point makes a single eraser stamp.
        drag(300, 100, 300, 100);
        assertEquals(0, alpha(s.draw_layer, 300, 100));
        assertEquals(0, alpha(s.draw_layer, 303, 101));
        // The square clears (303, 101) but not (310, 100), so with two '+' presses it reaches at
        // least 3 pixels from the centre and fewer than 10.
        assertTrue(alpha(s.draw_layer, 310, 100) > 0);
    }

    @Test @Order(11)
    void pencilSizeAndColour() throws Exception {
        for (int i = 0; i < 12; i++) type('+');
        // Twelve presses stop at 10, the pencil's upper bound.
        assertEquals(10, s.pencilSize);
        for (int i = 0; i < 12; i++) type('-');
        // Twelve '-' presses bring eraserRadius down to 0.
        assertEquals(0, s.eraserRadius);
        type('+');
        type('r');
        assertEquals(0xFFFAC8C8, s.draw_layer.strokeColor);
        type('b');
        assertEquals(0xFF000000, s.draw_layer.strokeColor);
    }

    @Test @Order(12)
    void undoAndRedoAnErase() throws Exception {
        reset();
        type('f');
        drag(100, 100, 500, 100);
        type((char) BACKSPACE);
        drag(300, 100, 300, 100);
        // Ctrl+Z undoes the erase, and Ctrl+Shift+Z below redoes it.
        ctrl(false, (char) 26, 'Z');
        assertTrue(alpha(s.draw_layer, 300, 100) > 0);
        ctrl(true, (char) 26, 'Z');
        assertEquals(0, alpha(s.draw_layer, 300, 100));
    }

    @Test @Order(13)
    void resetClearsDrawingAndHistory() throws Exception {
        type('f');
        drag(100, 100, 500, 100);
        reset();
        assertEquals(0, alpha(s.draw_layer, 300, 100));
        ctrl(false, (char) 26, 'Z');
        assertEquals(0, alpha(s.draw_layer, 300, 100));
    }

    @Test @Order(14)
    void quicksaveWritesThreeFiles() throws Exception {
        type('s');
        // Each pattern must match at least one file in the sketch folder.
        for (String glob : new String[] {"eqsk_transparent*.png", "eqsk2*.tif", "eqsk2*.jpg"}) {
            try (DirectoryStream<Path> saved = Files.newDirectoryStream(dir, glob)) {
                assertTrue(saved.iterator().hasNext(), glob);
            }
        }
    }

    @Test @Order(15)
    void saveAsWritesTheDrawingOnWhite() throws Exception {
        reset();
        type('f');
        type('+');
        type('+');
        drag(100, 100, 500, 100);
        ctrl(false, (char) 19, 'S');
        File file = dir.resolve("saved.png").toFile();
        // The dialog cannot be answered here, so the test calls the selection callback with the
        // file directly.
        s.fileSelected(file);
        BufferedImage saved = ImageIO.read(file);
        assertEquals(0xFFFFFFFF, saved.getRGB(300, 300));
        // Outside the stroke the saved image is opaque white, and on the stroke it is dark.
        assertTrue((saved.getRGB(300, 100) & 0xFF) < 100);
    }

    @Test @Order(16)
    void loadReplacesTheDrawing() throws Exception {
        type('f');
        drag(700, 100, 1100, 100);
        s.fileSelectedLoad(image(dir.resolve("drawing.png").toFile(), "png", 0xFFFF0000, 0));
        // The loaded 2x1 image covers the canvas: its red left pixel fills (50, 300) and its
        // transparent right pixel leaves (1150, 100) empty.
        assertEquals(0xFFFF0000, s.draw_layer.get(50, 300));
        assertEquals(0, alpha(s.draw_layer, 1150, 100));
        // A file that is not an image leaves the drawing as it was.
        s.fileSelectedLoad(Files.write(dir.resolve("notes.txt"), "no image".getBytes()).toFile());
        assertEquals(0xFFFF0000, s.draw_layer.get(50, 300));
    }

    @Test @Order(17)
    void backgroundReplacedAndToggled() throws Exception {
        type('f');
        drag(100, 100, 500, 100);
        int[] drawing = s.draw_layer.get().pixels;
        // With backgroundExists false, a cancelled dialog (null) must leave it false.
        s.backgroundExists = false; // as with no background.jpg
        ctrl(false, (char) 2, 'B');
        s.fileSelectedBackground(null); // the dialog cancelled
        assertFalse(s.backgroundExists);
        s.fileSelectedBackground(image(dir.resolve("yellow.png").toFile(), "png", 0xFFFFFF00, 0xFFFFFF00));
        // The text file is ignored, so the yellow background remains.
        s.fileSelectedBackground(dir.resolve("notes.txt").toFile());
        assertEquals(0xFFFFFF00, s.background_layer.get(900, 500));
        // Swapping the background must not touch the drawing layer.
        assertArrayEquals(drawing, s.draw_layer.get().pixels);
        hold(SHIFT, true);
        type('B');
        hold(SHIFT, false);
        // Shift+B hides the background, leaving white; a second Shift+B shows it again.
        assertEquals(0xFFFFFFFF, s.get(915, 515));
        hold(SHIFT, true);
        type('B');
        hold(SHIFT, false);
        assertEquals(0xFFFFFF00, s.get(915, 515));
    }

    @Test
    void apexOfGeneralAndSameOrOppositeMeridians() {
        // The apex of (0, 0) and (90, 45) is (90, 45) itself.
        Eq_A_Sketch_v21082022.VertPoint apex = s.apexOf(s.new VertPoint(0, 0), s.new VertPoint(90, 45));
        assertEquals(90, apex.azimuth, 0.01);
        assertEquals(45, apex.elevation, 0.01);
        Eq_A_Sketch_v21082022.VertPoint low = s.new VertPoint(30, -10), high = s.new VertPoint(-150, 40);
        // Azimuths 30 and -150 are opposite meridians, so the higher point is returned as the same
        // object, whatever the argument order.
        assertSame(high, s.apexOf(low, high));
        assertSame(high, s.apexOf(high, low));
    }

    @Test
    void vertPointClampsElevationAndTakesAntipode() {
        // Elevation is clamped to -90..90.
        assertEquals(90, s.new VertPoint(0, 120).elevation);
        assertEquals(-90, s.new VertPoint(0, -95).elevation);
        Eq_A_Sketch_v21082022.VertPoint p = s.new VertPoint(170, 20);
        p.antipode();
        // The antipode moves the azimuth by 180 and negates the elevation; 170 gives -10, and a
        // second call returns 170.
        assertEquals(-10, p.azimuth);
        assertEquals(-20, p.elevation);
        p.antipode();
        assertEquals(170, p.azimuth);
    }

    @Test
    void offsetWrapsPast360() throws Exception {
        type('0');
        // Nineteen presses land in one frame; 20, not a value past 360, shows the offset wraps.
        batch(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '9', '9'), 19);
        assertEquals(20, s.offset);
        type('0');
        batch(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '1', '1'), 19);
        assertEquals(-20, s.offset);
        type('0');
    }

    @Test
    void undoKeepsAtMost20Steps() throws Exception {
        reset();
        // Twenty-five presses, then twenty-five releases, all handled in one frame.
        for (int i = 0; i < 25; i++) s.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 5, 5, LEFT, 1));
        batch(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, 5, 5, LEFT, 1), 25);
        // 25 strokes keep only 19 undo steps, and 25 undos move all 19 to redo.
        assertEquals(19, s.undoSteps);
        hold(CONTROL, true);
        batch(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) 26, 'Z'), 25);
        hold(CONTROL, false);
        assertEquals(0, s.undoSteps);
        assertEquals(19, s.redoSteps);
    }
}
