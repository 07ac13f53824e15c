package com.example.user.objloader;

import java.io.Serializable;

public class Vector3 implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** this = a - b */
    public void sub(Vector3 a, Vector3 b) {
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public void normalize() {
        multiply_self(1f / length());
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3 cross(Vector3 v) {
        return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public Vector3 multiply(float f) {
        return new Vector3(x * f, y * f, z * f);
    }

    public void multiply_self(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    // Turns by angle (radians) in the named plane, from its first axis toward its second:
    // X toward -Z is a turn about +Y, Z toward -Y about +X, X toward Y about +Z.

    public Vector3 rotateXnegZ(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Vector3(x * c + z * s, y, z * c - x * s);
    }

    public Vector3 rotateZnegY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Vector3(x, y * c - z * s, y * s + z * c);
    }

    public Vector3 rotateXY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Vector3(x * c - y * s, x * s + y * c, z);
    }
}
