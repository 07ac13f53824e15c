package com.example.user.objloader;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The figure of a character shown by its icon: a thin upright box, 1 high and as wide as the
 * bitmap's aspect, standing on y = 0 with the bitmap on its front (+z) and back.
 */
public class ObjBoxLoader {
    private static final String TEXPIC = "icon.png";
    private static final float THICKNESS = 0.04f;

    // each face's corners counter-clockwise from outside: x (times half the width), y, z (times
    // half the thickness), u, v; the edges take the border pixels of the image
    private static final float[][] FACES = {
            {-1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, -1, 1, 1, 0, 0},
            {1, 0, -1, 0, 1, -1, 0, -1, 1, 1, -1, 1, -1, 1, 0, 1, 1, -1, 0, 0},
            {1, 0, 1, 1, 1, 1, 0, -1, 1, 1, 1, 1, -1, 1, 0, 1, 1, 1, 1, 0},
            {-1, 0, -1, 0, 1, -1, 0, 1, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, 0, 0},
            {-1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, -1, 1, 0, -1, 1, -1, 0, 0},
            {-1, 0, -1, 0, 1, 1, 0, -1, 1, 1, 1, 0, 1, 1, 1, -1, 0, 1, 0, 1}};

    public static Figure load(Bitmap bitmap) {
        final Figure figure = new Figure();
        figure.w = (float) bitmap.getWidth() / bitmap.getHeight();
        figure.h = 1f;
        figure.l = THICKNESS;
        figure.center = new Vector3(0f, 0.5f, 0f);

        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        figure.textures.put(TEXPIC, png.toByteArray());
        final Material2 material = new Material2();
        material.ambient = new float[]{1f, 1f, 1f, 1f};
        material.diffuse = new float[]{1f, 1f, 1f, 1f};
        material.texture2.texpic = TEXPIC;

        final ArrayList<float[]> corners = new ArrayList<float[]>();
        for (float[] face : FACES) {
            final float[][] c = new float[4][];
            for (int i = 0; i < 4; i++) {
                final int k = i * 5;
                c[i] = new float[]{face[k] * figure.w / 2f, face[k + 1], face[k + 2] * THICKNESS / 2f, 0f, 0f, 0f,
                        face[k + 3], face[k + 4]};
            }
            final Vector3 n = new Vector3(c[1][0] - c[0][0], c[1][1] - c[0][1], c[1][2] - c[0][2])
                    .cross(new Vector3(c[2][0] - c[1][0], c[2][1] - c[1][1], c[2][2] - c[1][2]));
            n.normalize();
            for (float[] corner : c) {
                corner[3] = n.x;
                corner[4] = n.y;
                corner[5] = n.z;
            }
            for (int i : new int[]{0, 1, 2, 0, 2, 3}) corners.add(c[i]);
        }
        figure.addPart(material, corners);
        return figure;
    }
}
