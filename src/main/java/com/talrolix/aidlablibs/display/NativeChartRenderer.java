/*
 * Drives the chart view: the constructor builds two SignalSources, one for ECG and one for
 * respiration, and the GL helpers, while onSurfaceCreated loads the shaders and fills the render
 * queue with grid guides and two StreamingCharts. Each frame, onDrawFrame computes the time since
 * the last frame and updates every queued drawable. In that update the charts pull buffered
 * samples and upload them. Only then does it clear the screen and draw the queue in insertion
 * order. setSourceDevice and clearSourceDevice attach both sources to one device or detach them,
 * and the charts read whatever the sources hold.
 */
package com.talrolix.aidlablibs.display;

import android.content.res.AssetManager;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.Keep;

import com.talrolix.aidlablibs.communication.CalbevoDevice;
import com.talrolix.aidlablibs.display.gl.DrawStyle;
import com.talrolix.aidlablibs.display.gl.GeometryFactory;
import com.talrolix.aidlablibs.display.gl.HorizontalGuide;
import com.talrolix.aidlablibs.display.gl.RenderQueue;
import com.talrolix.aidlablibs.display.gl.SceneDrawer;
import com.talrolix.aidlablibs.display.gl.ShaderLoader;
import com.talrolix.aidlablibs.display.gl.VerticalGuide;
import com.talrolix.aidlablibs.display.gl.math.Color;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer responsible for drawing the ECG and respiration charts
 */
public class NativeChartRenderer implements GLSurfaceView.Renderer {


    /**
     * Both sources listen to the same device, and each keeps only the callbacks that match its
     * SignalType.
     */
    private SignalSource ecgBuffer;
    private SignalSource respirationBuffer;

    private AssetManager assetManager;
    private ShaderLoader shaderLoader;
    private SceneDrawer sceneDrawer;
    private RenderQueue renderQueue;
    private GeometryFactory geometryFactory;

    /**
     * Program ids returned by ShaderLoader are set again on each surface creation and are 0 when
     * linking failed.
     */
    private int streamingProgram;
    private int basicProgram;

    /**
     * The nanoTime of the previous frame is reset at the end of onSurfaceCreated, so the first
     * delta leaves out shader loading and geometry setup.
     */
    private long lastFrameTime;

    @Keep
    public NativeChartRenderer(AssetManager assetManager) {

        this.assetManager = assetManager;

        shaderLoader = new ShaderLoader(assetManager);
        sceneDrawer = new SceneDrawer();
        renderQueue = new RenderQueue();
        geometryFactory = new GeometryFactory();

        // With a target of 500 the ECG source stores raw samples without averaging.
        ecgBuffer = new SignalSource(SignalType.ECG, 500);
        // A target of 25 gives a ratio of 25/500 = 0.05, so the source averages blocks of
        // ceil(1/0.05) = 20 samples into a buffer of ceil(2500 × 0.05) = 125 values.
        respirationBuffer = new SignalSource(SignalType.RESPIRATION, 25);
    }

    /**
     * Each source unregisters from its previous device and empties its output buffer before
     * registering, so both charts restart from the new device's data.
     */
    @Keep
    public void setSourceDevice(CalbevoDevice device) {
        ecgBuffer.setDevice(device);
        respirationBuffer.setDevice(device);
    }


    /**
     * setDevice(null) unregisters from the current device and empties the buffers without
     * registering anything new.
     */
    @Keep
    public void clearSourceDevice() {
        ecgBuffer.setDevice(null);
        respirationBuffer.setDevice(null);
    }


    @Override
    public void onDrawFrame(GL10 gl) {

        long currentTime = System.nanoTime();
        // Nanoseconds are converted to seconds, so a gap of 16,666,667 ns gives about 0.0167 s.
        double elapsedSeconds = (currentTime - lastFrameTime) / 1e9;
        lastFrameTime = currentTime;

        // Updating before drawing lets each StreamingChart pull pending samples and upload them
        // before the draw below reads its vertex buffer.
        renderQueue.update(elapsedSeconds);

        // Clear the frame
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);

        // Run rendering routines
        sceneDrawer.drawAll(renderQueue);

