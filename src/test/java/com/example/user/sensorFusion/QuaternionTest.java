package com.example.user.sensorFusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuaternionTest {
    private static final float H = (float) Math.sqrt(0.5);

    private static Quaternion quat(float x, float y, float z, float w) {
        Quaternion q = new Quaternion();
        q.setXYZW(x, y, z, w);
        return q;
    }

    @Test
    public void productComposesTurnsIntoItsInput() {
        Quaternion aboutX = quat(H, 0f, 0f, H);
        // 90° about z after 90° about x is 120° about (1, 1, 1)
        quat(0f, 0f, H, H).multiplyByQuat(aboutX, aboutX);
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f, 0.5f}, aboutX.array(), 1e-6f);
    }

    @Test
    public void slerpRunsFromStartToTarget() {
        Quaternion start = new Quaternion(), target = quat(0f, 0f, H, H), out = new Quaternion();
        start.slerp(target, out, 0f);
        assertArrayEquals(start.array(), out.array(), 1e-6f);
        start.slerp(target, out, 1f);
        assertArrayEquals(target.array(), out.array(), 1e-6f);
        // halfway is 45° about z
        start.slerp(target, out, 0.5f);
        float s = (float) Math.sin(Math.PI / 8), c = (float) Math.cos(Math.PI / 8);
        assertArrayEquals(new float[]{0f, 0f, s, c}, out.array(), 1e-6f);
        // toward -target, the same rotation, it takes the same short way
        start.slerp(quat(0f, 0f, -H, -H), out, 0.5f);
        assertArrayEquals(new float[]{0f, 0f, s, c}, out.array(), 1e-6f);
        // equal rotations stay put
        target.slerp(target, out, 0.3f);
        assertArrayEquals(target.array(), out.array(), 1e-6f);
    }

    @Test
    public void dotProductOfEqualAndOppositeOrientations() {
        Quaternion q = quat(0.5f, 0.5f, 0.5f, 0.5f);
        assertEquals(1f, q.dotProduct(quat(0.5f, 0.5f, 0.5f, 0.5f)), 1e-6f);
        // -q is the same orientation, which is why the fusion compares |dot|
        assertEquals(-1f, q.dotProduct(quat(-0.5f, -0.5f, -0.5f, -0.5f)), 1e-6f);
    }
}
