/*
 * Checks Figure geometry in four parts. setPosition turns bearing, elevation and distance into
 * coordinates, and ObjBoxLoader builds a flat icon box from a bitmap. Vector3's three axis
 * rotations are compared with android.opengl.Matrix rotations, and GLES.normalM must keep a normal
 * perpendicular to its surface under a non-uniform scale.
 */
package com.example.user.objloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FigureTest {
    @Test
    public void setPositionPlacesByBearingAndElevation() {
        Figure f = new Figure();
        // 10 m due east (bearing 90°, azimuth -90°), 1.6 m below the eye
        f.setPosition(Math.atan(-1.6 / 10), -Math.toRadians(90), 10f);

        // An elevation of atan(−1.6/10) over a distance of 10 gives a height of 10·tan = −1.6 and
        // x = −10 exactly. The distance is therefore measured along the ground, and east lands on
        // −x.
        assertArrayEquals(new float[]{-10f, -1.6f, 0f}, new float[]{f.posX, f.posY, f.posZ}, 1e-5f);
        // √104 ≈ 10.198, which is √(10² + 2²).
        assertEquals((float) Math.sqrt(104), f.distance(2f), 1e-5f);
    }

    @Test
    public void iconBoxFollowsTheBitmapsAspect() {
        Figure f = ObjBoxLoader.load(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

        // The 200 × 100 bitmap gives a box 2 wide and 1 high, keeping the 2:1 ratio, and less than
        // 0.1 deep.
        assertEquals(2f, f.w, 0f);
        assertEquals(1f, f.h, 0f);
        assertTrue(f.l < 0.1f);
        assertEquals("icon.png", f.materials.get(0).texture2.texpic);
        // the front faces +z, and the image's left column is at -x
        float[] n = f.normals.get(0), t = f.texcoords.get(0), v = f.vertices.get(0);
        assertArrayEquals(new float[]{0f, 0f, 1f, -1f, 0f}, new float[]{n[0], n[1], n[2], v[0], t[0]}, 0f);
    }

    @Test
    public void vectorRotationsAgreeWithMatrixRotations() {
        Vector3 v = new Vector3(1f, 2f, 3f);
        float a = 0.7f;
        // Each method is compared with a matrix rotation by the same angle about one axis:
        // rotateXnegZ about y, rotateZnegY about x and rotateXY about z. setRotateM takes degrees,
        // hence the conversion.
        Vector3[] turned = {v.rotateXnegZ(a), v.rotateZnegY(a), v.rotateXY(a)};
        float[][] axes = {{0, 1, 0}, {1, 0, 0}, {0, 0, 1}};
        for (int i = 0; i < 3; i++) {
            float[] m = new float[16], r = new float[4];
            Matrix.setRotateM(m, 0, (float) Math.toDegrees(a), axes[i][0], axes[i][1], axes[i][2]);
            Matrix.multiplyMV(r, 0, m, 0, new float[]{1f, 2f, 3f, 1f}, 0);
            assertArrayEquals(new float[]{r[0], r[1], r[2]}, new float[]{turned[i].x, turned[i].y, turned[i].z}, 1e-5f);
        }
    }

    @Test
    public void normalMatrixKeepsNormalsPerpendicular() {
        float[] mv = new float[16], n = new float[16], rn = new float[4], rt = new float[4];
        Matrix.setRotateM(mv, 0, 30f, 0f, 0f, 1f);
        Matrix.scaleM(mv, 0, 2f, 1f, 1f);
        // mv scales x by 2 first and then turns the result 30° about z.
        GLES.normalM(n, mv);
        // the plane x = y: its normal and a tangent stay perpendicular once turned and stretched
        Matrix.multiplyMV(rn, 0, n, 0, new float[]{1f, -1f, 0f, 0f}, 0);
        Matrix.multiplyMV(rt, 0, mv, 0, new float[]{1f, 1f, 0f, 0f}, 0);
        // With mv alone, the normal would become R(2, −1, 0) and the tangent R(2, 1, 0), whose dot
        // product is 4 − 1 = 3. Scaling x by 0.5 instead, as the inverse transpose does, gives
        // (0.5, −1)·(2, 1) = 0. The w of 0 keeps translation out of both products.
        assertEquals(0f, rn[0] * rt[0] + rn[1] * rt[1] + rn[2] * rt[2], 1e-6f);
    }
}