        // Check for rendering errors
        int glError = GLES20.glGetError();
        // glGetError returns and clears one error flag, so at most one error is printed per frame;
        // %4X prints it in uppercase hex, padded with spaces to four digits.
        if (glError != GLES20.GL_NO_ERROR) {
            System.out.println("GL error: " + String.format("0x%4X", glError));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The whole surface maps to clip space -1..1 on both axes with no aspect correction, so
        // the grid stretches with the view.
        GLES10.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Enable alpha blending and line smoothing
        GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        // The blend factors weight each colour by its source alpha; every style created below is
        // opaque.
        GLES10.glEnable(GLES10.GL_BLEND);
        GLES10.glEnable(GLES10.GL_LINE_SMOOTH);
        GLES10.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_NICEST);

        // Line width
        GLES10.glLineWidth(4f);

        // Load shader programs
        streamingProgram = shaderLoader.loadProgram("StreamingVert.glsl", "StreamingFrag.glsl");
        // If either program fails to link, loadProgram returns 0 and the styles below carry that
        // id.
        basicProgram = shaderLoader.loadProgram("BasicVert.glsl", "BasicFrag.glsl");

        // Set up styles
        DrawStyle darkGridStyle = new DrawStyle(new Color(0.1f, 0.1f, 0.1f, 1.0f), basicProgram);
        // Both grid styles use the basic program and both chart styles the streaming one, so
        // SceneDrawer switches programs twice per frame: once to reach the charts and once back to
        // the grid at the next frame.
        DrawStyle lightGridStyle = new DrawStyle(new Color(0.4f, 0.4f, 0.4f, 1.0f), basicProgram);

        DrawStyle ecgStyle = new DrawStyle(new Color(0.0f, 1.0f, 0.0f, 1.0f), streamingProgram);
        DrawStyle respirationStyle = new DrawStyle(new Color(1.0f, 1.0f, 0.0f, 1.0f), streamingProgram);

        // Create objects to be rendered. A recreated surface starts from an empty queue, since
        // the objects queued for the old context hold its GL ids.
        renderQueue.getDrawables().clear();

        // Horizontal gridlines
        renderQueue.add(new HorizontalGuide(geometryFactory, darkGridStyle, 0.75f));
        // The light lines at ±0.5 sit on the two chart origins, and the dark lines mark the
        // quarters between them.
        renderQueue.add(new HorizontalGuide(geometryFactory, lightGridStyle, 0.5f));
        renderQueue.add(new HorizontalGuide(geometryFactory, darkGridStyle, 0.25f));
        renderQueue.add(new HorizontalGuide(geometryFactory, darkGridStyle, -0.25f));
        renderQueue.add(new HorizontalGuide(geometryFactory, lightGridStyle, -0.5f));
        renderQueue.add(new HorizontalGuide(geometryFactory, darkGridStyle, -0.75f));

        // Vertical gridlines
        renderQueue.add(new VerticalGuide(geometryFactory, darkGridStyle, 0.75f));
        renderQueue.add(new VerticalGuide(geometryFactory, darkGridStyle, 0.5f));
        renderQueue.add(new VerticalGuide(geometryFactory, darkGridStyle, 0.25f));
        renderQueue.add(new VerticalGuide(geometryFactory, darkGridStyle, -0.25f));
        renderQueue.add(new VerticalGuide(geometryFactory, darkGridStyle, -0.5f));
        renderQueue.add(new VerticalGuide(geometryFactory, darkGridStyle, -0.75f));
        // The horizontal zero line divides the ECG half from the respiration half.
        renderQueue.add(new HorizontalGuide(geometryFactory, darkGridStyle, 0.0f)); // zero line
        renderQueue.add(new VerticalGuide(geometryFactory, lightGridStyle, 0.0f)); // zero line

        // Charts
        renderQueue.add(new StreamingChart(geometryFactory, ecgStyle, 500, 0.5f, ecgBuffer));
        // The charts are queued last so they draw over the grid. Each has 500 vertices, with ECG
        // around y = 0.5 and respiration around y = -0.5. At the 500 Hz base rate ECG spans about
        // 1 s, and respiration at 25 Hz about 20 s.
        renderQueue.add(new StreamingChart(geometryFactory, respirationStyle, 500, -0.5f, respirationBuffer));

        // Clear color
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Set first frame time
        lastFrameTime = System.nanoTime();
    }
}
