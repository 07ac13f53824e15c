package com.example.user.objloader;

import java.io.Serializable;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A model: its triangles grouped by material, the texture images they use, its size and centre
 * in model units, and where it stands in the world (metres; x west, y up, z north).
 */
public class Figure implements Serializable {
    private static final long serialVersionUID = 1L;

    public float w, h, l;
    public Vector3 center;
    public float posX, posY, posZ;
    public float maxradius_mm;

    // one entry per material: xyz, normal xyz and texture uv of each triangle corner
    final ArrayList<Material2> materials = new ArrayList<Material2>();
    final ArrayList<float[]> vertices = new ArrayList<float[]>();
    final ArrayList<float[]> normals = new ArrayList<float[]>();
    final ArrayList<float[]> texcoords = new ArrayList<float[]>();
    // image file bytes by Texture2.texpic
    final HashMap<String, byte[]> textures = new HashMap<String, byte[]>();

    // GL-side copies, made when first drawn
    transient FloatBuffer[] buffers;
    transient HashMap<String, Integer> textureIds;

    /** Pick radius: half the largest extent, scaled to a real height of heightMm. */
    public void max_radius_mm(float heightMm) {
        maxradius_mm = Math.max(w, Math.max(h, l)) / 2f * heightMm / h;
    }

    /** Places the figure at that elevation and azimuth (radians) and horizontal distance (m). */
    public void setPosition(double elevation, double azimuth, float distance) {
        posX = (float) (distance * Math.sin(azimuth));
        posY = (float) (distance * Math.tan(elevation));
        posZ = (float) (distance * Math.cos(azimuth));
    }

    /** Distance (m) from the eye, dy being the eye's height above the figure's aim point. */
    public float distance(float dy) {
        return (float) Math.sqrt(posX * posX + posZ * posZ + dy * dy);
    }

    /** Adds the triangles of one material; each corner is x, y, z, nx, ny, nz, u, v. */
    void addPart(Material2 material, List<float[]> corners) {
        float[] v = new float[corners.size() * 3], n = new float[v.length], t = new float[corners.size() * 2];
        for (int i = 0; i < corners.size(); i++) {
            float[] c = corners.get(i);
            System.arraycopy(c, 0, v, i * 3, 3);
            System.arraycopy(c, 3, n, i * 3, 3);
            System.arraycopy(c, 6, t, i * 2, 2);
        }
        materials.add(material);
        vertices.add(v);
        normals.add(n);
        texcoords.add(t);
    }
}
