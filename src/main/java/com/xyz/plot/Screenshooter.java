/*
 * Saves the frame just drawn as a PNG in the app's pictures folder and tells the user where it
 * went. takeScreenshot must run on the GL thread right after drawing, since it reads the pixels
 * back from GL.
 */
package com.xyz.plot;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Screenshooter {
	Context context;
	Toaster toaster;
	
	public Screenshooter(GLSurfaceView view, Context context, Toaster toaster)
	{
		this.context = context;
		this.toaster = toaster;
	}
	
	public void takeScreenshot(int width, int height)
	{
		ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
		
		// GL's rows start at the bottom, and its bytes are RGBA where Bitmap wants ARGB.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 4;
				pixels[(height - 1 - y) * width + x] = (rgba.get(i + 3) & 0xff) << 24 | (rgba.get(i) & 0xff) << 16
						| (rgba.get(i + 1) & 0xff) << 8 | (rgba.get(i + 2) & 0xff);
			}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			toaster.toast(R.string.error_access);
			return;
		}
		
		File file = new File(dir, "plot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
				throw new IOException("PNG compression failed");
		} catch (IOException ex) {
			Log.e("Screenshooter", "cannot write " + file, ex);
			// Leaves no half-written file behind.
			file.delete();
			toaster.toast(R.string.error_access);
			return;
		}
		
		toaster.toast(R.string.photo, file.getAbsolutePath());
	}
}
