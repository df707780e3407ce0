/*
 * Builds a triangle strip that covers the whole -1..1 square with vertical pairs of vertices at
 * evenly spaced x, and draws it through attribute 0.
 */
package com.xyz.plot;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DrawGraph {
    float data[];
    FloatBuffer buffer;

    public DrawGraph() {
        int vcount = 4;

        data = new float[vcount * 4];

        for (int i = 0; i < vcount; i++) {
            // Spreads i over -1..1; with vcount 4 the x values are -1, -1/3, 1/3 and 1, each used
            // for a bottom (y -1) and top (y 1) vertex.
            data[i * 4 + 0] = i * 1.0f / (vcount - 1) * 2 - 1;
            data[i * 4 + 1] = -1;
            data[i * 4 + 2] = i * 1.0f / (vcount - 1) * 2 - 1;
            data[i * 4 + 3] = 1;
        }

        buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        ((Buffer) buffer).position(0);
    }

    public void draw() {
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 2, buffer);
        // 16 floats / 2 gives 8 strip vertices, that is 6 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, data.length / 2);
    }
}
