/*
 * Runs the OBJ loader and its .objx cache under Robolectric, and checks the Figure that comes back
 * rather than any step inside the loader. sample() points GLES.context at the test application
 * before it loads the bundled asset, and the third test later opens another asset through that
 * same context. The second test writes its own .obj and .mtl into the TemporaryFolder, which JUnit
 * gives fresh to each test. The third test writes the sample back out, reads it in again and
 * compares fields.
 */
package com.example.user.objloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ObjLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each component is compared within 1e-5, so small float rounding in the loader does not fail
     * the test.
     */
    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertArrayEquals(new float[]{x, y, z}, new float[]{v.x, v.y, v.z}, 1e-5f);
    }

    private static Figure sample() throws Exception {
        GLES.context = RuntimeEnvironment.getApplication();
        return ObjLoader.load("sample_obj.obj@Assets");
    }

    @Test
    public void assetModelHasItsSizesMaterialsAndTexture() throws Exception {
        Figure f = sample();

        assertEquals(0.5f, f.w, 1e-5f);
        assertEquals(1.6f, f.h, 1e-5f);
        assertEquals(0.4f, f.l, 1e-5f);
        assertVector(0f, 0.8f, 0f, f.center);
        assertEquals(2, f.materials.size());
        Material2 body = f.materials.get(0), head = f.materials.get(1);
        assertEquals("sample_obj/tex.png", body.texture2.texpic);
        assertEquals(20f, body.shininess, 0f);
        // 0x89 is the first byte of the PNG signature, so this checks that the texture file's own
        // bytes were stored under its path.
        assertEquals((byte) 0x89, f.textures.get("sample_obj/tex.png")[0]);
        assertEquals(null, head.texture2.texpic);
        assertArrayEquals(new float[]{0.95f, 0.75f, 0.6f, 1f}, head.diffuse, 0f);
        // six quads, two triangles each
        assertEquals(36 * 3, f.vertices.get(0).length);
        // OBJ's v = 0 (bottom row) becomes GL's t = 1
        assertArrayEquals(new float[]{0f, 1f}, new float[]{f.texcoords.get(0)[0], f.texcoords.get(0)[1]}, 0f);
        // the head gives no normals: its front face gets the face normal
        assertArrayEquals(new float[]{0f, 0f, 1f}, new float[]{f.normals.get(1)[0], f.normals.get(1)[1],
                f.normals.get(1)[2]}, 1e-6f);
    }

    @Test
    public void polygonWithRelativeIndicesAndTransparency() throws Exception {
        File dir = tmp.getRoot();
        FileWriter w = new FileWriter(new File(dir, "q.mtl"));
        // d 0.25 is an opacity, so the test expects transparency 1 − 0.25 = 0.75, while Tr 0.5 is
        // already a transparency and stays 0.5.
        w.write("newmtl a\nd 0.25\nnewmtl b\nTr 0.5\n");
        w.close();
        w = new FileWriter(new File(dir, "q.obj"));
        // With four vertices, f -4 -3 -2 -1 counts back from the last one and names vertices 1 to
        // 4, the same quad as f 1 2 3 4.
        w.write("mtllib q.mtl\nv 0 0 0\nv 2 0 0\nv 2 1 0\nv 0 1 -1\nusemtl a\nf -4 -3 -2 -1\nusemtl b\nf 1 2 3\n");
        w.close();
        Figure f = ObjLoader.load(new File(dir, "q.obj").getPath());

        assertEquals(0.75f, f.materials.get(0).transparency, 0f);
        assertEquals(0.5f, f.materials.get(1).transparency, 0f);
        // the quad became a fan of two triangles from its first corner
        assertArrayEquals(new float[]{0, 0, 0, 2, 0, 0, 2, 1, 0, 0, 0, 0, 2, 1, 0, 0, 1, -1},
                f.vertices.get(0), 0f);
        // The bounding sizes come out as follows: x spans 0..2, so w = 2; y spans 0..1, so h = 1;
        // z spans -1..0, so l = 1.
        assertVector(2f, 1f, 1f, new Vector3(f.w, f.h, f.l));
    }

    @Test
    public void objxCacheGivesTheFigureBack() throws Exception {
        Figure f = sample();
        f.max_radius_mm(1800f);
        String obj = new File(tmp.getRoot(), "m.obj").getPath();

        // Given a .obj path, the writer appends x and writes m.objx, which is why the loader opens
        // obj + "x".
        new Objx_writer(f, obj);
        Figure back = new Objx_loader(new FileInputStream(obj + "x")).getfigure();
        assertEquals(f.h, back.h, 0f);
        assertEquals(f.maxradius_mm, back.maxradius_mm, 0f);
        assertVector(f.center.x, f.center.y, f.center.z, back.center);
        assertArrayEquals(f.vertices.get(1), back.vertices.get(1), 0f);
        assertArrayEquals(f.materials.get(1).diffuse, back.materials.get(1).diffuse, 0f);
        assertArrayEquals(f.textures.get("sample_obj/tex.png"), back.textures.get("sample_obj/tex.png"));

        // an .objx path is written as it is
        String objx = new File(tmp.getRoot(), "e.objx").getPath();
        new Objx_writer(back, objx);
        assertTrue(new File(objx).exists());
        assertFalse(new File(objx + "x").exists());

        // the shipped enemy ball stays readable: 1 m across, so 500 mm pick radius
        Figure ball = new Objx_loader(GLES.context.getAssets().open("ironball2.objx")).getfigure();
        assertEquals(500f, ball.maxradius_mm, 0f);
    }
}
