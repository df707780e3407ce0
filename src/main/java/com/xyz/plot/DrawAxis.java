/*
 * Holds two line segments along the x and y axes, each from -100 to 100, in a direct native-order
 * float buffer, and draws them as GL_LINES through vertex attribute 0.
 */
package com.xyz.plot;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DrawAxis {
    FloatBuffer buffer;

    public DrawAxis() {
        // 4 vertices × 2 floats × 4 bytes; native byte order is what GL expects.
        buffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        buffer.put(new float[]
                {
                        -100.0f, 0,
                        100.0f, 0,
                        0, 100.0f,
                        0, -100.0f
                });
        ((Buffer) buffer).position(0);
    }

    public void draw() {
        // Stride of 8 bytes means two packed floats per vertex; the buffer position was reset to 0
        // so GL reads from the first vertex.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 2, buffer);
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 4);
    }
}
