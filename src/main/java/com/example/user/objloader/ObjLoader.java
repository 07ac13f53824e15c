/*
 * Parses an OBJ file by first splitting it into token arrays, then dispatching on each line's
 * keyword. Positions, texture coordinates and normals are gathered into lists. mtllib reads the
 * MTL at once into a name-to-material map and stores texture bytes in the figure. usemtl switches
 * the current material, and each face is fanned into triangles and appended to that material's
 * part. At the end each part is added to the figure in order of first use, and the size and centre
 * come from the bounding box of every position.
 */
package com.example.user.objloader;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a Wavefront OBJ with its MTL (Ka, Kd, Ks, Ns, d or Tr, map_Kd) into a Figure; the
 * MTL and texture files are named relative to the OBJ's folder. A path ending "@Assets"
 * names an asset of GLES.context.
 */
public class ObjLoader {
    /**
     * Stripped from the path before opening, so the asset is looked up without it.
     */
    private static final String ASSETS = "@Assets";

    public static Figure load(String path) throws IOException {
        final boolean asset = path.endsWith(ASSETS);
        if (asset) path = path.substring(0, path.length() - ASSETS.length());
        // Keeps the trailing slash: "models/cat.obj" gives "models/"; a path with no slash gives
        // "", so names resolve from the working directory or the asset root.
        final String dir = path.substring(0, path.lastIndexOf('/') + 1);
        final Figure figure = new Figure();
        final ArrayList<float[]> v = new ArrayList<float[]>(), vt = new ArrayList<float[]>(), vn = new ArrayList<float[]>();
        final Map<String, Material2> materials = new HashMap<String, Material2>();
        // triangle corners per material, in order of first use
        final Map<Material2, ArrayList<float[]>> parts = new LinkedHashMap<Material2, ArrayList<float[]>>();
        // Faces before any usemtl go into this default material, which is shared until a usemtl
        // appears.
        Material2 material = new Material2();

        for (String[] t : lines(open(path, asset))) {
            if (t[0].equals("v")) {
                v.add(floats(t));
            } else if (t[0].equals("vt")) {
                vt.add(floats(t));
            } else if (t[0].equals("vn")) {
                vn.add(floats(t));
            } else if (t[0].equals("mtllib")) {
                // The MTL is read the moment this line is met, so only usemtl lines after it find
                // its materials; only the first file name is read.
                readMtl(figure, materials, dir, t[1], asset);
            } else if (t[0].equals("usemtl")) {
                // Material2 does not override equals, so parts is keyed by identity: an unknown
                // name used twice makes two separate parts.
                material = materials.containsKey(t[1]) ? materials.get(t[1]) : new Material2();
            } else if (t[0].equals("f")) {
                if (!parts.containsKey(material)) parts.put(material, new ArrayList<float[]>());
                // a polygon is split into a fan of triangles around its first corner
                for (int i = 2; i + 1 < t.length; i++) {
                    // Example: "f 1 2 3 4" gives (1,2,3) then (1,3,4); a face with fewer than
                    // three corners adds nothing.
                    triangle(parts.get(material), v, vt, vn, t[1], t[i], t[i + 1]);
                }
            }
        }
        for (Map.Entry<Material2, ArrayList<float[]>> part : parts.entrySet()) {
            figure.addPart(part.getKey(), part.getValue());
        }

        // Bounds cover every v line, including positions no face uses; with no v lines, min stays
        // at MAX_VALUE and max at -MAX_VALUE, so the sizes come out negative infinite.
        final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] p : v) {
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        figure.w = max[0] - min[0];
        figure.h = max[1] - min[1];
        figure.l = max[2] - min[2];
        // Midpoint of the bounding box, not the average of the positions.
        figure.center = new Vector3((min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f);
        return figure;
    }

    private static void readMtl(Figure figure, Map<String, Material2> materials, String dir, String name,
                                boolean asset) throws IOException {
        // Each property line applies to the material of the latest newmtl.
        Material2 m = null;
        for (String[] t : lines(open(dir + name, asset))) {
            if (t[0].equals("newmtl")) {
                m = new Material2();
                materials.put(t[1], m);
            } else if (t[0].equals("Ka")) {
                m.ambient = color(t);
            } else if (t[0].equals("Kd")) {
                m.diffuse = color(t);
            } else if (t[0].equals("Ks")) {
                m.specular = color(t);
            } else if (t[0].equals("Ns")) {
                m.shininess = Float.parseFloat(t[1]);
            } else if (t[0].equals("d")) {
                // d is opacity and Tr is transparency, so "d 0.75" stores 0.25; if a material has
                // both, the later line wins.
                m.transparency = 1f - Float.parseFloat(t[1]);
            } else if (t[0].equals("Tr")) {
                m.transparency = Float.parseFloat(t[1]);
            } else if (t[0].equals("map_Kd")) {
                // options may come first; the file name is last
                m.texture2.texpic = t[t.length - 1];
                // The texture bytes are stored under the name as written, so two materials naming
                // the same file share one entry.
                final InputStream in = open(dir + m.texture2.texpic, asset);
                figure.textures.put(m.texture2.texpic, IOUtils.toByteArray(in));
                in.close();
            }
        }
    }

    /** Adds a triangle of three "v[/vt][/vn]" corners; corners without a normal get the face's. */
    private static void triangle(ArrayList<float[]> out, ArrayList<float[]> v, ArrayList<float[]> vt,
                                 ArrayList<float[]> vn, String... corners) {
        // Eight floats per corner (xyz, normal, uv); a corner without a vt keeps uv 0, 0.
        final float[][] c = new float[3][8];
        final boolean[] noNormal = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // "1//3" splits to ["1", "", "3"] (a normal but no uv); "1/2" gives two parts (no
            // normal); "1" gives one.
            final String[] idx = corners[i].split("/");
            System.arraycopy(v.get(index(idx[0], v.size())), 0, c[i], 0, 3);
            noNormal[i] = idx.length < 3;
            if (!noNormal[i]) System.arraycopy(vn.get(index(idx[2], vn.size())), 0, c[i], 3, 3);
            if (idx.length > 1 && idx[1].length() > 0) {
                final float[] uv = vt.get(index(idx[1], vt.size()));
                c[i][6] = uv[0];
                // OBJ's v runs up from the image's bottom row, GL's t down from its top row
                c[i][7] = 1f - uv[1];
            }
        }
        final Vector3 a = new Vector3(c[1][0] - c[0][0], c[1][1] - c[0][1], c[1][2] - c[0][2]);
        // (c1 − c0) × (c2 − c0) points outward for counter-clockwise corners; this normal is given
        // only to corners that lack their own.
        final Vector3 n = a.cross(new Vector3(c[2][0] - c[0][0], c[2][1] - c[0][1], c[2][2] - c[0][2]));
        n.normalize();
        for (int i = 0; i < 3; i++) {
            if (noNormal[i]) {
                c[i][3] = n.x;
                c[i][4] = n.y;
                c[i][5] = n.z;
            }
            out.add(c[i]);
        }
    }

    /** OBJ indices count from 1, or back from the end when negative. */
    private static int index(String s, int size) {
        final int i = Integer.parseInt(s);
        // Example: "3" gives 2, while "-1" with 10 entries gives 9, the last.
        return i < 0 ? size + i : i - 1;
    }

    private static float[] floats(String[] t) {
        // Takes every token after the keyword, so a v with a w gives four floats, of which only
        // the first three are used.
        final float[] f = new float[t.length - 1];
        for (int i = 0; i < f.length; i++) f[i] = Float.parseFloat(t[i + 1]);
        return f;
    }

    private static float[] color(String[] t) {
        // Only r, g, b are read; alpha is always 1, since transparency is kept separately in
        // Material2.
        return new float[]{Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3]), 1f};
    }

    private static InputStream open(String path, boolean asset) throws IOException {
        return asset ? GLES.context.getAssets().open(path) : new FileInputStream(path);
    }

    /** The non-empty, non-comment lines of a text stream, split at white space. */
    private static ArrayList<String[]> lines(InputStream in) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        final ArrayList<String[]> lines = new ArrayList<String[]>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Only whole-line comments are skipped; after the trim, t[0] is always the keyword.
            if (line.length() > 0 && !line.startsWith("#")) lines.add(line.split("\\s+"));
        }
        reader.close();
        return lines;
    }
}
