/*
 * Tessellates the -1..1 square into a size × size grid of cells, each split into two triangles,
 * stored as plain non-indexed vertex pairs. The constructor fills vertexData through put, which
 * advances vertexIndex. draw sends the whole array as GL_TRIANGLES through attribute 0.
 */
package com.xyz.plot;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class DrawPlane {
    float[] vertexData;
    int vertexIndex;
    FloatBuffer vertexBuffer;
    int size = 256;
    IntBuffer indexBuffer;

    public DrawPlane() {
        int d = size;

        // Cells × 6 vertices × 2 floats; with size 256 this is 786432 floats, and put must be
        // called exactly 256 × 256 × 6 times to fill it.
        vertexData = new float[d * 6 * d * 2];
        vertexIndex = 0;
        for (int y = 0; y < d; y++)
            for (int x = 0; x < d; x++) {
                put(x + 0, y + 0);
                put(x + 1, y + 0);
                put(x + 0, y + 1);

                put(x + 1, y + 0);
                put(x + 1, y + 1);
                put(x + 0, y + 1);
            }

        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * Maps a grid coordinate 0..size to -1..1, e.g. 128 → 0 and 256 → 1, and appends both
     * coordinates at vertexIndex.
     */
    void put(int x, int y) {
        vertexData[vertexIndex++] = x * 2.0f / size - 1;
        vertexData[vertexIndex++] = y * 2.0f / size - 1;
    }

    public void draw() {
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 2, vertexBuffer);
        // 786432 / 2 = 393216 vertices, or 131072 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexData.length / 2);
    }
}
