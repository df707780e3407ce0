/*
 * Fills 16 floats from offset with a column-major perspective projection for a vertical field of
 * view in degrees, an aspect ratio and near and far clip distances.
 */
package com.xyz.plot;

public class Matrix2 {
    public static void perspectiveM(float[] m, int offset, float fovy, float aspect, float zNear, float zFar) {
        // f = 1/tan(fovy/2), fovy in degrees
        float f = 1.0f / (float) Math.tan(fovy * (Math.PI / 360.0f));

        // Negative when zNear < zFar; equal distances make it infinite.
        float rangeReciprocal = 1.0f / (zNear - zFar);

        m[offset + 0] = f / aspect;
        m[offset + 1] = 0.0f;
        m[offset + 2] = 0.0f;
        m[offset + 3] = 0.0f;

        m[offset + 4] = 0.0f;
        m[offset + 5] = f;
        m[offset + 6] = 0.0f;
        m[offset + 7] = 0.0f;

        m[offset + 8] = 0.0f;
        m[offset + 9] = 0.0f;
        m[offset + 10] = (zFar + zNear) * rangeReciprocal;
        // Element 11, column 2 row 3, copies -z into w, which gives the perspective divide.
        m[offset + 11] = -1.0f;

        m[offset + 12] = 0.0f;
        m[offset + 13] = 0.0f;
        m[offset + 14] = 2.0f * zFar * zNear * rangeReciprocal;
        m[offset + 15] = 0.0f;
    }
}
