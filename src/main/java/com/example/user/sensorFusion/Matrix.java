/*
 * Static wrappers that hand invertM and multiplyMV, with the same arrays and offsets, straight to
 * android.opengl.Matrix, so the sensor fusion code calls them through its own package.
 */
package com.example.user.sensorFusion;

/** The matrix operations the sensor fusion needs, handed on to android.opengl.Matrix. */
public class Matrix {
    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        return android.opengl.Matrix.invertM(mInv, mInvOffset, m, mOffset);
    }

    public static void multiplyMV(float[] resultVec, int resultVecOffset, float[] lhsMat, int lhsMatOffset,
                                  float[] rhsVec, int rhsVecOffset) {
        android.opengl.Matrix.multiplyMV(resultVec, resultVecOffset, lhsMat, lhsMatOffset, rhsVec, rhsVecOffset);
    }
}
