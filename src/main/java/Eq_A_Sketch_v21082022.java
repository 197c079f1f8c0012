import java.io.File;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class Eq_A_Sketch_v21082022 extends PApplet {

    // 360 grid sketch for equi-A projections
    // use the key "e" for enabling projection mode to draw on that projection
    // arrows slide the grid.
    // mouse - normal draw
    // "f" - free drawing on projection
    // "t" Translate mode sets the offset from the mouse position
    // "g" toggle grid on off
    // "r" = red stroke, "b" = black stroke
    // "s" save image

    // launch a separate window:
    PWindow win;

    // main screen parameters
    int sizeY = 800 ;
    int sizeX = 2*sizeY;
    int pixelN;
    /**
     * Grid shift in degrees; pixelOffset holds the same shift in pixels.
     */
    int offset = 0;
    int pixelOffset = 0;
    int maxCol = 0;
    int eraserRadius = 1;
    int pencilSize = 1;
    int pencilSizeMax = 10;
    float angleMouseX = 0;
    float angleMouseY = 0;
    /**
     * Drawing modes: 0 geodesic, 1 free, 2 translate, 3 vertical, 4 eraser.
     */
    int mode = 0;
    int fixedX = 0;
    int fMouseX = 0;
    int fPMouseX = 0;
    // images
    PGraphics blank_layer;
    PGraphics grid_layer;
    PGraphics draw_layer;
    PGraphics data_layer;
    PGraphics save_layer;
    PGraphics background_layer;

    PImage grid;
    PImage gridMod; //display for grid lines
    PImage loadedImage; //selected image from file to be loaded in
    PImage backgroundImage;

    PImage undo;

    // flags:
    boolean showGrid = true;
    boolean showDraw = true;
    boolean showData = true;
    boolean showMarkers = true;

    boolean showBackground = true;
    boolean backgroundExists = false;

    boolean ctrlPressed;
    boolean shiftPressed;

    // undo capture and cycle
    ImageCycle undoCycle;
    int undoSteps = 0;
    int redoSteps = 0;
    int undoLength = 20;

    // re-draw layers flag, set to true when the layers need to be shown again
    boolean redrawLayers = true;

    boolean mouseIsPressed = false;
    // interpolation vector
    int[] phiArray;
    int pixelNum;

    // a class for a pair of coordinates (elevation and azimuth)
    class VertPoint{

        float azimuth;
        float elevation;

        // constructor
        VertPoint (float a, float e){
            // Azimuth is kept as given; only elevation is clamped to -90..90.
            azimuth = a;
            if (e>90){
                elevation = 90;
            } else if (e<-90) {
                elevation = -90;
            } else {
                elevation = e;
            }
        }
        //method: convert to antipode
        public void antipode (){
            // This turns the azimuth by 180 and wraps it into -180..180: 170 gives -10, and -10
            // gives 170. It needs azimuth >= -360, since Java's % keeps the sign of a negative
            // dividend.
            azimuth = (azimuth + 360)%360 - 180;
            elevation = -elevation;
        }
        public void setAzimuth (float a){azimuth = (a + 360)%360 - 180;};

        public void setElevation (float e){
            if (e>90){
                elevation = 90;
            } else if (e<-90) {
                elevation = -90;
            } else {
                elevation = e;
            }
        }

        /**
         * Unlike the constructor, this does not clamp; elevation must already be within -90..90.
         */
        public void setCoords (float a, float e){
            azimuth = a;
            elevation = e;
        }
    }

    VertPoint probe1 = new VertPoint (170, 20);// azymuth, elevation
    VertPoint probe2 = new VertPoint (-10, -20); //azymuth elevation
    /**
     * This is built during field initialisation, before settings(), so it relies only on the
     * probes and trig helpers.
     */
    VertPoint apex = apexOf(probe1,probe2); //az, el of latitude parallel midpoint

    // initialize canvas
    public void settings() {

        // size of drawing canvas defined from a text file
        try {
            String [] lines = loadStrings("config.txt");
            // A value outside 101..39999, or any failure reading config.txt, leaves the default
            // height of 800. Width is always twice the height.
            if (parseInt(lines[0])>100 && parseInt(lines[0])<40000) {
                sizeY = parseInt(lines[0]);
                sizeX = 2*sizeY;
                print("size is " + sizeX +"," + sizeY + ".....");
            }
        }catch (Exception e){
            println(e);
        }

        // The 2:1 canvas maps 360 degrees across and 180 down.
        size(sizeX,sizeY);
        smooth(2); // anti-aliasing
    }

    public void setup() {

        sizeX = width; // some duplication of sizeX and sizeY
        sizeY = height;

        //prepare the interpolation vector for the geodesic
        phiArray = new int[sizeX];
        pixelNum = sizeX*sizeY;
        // launches second window
        win = new PWindow();
        // create grid, images of canvas and image cycle for capturing undo.
        grid = loadImage("equi_grid_centerlined_600pTransp.png");
        undoCycle = new ImageCycle(undoLength, width, height);


        gridMod = grid.copy();
        grid_layer = createGraphics(width, height);
        draw_layer = createGraphics(width, height);
        blank_layer = createGraphics(width, height);
        data_layer = createGraphics(width, height);
        save_layer = createGraphics(width, height);
        background_layer = createGraphics(width, height);
        //calculate the geodesic for the equator's midpoint
        setGeodesicArray(apex);

        // initialize layers
        // blank layer - white canvas
        blank_layer.beginDraw();
        blank_layer.background(255);
        blank_layer.endDraw();
        // data layer
        data_layer.beginDraw();
        data_layer.endDraw();
        // drawing layer to be saved
        draw_layer.beginDraw();
        draw_layer.endDraw();
        // grid layer
        grid_layer.beginDraw();
        grid_layer.image(grid, 0, 0, width, height);
        grid_layer.endDraw();

        // background initiate
        if (dataFile("background.jpg").isFile()){
            backgroundImage = loadImage("background.jpg");
            backgroundImage.resize(width, height);
            backgroundExists = true;
            background_layer.beginDraw();
            background_layer.image(backgroundImage, 0, 0, width, height);
            background_layer.endDraw();
            print("load backgrouns succes debug");
        }else{
            print ("no background debug");
        }

        // screen properties
        strokeWeight(pencilSize);
        color(255,0,0);
        stroke(0, 0, 0);
    }

    /**
     * This is synchronized like fileSelectedLoad, so a loaded image is not painted into draw_layer
     * in the middle of a frame.
     */
    public synchronized void draw() {

        // mouseX clamped to the canvas:

        if (mouseX >= sizeX){
            fMouseX = sizeX - 1;
        }else if (mouseX <0) {
            fMouseX = 0;
        }else{
            fMouseX = mouseX;
        }

        //update readouts with mouse position (after being convert to angle);
        angleMouseX = angleX (mouseX);
        angleMouseY = angleY(mouseY);

        // pencil specs:
        strokeWeight(pencilSize);
        //start message to draw layer
        draw_layer.beginDraw();
        draw_layer.strokeWeight(pencilSize);
        // In LINES mode vertices are taken in pairs, each pair making one segment. Nothing reaches
        // draw_layer until endShape below.
        draw_layer.beginShape(LINES);
        //interact according to mouse behavior and mode
        if (mousePressed) {
            if (mouseIsPressed==false){
                mouseIsPressed = true;
            }
            switch (mode) {
                case 0: //continuous drawing mode.
                    // Segments are laid column by column along phiArray, from last frame's column
                    // to the current one, so a fast mouse move still follows the curve without
                    // gaps. For example, 10 to 13 gives 10-11, 11-12, 12-13. i+1 never exceeds
                    // fMouseX, which is at most sizeX-1.
                    if (fMouseX>fPMouseX){
                        for (int i = fPMouseX; i <= fMouseX-1; i++) {
                            draw_layer.vertex(i, phiArray[i]);
                            draw_layer.vertex(i+1, phiArray[i+1]);
                            // The segment is also drawn on screen so it shows before the next full
                            // layer repaint.
                            line (i, phiArray[i], i+1, phiArray[i+1]);
                        }
                    }else if (fMouseX<fPMouseX) {
                        for (int i = fMouseX; i <= fPMouseX-1; i++) {
                            draw_layer.vertex(i, phiArray[i]);
                            draw_layer.vertex(i+1, phiArray[i+1]);
                            line (i, phiArray[i], i+1, phiArray[i+1]);
                        }
                    }else{
                        // With no column change since the last frame, a single dot is placed on
                        // the curve.
                        point (fMouseX, phiArray[fMouseX]);
                        draw_layer.point(fMouseX, phiArray[fMouseX]);
                    }
                    break;

                case 1: //free mode drawing
                    draw_layer.line(mouseX, mouseY, pmouseX, pmouseY);
                    line(mouseX, mouseY, pmouseX, pmouseY);
                    break;

                case 2: // translate mode
                    // The change is the difference to the angle under the mouse, so the grid
                    // offset ends up equal to that angle.
                    changeOffset(parseInt(angleX(mouseX)) - offset);
                    break;

                case 3: // vertical parallel lines mode
                    draw_layer.line(fixedX, mouseY, fixedX, pmouseY);
                    line(fixedX, mouseY, fixedX, pmouseY);
                    break;

                // Erasing writes fully transparent pixels into draw_layer so the background and
                // grid show through. The square is 2·eraserRadius+1 pixels wide; radius 3 gives
                // 7×7.
                case 4: { // eraser
                    loadPixels();
                    draw_layer.beginDraw();
                    draw_layer.loadPixels();
                    // square around the mouse, kept inside the canvas
                    int minLine = max(0, mouseY - eraserRadius);
                    int maxLine = min(mouseY + eraserRadius, height - 1);
                    int minCol = max(0, mouseX - eraserRadius);
                    int maxCol = min(mouseX + eraserRadius, width - 1);
                    for (int i = minLine; i <= maxLine; i++) {
                        for (int j = minCol; j <= maxCol; j++) {
                            // Row-major index: row 2, column 5 on a 1600-wide canvas is 3205.
                            pixelN = i*width + j;  // x+(y*width)
                            draw_layer.pixels[pixelN] = color (0,0);
                        }
                    }
                    draw_layer.updatePixels();
                    draw_layer.endDraw();
                    updatePixels();
                    showLayers();
                    break;
                }
            }
        }
        draw_layer.endShape(LINES);
        // This is updated every frame, pressed or not, so the first pressed frame starts from
        // where the mouse was one frame ago, not from the end of the last stroke.
        fPMouseX = fMouseX;
        draw_layer.endDraw();

        // show layers when needed
       if(redrawLayers){
           showLayers();
           redrawLayers = !redrawLayers;
       }
    } // end of draw cycle

    // after left button is released, capture image and check for new re-draw/undo
    public void mouseReleased(){
        // A snapshot is pushed on every release, in any mode, even when nothing was drawn.
        undoCapture();
        mouseIsPressed=false;
        redrawLayers = true;
    }

    // draw reference markers:
    public void drawMarkers(){

        noFill();

        circle(angleToPixelX(probe1.azimuth), angleToPixelY(probe1.elevation), 20);
        circle(angleToPixelX(probe2.azimuth), angleToPixelY(probe2.elevation), 20);
        circle(angleToPixelX(probe1.azimuth), angleToPixelY(probe1.elevation), 1);
        circle(angleToPixelX(probe2.azimuth), angleToPixelY(probe2.elevation), 1);
    }

    public float sgn(float x) {
        if (x == 0) {
            return 0;
        }
        return x / abs(x);
    }

    public VertPoint apexOf (VertPoint point1, VertPoint point2){
        // Azimuths a multiple of 180 apart would make c zero below. The circle is then a meridian,
        // so one input is returned as is. For example, 170 and -10 differ by 180, so the default
        // probes take this path and apex is the probe1 object itself, not a copy.
        if ((point1.azimuth-point2.azimuth)%180 ==0) { //same or opposite meridians: take the upper point
            if (point1.elevation > 0) {
                // point2 is returned whenever point1 is not above the equator, even if point2 is
                // below it too.
                return point1;
            } else {
                return point2;
            }
        }else {

            float l1 = radians(point1.azimuth);
            float l2 = radians(point2.azimuth);
            float p1 = radians(point1.elevation);
            float p2 = radians(point2.elevation);

            // a, b and c are the x, y and z parts of the cross product of the two points' unit
            // vectors, which is the normal of the great circle through them.
            float a = (-cos(p2) * sin(l2)) * sin(p1) + (cos(p1) * sin(l1)) * sin(p2);
            float b = (-cos(p1) * cos(l1)) * sin(p2) + (cos(p2) * cos(l2)) * sin(p1);
            float c = cos(p1) * cos(p2) * sin(l2 - l1);
            // The normal is flipped to point north (positive c) and the apex longitude lies
            // opposite its horizontal part, so the result is always the northern vertex of the
            // circle.
            float lm = atan2(-sgn(c) * b, -sgn(c) * a);
            // The normal's tilt from the pole equals the vertex elevation, so this lies in 0..90.
            // When one probe sits on a pole, c is 0 and the division gives infinity, which comes
            // out as 90.
            float pm = atan(sqrt((a * a) + (b * b)) / abs(c));
            float lambdaM = degrees(lm);
            float phiM = degrees(pm);

            return new VertPoint(lambdaM, phiM);
        }
    }
    public void drawGrid(float offset) {
    }

    public void setGeodesicArray (VertPoint apex){
        for (int i =0; i<sizeX; i++){
            // Each column gets the screen row of the current great circle, truncated to an int.
            phiArray[i] = parseInt(equipoint(i, apex.azimuth, apex.elevation));
        }
    }


    public float angleX (int x) {
        // Column 0 is -180 and sizeX is +180; column 400 of 1600 is -90.
        return (map(x, 0.0f, sizeX, -180.0f, 180.0f));
    }

    public float angleY (int y){
        // Row 0 (the top) is +90 and sizeY is -90.
        return (map (y,0, sizeY, 90.0f, -90.0f));
    }

    public int angleToPixelX (float angle){
        // The result is truncated to a whole column: 170 on 1600 columns gives 1555.
        return parseInt(map(angle, -180.0f, 180.0f, 0.0f, sizeX));
    }
    public float angleToPixelY (float angle){
        return map(angle, 90.0f, -90.0f, 0.0f, sizeY);
    }


    public float geodesic (float lambda, float lambdaM, float phiM){
        // This is the latitude of the great circle with its vertex at (lambdaM, phiM): tan(phi) =
        // tan(phiM)·cos(lambda - lambdaM). With phiM 45 it gives 45 at lambdaM and 0 at 90 degrees
        // either side.
        return degrees(atan (tan(radians(phiM)) * cos(radians(lambda - lambdaM))));
    }

    public float equipoint (int x, float lambdaM, float phiM){
        return angleToPixelY(geodesic(angleX(x), lambdaM, phiM));
    }

    /**
     * Layers go bottom to top: opaque background or white, drawing, grid, text, then markers. Each
     * call therefore repaints the whole screen.
     */
    public void showLayers(){
        // draw layers
        if (backgroundExists&&showBackground){
            image(background_layer, 0, 0);
        }else{
            image(blank_layer, 0, 0);
        }
        if (showDraw) {image(draw_layer, 0, 0); } //draw lines data
        // optionally draw the rest
        if (showGrid){image(grid_layer, 0, 0);} //draw grid data
        if (showData){  image(data_layer, 0, 0);} //draw text data

        drawMarkers();
    }

    /**
     * When shifted, the grid is drawn twice so the part pushed past one edge wraps in at the
     * other. With pixelOffset 100 on 1600 columns, copies go at 100 and -1500.
     */
    public void renderGrid(int pixelOffset){
        grid_layer.beginDraw();
        grid_layer.clear();
        grid_layer.image(grid, pixelOffset, 0, width, height);
        if (pixelOffset > 0){ //left border behind right border
            grid_layer.image(grid, pixelOffset - sizeX, 0, width, height);
        } else if (pixelOffset < 0){
            grid_layer.image(grid, pixelOffset + sizeX, 0, width, height);
        }
        grid_layer.endDraw();

    }


    public void changeOffset(int change){
        // Offsets past ±360 come back by one turn, keeping offset within -360..360 for steps up to
        // 360.
        offset += change;
        if (offset < -360) {
            offset += 360;
        } else if (offset > 360){
            offset -= 360;
        }
        //convert offset into screen width pixel distance
        pixelOffset = parseInt(map(offset, 0f, 359f, 0f, sizeX));

        // Because this re-renders the grid, the arrow handlers set offset directly and then call
        // changeOffset(0).
        renderGrid(pixelOffset);
    }


    public void printData(){
        data_layer.beginDraw();
        data_layer.text("offset=" + offset, 59, 50);

        data_layer.endDraw();
    }

    /**
     * This callback is named by string in selectOutput, and save_layer is composed before the
     * dialog opens. A null selection means cancel.
     */
    public void fileSelected(File selection){
        if (selection == null) {
            println("Window was closed or the user hit cancel.");
        } else {
            println("User selected " + selection.getAbsolutePath());
            save_layer.save(selection.getAbsolutePath());
        }
    }
    /**
     * This is called by selectInput. It replaces the drawing with the image scaled to the canvas
     * and leaves the undo cycle untouched.
     */
    public synchronized void fileSelectedLoad(File selection){
        if (selection == null) {
            println("Window was closed or the user hit cancel.");
        } else {
            println("User selected " + selection.getAbsolutePath());
            loadedImage = loadImage(selection.getAbsolutePath());
            if (loadedImage == null) return; // not an image: keep the drawing
            draw_layer.beginDraw();
            draw_layer.clear();
            draw_layer.image(loadedImage, 0, 0, width, height); //keep loading into the drawing layer
            draw_layer.endDraw();
            redrawLayers = true;
        }
    }
    public void fileSelectedBackground(File selection){
        if (selection == null) {
            println("Window was closed or the user hit cancel.");
        } else {
            println("User selected " + selection.getAbsolutePath());
            backgroundImage = loadImage(selection.getAbsolutePath());
            if (backgroundImage == null) return; // not an image: keep the background
            background_layer.beginDraw();
            background_layer.clear();
            background_layer.image(backgroundImage, 0, 0, width, height);
            background_layer.endDraw();
            backgroundExists = true;
            redrawLayers = true;
        }
    }


    /**
     * This is a second sketch window whose draw reads the main sketch's fields every frame.
     */
    class PWindow extends PApplet{

        PWindow(){
            // construct the window
            PApplet.runSketch(new String [] {this.getClass().getSimpleName()}, this);
        }

        public void settings(){

            size(400, 700);
        }
        public void setup(){
            background(150);
            textSize(15);
        }
        public void draw(){
            background(0);
            // user "manual"
            text("bearing=" + (angleMouseX -angleMouseX%0.5f) + "º   elevation=" + (angleMouseY -angleMouseY%0.5f)+ "º\n" +
                    "grid offset=" + offset + "º   "+
                    "Apex=(" + (apex.azimuth -apex.azimuth%0.5f) + "º,"  +(apex.elevation -apex.elevation%0.5f)+ "º)" + "\n" +
                    "Pencil size=" + pencilSize +
                    "\n \n" +
                    "Eq A Sketch 360 (v21082022) \n by Alex R. Sample"
                    + "\n \n" +
                    " keys: \n" +
                    "n/m = set reference points.\n" +
                    "SHIFT+n/m = select antipode of point n/m.\n" +
                    "arrow keys=slide grid\n" +
                    "SHIFT+arrow keys=Slide to cardinal points\n" +
                    "CTRL (or ALT)+arrow keys=Set point n \n" +
                    " at cardinal point\n" +
                    "v = draw verticals \n"+
                    "e= draw non-verticals (default mode) \n" +
                    "f = free drawing,   "+"x = select by apex\n"+
                    "g = show/hide grid  " + "backspace=eraser \n" +
                    "s=quicksave     " + "Ctrl+l=load \n"+
                    "Shift+b = show/hide background \n" +
                    "r=red,  b=black,   "+"+/-=brush size    \n" +
                    "Ctrl+Z=Undo, Ctrl+Shift+Z=Redo\n" +
                    "Shift+Ctrl+Del=Reset\n" +
                    "probe1=(" + probe1.azimuth + "," + probe1.elevation + ")" +
                    "Shift+Ctrl+Del=Reset\n" +
                    "probe2=(" + probe2.azimuth + "," + probe2.elevation + ")" +
                    "Shift+Ctrl+Del=Reset\n" +
                    "apex=(" + apex.azimuth + "," + apex.elevation + ")"
            ,30, 40);

        }
        public void mousePressed(){
        }
    } // end of pwindow class

    // class that undo actions
    class ImageCycle {
        public int length;
        public int actual;
        PImage [] cycle;

    ImageCycle(int numberOfPics, int widthOfPics, int heightOfPics){

            length = numberOfPics;
            actual = 0;

            cycle = new PImage[length];
            for (int i =0; i<numberOfPics; i++){
                cycle[i] = createImage(widthOfPics, heightOfPics, ARGB);
            }
        }
       public void next(){
            actual = (actual + 1)%length;
        }
        public void previous(){
            // Adding length keeps the remainder non-negative, so slot 0 goes back to length-1.
            actual = (actual - 1 + length)%length;
        }
       public void write(PImage capture){
            // The snapshot is stored as a copy so later drawing does not alter it.
            cycle[actual] = capture.copy();
        }
       public PImage read(){
            return cycle[actual];
        }
    }

    //keyboard waits
    public void keyPressed(){
        // CONTROL and ALT share one flag. Both flags stay set until keyReleased clears them, so
        // combinations work across separate key events.
        if (key==CODED){
            if (keyCode==CONTROL || keyCode==ALT){
                ctrlPressed = true;
           }
            if (keyCode == SHIFT){
                shiftPressed = true;
            }
        }
        // The reset also empties the undo history.
        if (keyCode ==DELETE && ctrlPressed && shiftPressed){
            draw_layer.beginDraw();
            draw_layer.clear();
            draw_layer.endDraw();
            redrawLayers = true;
            undoClear();
        }
        // capture undo/redo action
        if (keyCode ==90 && ctrlPressed){
            if(shiftPressed){
                print("ctrl+shift+z");
                redo();
            } else {
                print("ctrl+z");
                undo();
            }
        }
        // press 0
        if (key=='0'){
            // Subtracting the current value brings the offset back to 0.
            changeOffset(-offset);
            redrawLayers = true;
        }
        // press 1 - display offset
        if (key=='1'){
            changeOffset(-20);
            redrawLayers = true;
        }

        // press 2 - display offset
        if (key=='2'){
            changeOffset(-5);
            redrawLayers = true;
        }

        // press 9 - display offset
        if (key=='9') {
            changeOffset(20);
            redrawLayers = true;
        }


        //cobtrol color of pencil
        if (key == 'r'){
            stroke (250,200,200);
            draw_layer.stroke(250,200,200);
        }

        if (key == 'b'){ //black control
            stroke (0.0f, 0.0f, 0.0f);
            draw_layer.stroke(0.0f, 0.0f, 0.0f);
        }


        //cardinal point switches also change with shift and ctrrl (keycode instead of key
        if (keyCode == RIGHT) {
            if (shiftPressed){
                // Shift toggles between the two cardinal offsets; changeOffset(0) only re-renders
                // the grid for the new value.
                if (offset == 90) {    //90 = right
                    offset = -90;
                }else {
                    offset = 90;
                }
                changeOffset(0);   //dummy function to force the change
            } else if (ctrlPressed) {
                // Ctrl puts probe1 on the equator at this cardinal azimuth. The apex and curve are
                // recomputed, and drawing returns to mode 0.
                probe1.setCoords(90, 0);
                apex = apexOf(probe1, probe2);
                setGeodesicArray(apex);
                mode = 0;

            } else{
                changeOffset(+1);
            }
            redrawLayers = true;
        }

        if (keyCode == LEFT) {
            if (shiftPressed){
                if (offset == -90) {    //-90 = left
                    offset = 90;
                }else {
                    offset = -90;
                }
                changeOffset(0);   //dummy function to force the change
            } else if (ctrlPressed) {
                probe1.setCoords(-90, 0);
                apex = apexOf(probe1, probe2);
                setGeodesicArray(apex);
                mode = 0;
            } else{
                changeOffset(-1);
            }
            redrawLayers = true;
        }

        if (keyCode == UP) {
            if (shiftPressed){
                if (offset == 0) {    //0 = top
                    offset = 180;
                }else {
                    offset = 0;
                }
                changeOffset(0);   //dummy function to force the change
            } else if (ctrlPressed) {
                probe1.setCoords(0, 0);
                apex = apexOf(probe1, probe2);
                setGeodesicArray(apex);
                mode = 0;

            } else{
                changeOffset(+10);
            }
            redrawLayers = true;
        }
        if (keyCode == DOWN) {
            if (shiftPressed){
                if (offset == 180) {
                    offset = 0;
                }else {
                    offset = 180;
                }
                changeOffset(0);   //dummy function to force the change
            } else if (ctrlPressed) {
                probe1.setCoords(180, 0);
                apex = apexOf(probe1, probe2);
                setGeodesicArray(apex);
                mode = 0;
            }else{
                changeOffset(-10);
            }
            redrawLayers = true;
        }
    }
    public void keyReleased() {

        //adjust brush size
        if (key =='+'){
            // pencilSize stays within 0..10, and the eraser radius follows it.
            pencilSize = min(pencilSize + 1, pencilSizeMax);
            print("pencilSize" + pencilSize);
            eraserRadius = pencilSize;
        }
        if (key =='-'){
            pencilSize = max(pencilSize - 1, 0);
            print("pencilSize" + pencilSize);
            eraserRadius = pencilSize;
        }
        // show/ hided grid
        if (key == 'g'){
            showGrid = !showGrid;
            redrawLayers = true;
        }

        if (key==CODED) {
            if (keyCode==CONTROL || keyCode==ALT) {
                ctrlPressed = false;
                print("released control" + ctrlPressed);
            }
            if (keyCode==SHIFT) {
                shiftPressed = false;
                print("released shift");
            }
        }
        if (key == BACKSPACE){
            mode = 4;
        }
        if (key == 'x'){
            // The apex comes straight from the mouse and the probes are left unchanged, so the
            // next n or m recomputes it from the probes.
            apex = new VertPoint(angleX(mouseX), angleY(mouseY));
            setGeodesicArray(apex);
            mode = 0;
        }
        // press e - geodesic drawing mode
       if(key == 'e'){
           mode = 0;
       }

        // press f = unbound freestyle drawing mode
        if(key == 'f'){
            mode = 1;
        }

        // press t - translate view mode
        if(key == 't'){
            mode = 2;
        }
        // press v - vertical line drawing mode
        if(key == 'v'){
            // data_layer is cleared first, so only one guide line shows.
            fixedX = mouseX; //locks the current X position
            mode = 3;
        // draw a line in data_layer using fixedX as the coordinate when the method is called and store it onto data layer
            data_layer.beginDraw();
            data_layer.clear();
            data_layer.stroke(200, 100, 0);
            data_layer.line(fixedX, 0, fixedX, sizeY);
            data_layer.endDraw();
            redrawLayers = true;
        }

        // press s - quicksave images
        if (key == 's'){
            String saveDate = "" + year() + month() + day()+hour()+minute()+second();
            save_layer.beginDraw();
            // The PNG keeps transparency and holds only the strokes; the TIFF and JPEG get the
            // strokes over white.
            save_layer.clear();
            save_layer.image(draw_layer, 0, 0);
            save_layer.save("eqsk_transparent"+saveDate+".png");
            print ("saving");

            save_layer.clear();
            save_layer.image(blank_layer, 0, 0);
            save_layer.image(draw_layer, 0, 0);

            save_layer.save("eqsk"+saveDate+".tif");
            print ("saving tiff");

            save_layer.save("eqsk"+saveDate+".jpg");
            print ("saving jpeg");

            save_layer.endDraw();

        }
        // press ctrl + s - save image (save into a file and select folder)
        if (keyCode ==83 && ctrlPressed){
            save_layer.beginDraw();
            save_layer.clear();
            // This is composed before the dialog, since fileSelected saves save_layer as it
            // stands.
            save_layer.image(blank_layer, 0, 0);
            save_layer.image(draw_layer, 0, 0);
            save_layer.endDraw();
            selectOutput("Select a file to write to:", "fileSelected"); //save_layer is being saved in fileSelected method
            ctrlPressed = false;
        }

        // press ctrl + l - load  a drawing (load into a file and select folder)
        if (keyCode == 76 && ctrlPressed){ //76 = "l"
            print("keycode is " + keyCode);
            print("\n pressed l \n");
            // draw to selected file to drawing layer:
            selectInput("Select a file to load:", "fileSelectedLoad");
            // The image arrives later through fileSelectedLoad, which sets the flag again.
            redrawLayers = true;
            ctrlPressed = false;
        }


        // press ctrl + b - load  a background (load into a file and select folder)
        if (keyCode == 66 && ctrlPressed){ //66 = "b"
            print("keycode is " + keyCode);
            print("\n pressed l \n");
            selectInput("Select a background to load:", "fileSelectedBackground");
            showBackground = true;
            redrawLayers = true;
            ctrlPressed = false;
            print ("loaded background");
        }

        // press shift + b to show/hide background;
        if (keyCode == 66  && shiftPressed){ //66 = "b", shift = toggle on/off
            showBackground = !showBackground;
            redrawLayers = true;
            shiftPressed = false;
            print ("loaded background");
        }

        // capture median point for fictional azimuth
        if (keyCode == 78){//78 = "n" (first parallel)
            print("keycode is " + keyCode);
            print("\n pressed N \n");

            if (shiftPressed) {
                probe1.antipode();
            }else{
                probe1.setCoords(angleX(mouseX), angleY(mouseY));
            }

            apex = apexOf(probe1,probe2);
            setGeodesicArray(apex);

            redrawLayers = true;
            mode = 0;

        }

        if(keyCode == 77) {//77 = "m" (second parallel)
            if (shiftPressed) {
                probe2.antipode();
            }else{
                probe2.setCoords(angleX(mouseX), angleY(mouseY));
            }
            //geometry with two points:
            apex = apexOf(probe1,probe2);
            setGeodesicArray(apex);

            redrawLayers = true;
            mode = 0;
        }

    }
    //capture undo after left mouse button is released
    public void undoCapture(){
         // The ring holds undoLength images and one of them is the current state, so at most
         // undoLength-1 undos are counted; 20 slots allow 19.
         undoSteps = min(undoSteps + 1, undoCycle.length - 1);
         // A new capture drops the redo branch.
         redoSteps = 0;
         // The cycle advances before writing so the previous state stays in its slot. The first
         // capture goes to slot 1, and slot 0 keeps the blank image made by the constructor.
         undoCycle.next();
         undoCycle.write(draw_layer.get());

        print("captured undo \n");
        print("undosteps:" + undoSteps + "  redoSteps:" + redoSteps + "  actual:" + undoCycle.actual + "\n");
    }

    // undo drawn image after ctrl z/ or clear
    public void undo(){
        // This steps back one slot and repaints draw_layer from it. Redo walks forward over the
        // same slots until redoSteps runs out.
        if (undoSteps>0) {
            undoSteps--;
            redoSteps++;
            undoCycle.previous();
            draw_layer.beginDraw();
            draw_layer.clear();
            draw_layer.image(undoCycle.read(), 0, 0);
            draw_layer.endDraw();
            showLayers();

            print("clicked undo \n");
            print("undosteps:" + undoSteps + "  redoSteps:" + redoSteps + "  actual:" + undoCycle.actual + "\n");
        }
    }
    // redo drawn image after ctrl shift z
    public void redo(){
        if (redoSteps>0) {
            undoSteps++;
            redoSteps--;
            undoCycle.next();
            draw_layer.beginDraw();
            draw_layer.clear();
            draw_layer.image(undoCycle.read(), 0, 0);
            draw_layer.endDraw();
            showLayers();

            print("clicked redo \n");
            print("undosteps:" + undoSteps + "  redoSteps:" + redoSteps + "  actual:" + undoCycle.actual + "\n");
        }
    }

    //clear undo step count
    public void undoClear(){
        undoSteps = 0;
        redoSteps = 0;
        // A fresh cycle resets actual to 0 and blanks every slot, so nothing from before the reset
        // can be restored.
        undoCycle = new ImageCycle(undoLength, width, height);
    }

    public static void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "Eq_A_Sketch_v21082022" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
