/*
 * Renders up to eight 2D formula graphs and one 3D surface with OpenGL ES 2.0, drawing a frame
 * only when requestRender is called. Gestures and the setters change view state on the UI thread
 * and then request a frame, and onDrawFrame reads that state on the GL thread. A formula change
 * only marks its slot dirty; the slot's shader is rebuilt lazily inside the next onDrawFrame,
 * where a GL context is current. onSurfaceCreated must run before the first frame, because it
 * builds lineShader and marks every slot for compilation.
 */
package com.xyz.plot;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlotView extends GLSurfaceView implements GLSurfaceView.Renderer{
	DrawAxis drawAxis = new DrawAxis();
	DrawGrid drawGrid = new DrawGrid();
	DrawGraph drawGraph = new DrawGraph();
	DrawPlane drawPlane = new DrawPlane();
	
	static final int graphs2d = 8; //number of supported 2d functions
	/**
	 * Slots 0 to graphs2d-1 hold 2D formulas; the one extra slot, index graphs2d, holds the 3D
	 * formula.
	 */
	static final int graphs = graphs2d + 1; 
	
	String formulas[] = new String[graphs];
	Shader shaders[] = new Shader[graphs];
	boolean dirty[] = new boolean[graphs];
	
	boolean doScreenshot = false;
	
	int dimensions;
	int width, height;
	float viewX, viewY, viewZ;
	float view3dist, view3tilt, view3pan;
	
	Shader lineShader;
	
	Compiler compiler;
	Screenshooter screenshooter;
	
	/**
	 * The capture happens at the end of the next onDrawFrame, after all graphs are drawn.
	 */
	public void takeScreenshot() {
		doScreenshot = true;
		requestRender();
	}
	
	public void setDimensions(int dim){
		dimensions = dim;
		requestRender();
	}
	
	public void resetView()
	{
		viewX = 0;
		viewY = 0;
		viewZ = .1f;
		
		view3dist = 7;
		view3pan = -30;
		view3tilt = 30;
		
		requestRender();
	}
	
	public PlotView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		compiler = new Compiler(context);
		
		// Layout editors have no GL context, so GL setup and gestures are skipped, but compiler is
		// still created.
		if(isInEditMode())
			return; // no opengl context present

		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		
		resetView();
		
		screenshooter = new Screenshooter(this, context, new Toaster(context));

		final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY)
			{
				// Integer half of the longer side, e.g. 960 for 1080x1920; in 3D a drag of 960
				// pixels turns the camera 180 degrees (960*90/960*2), and in 2D at viewZ .1 it
				// pans by 10 units.
				final float div = Math.max(width, height)/2;
				
				if (dimensions == 2)
				{
					viewX += distanceX / viewZ / div;
					viewY -= distanceY / viewZ / div;
				}

				if (dimensions == 3)
				{
					view3pan -= distanceX * 90 / div * 2;
					view3tilt -= distanceY * 90 / div * 2;
				}
				
				clampView();
				requestRender();

				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
		
		final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector)
			{
				// Only the current mode's state changes, so the other mode keeps its view for when
				// it is shown again.
				if (dimensions == 2)
					viewZ *= scaleGestureDetector.getScaleFactor();
				
				if (dimensions == 3)
					view3dist /= scaleGestureDetector.getScaleFactor();
					
				clampView();
				requestRender();
				
				return true;
			}
		});
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Both detectors see every event, so drags and pinches come from the same stream.
				gestureDetector.onTouchEvent(motionEvent);
				scaleGestureDetector.onTouchEvent(motionEvent);
				
				return true;
			}
		});
	}
	
	void setFormula(int i, String s){
		// Blank or whitespace-only text becomes null, so compileShader releases the slot's shader
		// and leaves it empty, and the draw loop skips it.
		if (s != null && s.trim().equals(""))
			s = null;
		
		formulas[i] = s;
		dirty[i] = true;
		
		requestRender();
	}
	
	/**
	 * Keeps tilt within ±89.9 degrees so the camera never looks along the up vector (0,0,1) given
	 * to setLookAtM, where the view matrix degenerates; pan and distance are not limited.
	 */
	void clampView()
	{
		if (view3tilt > 90-.1f)
			view3tilt = 90-.1f;
		if (view3tilt < -90+.1f)
			view3tilt = -90+.1f;
	}
	
	/**
	 * Must run on the GL thread because it deletes and creates programs; it is called for every
	 * slot each frame and does nothing unless the slot is dirty, so a slot is rebuilt once per
	 * change.
	 */
	void compileShader(int slot, boolean is3d)
	{
		if (dirty[slot])
		{
			dirty[slot] = false;
			
			if (shaders[slot] != null)
			{
				shaders[slot].release();
				shaders[slot] = null;
			}

			String s = formulas[slot];
			if (s != null)
				shaders[slot] = compiler.compile(formulas[slot], is3d);
		}
	}
	
	float[] matView = new float[16];
	float[] matProjection = new float[16];
	float[] matViewProjection = new float[16];

	@Override
	public void onDrawFrame(GL10 gl) {
		Log.i("PlotView", "render");
		
		GLES20.glViewport(0, 0, width, height);

		float viewW = viewZ;
		float viewH = viewZ;
		float transX = viewX;
		float transY = viewY;
		
		// scale the shorter screen axis so the visible area keeps its aspect ratio
		if (width > height)
			viewH = viewZ * width / height;
		else
			viewW = viewZ * height / width;
		
		GLES20.glClearColor(1, 1, 1, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		// 2D
		if (dimensions == 2) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			
			lineShader.bind();
			lineShader.uniform("Transform", transX, transY, viewW, viewH);
			lineShader.uniform("Line", 2.0f / viewW / width, 2.0f / viewH / height);

			drawGraph.draw();
		}
		
		// 3D
		float sx = (float)(view3dist * Math.cos(Math.toRadians(view3tilt)) * Math.sin(Math.toRadians(view3pan)));
		// The camera sits on a sphere of radius view3dist around the origin; the defaults (7, tilt
		// 30, pan -30) give about (-3.03, 5.25, 3.5).
		float sy = (float)(view3dist * Math.cos(Math.toRadians(view3tilt)) * Math.cos(Math.toRadians(view3pan)));
		float sz = (float)(view3dist * Math.sin(Math.toRadians(view3tilt)));
		
		Matrix.setLookAtM(matView, 0, sx, sy, sz, 0, 0, 0, 0, 0, 1);
		
		// Uses the size stored by onSurfaceChanged.
		Matrix2.perspectiveM(matProjection, 0, 40, 1.0f * width / height, 0.05f, 50);
		
		Matrix.multiplyMM(matViewProjection, 0, matProjection, 0, matView, 0);

		for (int i = 0; i < graphs; i++) {
			// Every slot is compiled even when its mode is not shown, so switching mode needs no
			// rebuild.
			boolean is3d = i >= graphs2d;
			
			compileShader(i, is3d);
			
			Shader shader = shaders[i];
			
			if (shader == null)
				continue;
			
			if (is3d) {
				if (dimensions == 3)
				{
					GLES20.glEnable(GLES20.GL_DEPTH_TEST);
					
					shaders[i].bind();
					shaders[i].uniform("View", sx, sy, sz);
					shaders[i].uniform("Light", sx, sy, sz);
					shaders[i].matrix("Transform", matViewProjection);
					shaders[i].uniform("Color", 1, 0, 0, 1);
	
					drawPlane.draw();
				}
			}
			else
				if (dimensions == 2) {
					GLES20.glDisable(GLES20.GL_DEPTH_TEST);
					GLES20.glLineWidth(3);
					shaders[i].bind();
					shaders[i].uniform("Transform", transX, transY, viewW, viewH);
					// Hue steps 45 degrees down from 240 and wraps: slot 0 gets 240, slot 1 195,
					// slot 7 285 (600-315).
					int c = Color.HSVToColor(new float[] { (600 - i * 360 / (graphs-1)) % 360, 1, .5f });
					shaders[i].uniform("Color", Color.red(c)/255.f, Color.green(c)/255.f, Color.blue(c)/255.f, 1);
					shaders[i].uniform("Line", 4.0f / viewW / width, 4.0f / viewH / height);
	
					drawGraph.draw();
			}
		}
		
		Log.i("PlotView", "shadercount:" + Shader.getShaderCount());

		if (doScreenshot)
		{
			doScreenshot = false;
			screenshooter.takeScreenshot(width, height);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// This runs again whenever the EGL context is recreated; old programs went with the old
		// context, so slots are nulled without release and marked dirty to rebuild on the next
		// frame.
		lineShader = new Shader(getContext().getString(R.string.linevs), getContext().getString(R.string.linefs));

		for (int i = 0; i < graphs; i++) {
			shaders[i] = null;
			dirty[i] = true;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		
		requestRender();

		Log.i("PlotView", "w:" + width + " h:" + height);
	}
}
