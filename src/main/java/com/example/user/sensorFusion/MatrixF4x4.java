package com.example.user.sensorFusion;

/** A 4x4 matrix in the column-major float[16] that SensorManager and OpenGL use. */
public class MatrixF4x4 {
    public float[] matrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
}
