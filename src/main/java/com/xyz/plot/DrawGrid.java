/*
 * Builds grid lines one unit apart: for each offset i from 0 to 99 there are horizontal lines at y
 * = ±i and vertical lines at x = ±i, each spanning -100 to 100. They are drawn as GL_LINES from a
 * direct float buffer through attribute 0.
 */
package com.xyz.plot;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DrawGrid {
    float[] data;
    FloatBuffer buffer;

    public DrawGrid() {
        int extent = 100;

        // Per offset: 4 segments × 2 end points × 2 floats = 16 floats, so 1600 floats in all; at
        // i = 0 the ± pairs coincide on the axes.
        data = new float[extent * 4 * 4];

        for (int i = 0; i < extent; i++) {
            data[i * 16 + 0] = -extent;
            data[i * 16 + 1] = i;
            data[i * 16 + 2] = extent;
            data[i * 16 + 3] = i;

            data[i * 16 + 4] = -extent;
            data[i * 16 + 5] = -i;
            data[i * 16 + 6] = extent;
            data[i * 16 + 7] = -i;

            data[i * 16 + 8] = i;
            data[i * 16 + 9] = -extent;
            data[i * 16 + 10] = i;
            data[i * 16 + 11] = extent;

            data[i * 16 + 12] = -i;
            data[i * 16 + 13] = -extent;
            data[i * 16 + 14] = -i;
            data[i * 16 + 15] = extent;
        }

        buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        ((Buffer) buffer).position(0);
    }

    public void draw() {
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 2, buffer);
        // 1600 / 2 = 800 vertices, read in pairs as 400 segments.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, data.length / 2);
    }
}
