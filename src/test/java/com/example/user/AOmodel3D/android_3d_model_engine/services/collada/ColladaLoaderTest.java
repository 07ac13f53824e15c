/*
 * Robolectric tests of ColladaLoader on two files: the skinned box from the sample_dae asset and a
 * static mesh from the test resources. Loading gives AnimatedModelData with per-mesh vertices,
 * indices, joint ids and weights, plus per-material lists. build turns that data into
 * Object3DData, and populateAnimatedModel attaches the animation. The bounds checks show the Z-up
 * to Y-up turn. The last test writes the data and the animation to an object stream and rebuilds
 * the model from it.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.services.collada;

import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animation;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.Joint;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.MeshData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ColladaLoaderTest {

    /**
     * Opens a new stream on each call, because loading and populating each read the file through
     * once.
     */
    public static InputStream sample() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open("sample_dae.dae");
    }

    @SuppressWarnings("unchecked")
    public static List<Object3DData> build(AnimatedModelData data) {
        // buildAnimatedModel returns an array, and its second element is the list of built
        // objects.
        return (List<Object3DData>) ColladaLoader.buildAnimatedModel(data)[1];
    }

    @Test
    public void skinnedSample_meshMaterialWeightsAndSizes() throws Exception {
        AnimatedModelData data = ColladaLoader.loadColladaModel(sample(), 3);
        MeshData mesh = data.getMeshes().get(0);
        // A box with 4 vertices per face has 6 × 4 = 24 vertices; its 12 triangles need 36
        // indices.
        assertEquals(24, mesh.getVertexCount());
        assertEquals(36, mesh.getIndices().length);
        assertEquals(Arrays.asList("sample_dae/sample_dae.png"), mesh.getTexPics());
        assertEquals(20f, mesh.getShininesses().get(0), 0);
        assertEquals("A_ONE", mesh.getTransparantModes().get(0));
        // a top corner: Top 0.6 and Root 0.2, scaled to sum 1, third place empty
        int top = 5;
        assertEquals(2f, mesh.getVertices()[top * 3 + 2], 0);
        assertArrayEquals(new int[]{1, 0, 0}, Arrays.copyOfRange(mesh.getJointIds(), top * 3, top * 3 + 3));
        // The weights 0.6 and 0.2 sum to 0.8, so they become 0.6 / 0.8 = 0.75 and 0.2 / 0.8 =
        // 0.25.
        assertArrayEquals(new float[]{0.75f, 0.25f, 0}, Arrays.copyOfRange(mesh.getVertexWeights(), top * 3, top * 3 + 3), 1e-6f);
        assertEquals(2, data.getJointCount());
        // The Top joint sits three levels below the root node of the joints data.
        Joint topJoint = data.getJointsData().children.get(0).children.get(0).children.get(0);
        assertEquals("Armature_Top", topJoint.name);
        assertEquals(1, topJoint.index);

        // Z up turned to Y up: the box stands 2 high on y = 0, its joints at heights 0 and 2
        assertArrayEquals(new float[]{1, 2, 1, 0, 1, 0}, Object3DData.calcCenterAndScale(build(data)), 1e-6f);
        assertArrayEquals(new float[]{0, 2, 0, 0, 1, 0},
                Joint.getSkeletalBoundingBox(Joint.getSkeletonCoords_cIBM(), Object3DData.getModelMatrix()), 1e-6f);
    }

    @Test
    public void maxWeightsKeepsTheStrongestJoints() throws Exception {
        // With one weight per vertex, vertex 5 keeps only its strongest joint, Top (id 1), and its
        // weight is rescaled from 0.75 to 1.
        MeshData mesh = ColladaLoader.loadColladaModel(sample(), 1).getMeshes().get(0);
        assertEquals(1, mesh.getJointIds()[5]);
        assertEquals(1f, mesh.getVertexWeights()[5], 0);
    }

    @Test
    public void staticMesh_polygonsMaterialsAndNodeMatrix() throws Exception {
        AnimatedModelData data = ColladaLoader.loadColladaModel(getClass().getResourceAsStream("/static_mesh.dae"), 3);
        // A file without a skeleton gives null joints data.
        assertNull(data.getJointsData());
        MeshData mesh = data.getMeshes().get(0);
        // triangle (material b, unit 0), then the quad as two triangles (material a, unit 1)
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 3, 5, 6}, mesh.getIndices());
        // There is one texture unit per vertex: the triangle's three vertices use unit 0 and the
        // quad's four use unit 1.
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 1, 1}, mesh.getTextureCoordUnits(), 0);
        assertEquals(Arrays.asList("whitewall", "whitewall"), mesh.getTexPics());
        assertEquals(Arrays.asList("RGB_ZERO", "A_ONE"), mesh.getTransparantModes());
        assertEquals(0.5f, mesh.getTransparancies().get(0), 0);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f, 1}, mesh.getDifColors().get(1), 0);

        List<Object3DData> objects = build(data);
        // A static object gets no joint matrices.
        assertNull(objects.get(0).getJointMatrices());
        // moved up 1 by its node, Y up kept
        assertArrayEquals(new float[]{1, 2, 1, 0.5f, 2, 0.5f}, Object3DData.calcCenterAndScale(objects), 1e-6f);
    }

    @Test
    public void daexRoundTripGivesTheSameMeshesAndAnimation() throws Exception {
        AnimatedModelData data = ColladaLoader.loadColladaModel(sample(), 3);
        List<Object3DData> objects = build(data);
        // The loaded data, then the animation returned by populateAnimatedModel, are written as
        // two objects into memory.
        ByteArrayOutputStream daex = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(daex);
        out.writeObject(data);
        out.writeObject(ColladaLoader.populateAnimatedModel(sample(), objects, data));
        out.close();

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(daex.toByteArray()));
        // They are read back in the same order. The data is rebuilt, and populateAnimatedModelx
        // attaches the stored animation without reading the .dae again.
        List<Object3DData> read = build((AnimatedModelData) in.readObject());
        ColladaLoader.populateAnimatedModelx(read, data, (Animation) in.readObject());
        // Vertex buffer, draw order and texture names must match the directly loaded model. The
        // first joint transform of the second key frame must match exactly.
        assertEquals(objects.get(0).getVertexBuffer(), read.get(0).getVertexBuffer());
        assertEquals(objects.get(0).getDrawOrder(), read.get(0).getDrawOrder());
        assertEquals(objects.get(0).getTexPics(), read.get(0).getTexPics());
        Animation before = objects.get(0).getAnimation();
        Animation after = read.get(0).getAnimation();
        assertEquals(2, after.getKeyFrames().length);
        assertArrayEquals(before.getKeyFrames()[1].jointTransforms.get(0).jointLocalTransform,
                after.getKeyFrames()[1].jointTransforms.get(0).jointLocalTransform, 0);
    }
}
