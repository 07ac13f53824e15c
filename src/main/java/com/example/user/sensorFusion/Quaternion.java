package com.example.user.sensorFusion;

/**
 * A rotation quaternion stored as x, y, z, w (w last), as SensorManager reads a rotation vector.
 */
public class Quaternion {
    private final float[] points = {0f, 0f, 0f, 1f};

    public void setXYZW(float x, float y, float z, float w) {
        points[0] = x;
        points[1] = y;
        points[2] = z;
        points[3] = w;
    }

    public void set(Quaternion quat) {
        System.arraycopy(quat.points, 0, points, 0, 4);
    }

    public void copyVec4(Quaternion quat) {
        set(quat);
    }

    public void setX(float x) {
        points[0] = x;
    }

    public void setY(float y) {
        points[1] = y;
    }

    public void setZ(float z) {
        points[2] = z;
    }

    public void setW(float w) {
        points[3] = w;
    }

    public float w() {
        return points[3];
    }

    public void w(float w) {
        points[3] = w;
    }

    /** The backing array, x, y, z, w. */
    public float[] array() {
        return points;
    }

    public float dotProduct(Quaternion quat) {
        float[] q = quat.points;
        return points[0] * q[0] + points[1] * q[1] + points[2] * q[2] + points[3] * q[3];
    }

    /** output = this × input (Hamilton product); output may be input. */
    public void multiplyByQuat(Quaternion input, Quaternion output) {
        float ax = points[0], ay = points[1], az = points[2], aw = points[3];
        float[] b = input.points;
        output.setXYZW(aw * b[0] + ax * b[3] + ay * b[2] - az * b[1],
                aw * b[1] - ax * b[2] + ay * b[3] + az * b[0],
                aw * b[2] + ax * b[1] - ay * b[0] + az * b[3],
                aw * b[3] - ax * b[0] - ay * b[1] - az * b[2]);
    }

    /**
     * output = the rotation t of the way from this one to target, along the shorter arc
     * (q and -q are the same rotation).
     */
    public void slerp(Quaternion target, Quaternion output, float t) {
        float dot = dotProduct(target);
        float sign = 1f;
        if (dot < 0f) {
            dot = -dot;
            sign = -1f;
        }
        // linear weights serve nearly equal rotations, where sin(angle) is about 0
        float a = 1f - t, b = t;
        if (dot < 0.9995f) {
            double angle = Math.acos(dot);
            double sin = Math.sin(angle);
            a = (float) (Math.sin((1f - t) * angle) / sin);
            b = (float) (Math.sin(t * angle) / sin);
        }
        b *= sign;
        float[] q = target.points;
        output.setXYZW(a * points[0] + b * q[0], a * points[1] + b * q[1],
                a * points[2] + b * q[2], a * points[3] + b * q[3]);
    }
}
