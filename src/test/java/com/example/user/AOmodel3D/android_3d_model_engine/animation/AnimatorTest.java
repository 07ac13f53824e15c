/*
 * Robolectric test that loads the skinned sample model with up to 3 weights per vertex, builds its
 * mesh, attaches the sample's animation and advances the shadow clock, then checks the joint
 * matrices that Animator.update writes into the mesh.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.animation;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoaderTest;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnimatorTest {

    @Test
    public void jointIsHalfwayBetweenTheKeysAtTheMiddleTime() throws Exception {
        AnimatedModelData data = ColladaLoader.loadColladaModel(ColladaLoaderTest.sample(), 3);
        Object3DData box = ColladaLoaderTest.build(data).get(0);
        // populateAnimatedModel gets a new stream from sample(), because the stream used for
        // loading has already been read.
        ColladaLoader.populateAnimatedModel(ColladaLoaderTest.sample(), Collections.singletonList(box), data);
        Animator animator = new Animator();

        // Top turns from 0 to 90 degrees about x in one second; 2.5 s loops to 0.5 s: 45 degrees
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // update reads the advanced clock. The second joint's matrix starts at index 16, and in
        // column-major order its elements 5 and 6 are cos 45° and sin 45°, both √0.5 ≈ 0.7071.
        animator.update(box);
        float[] top = box.getJointMatrices();
        float half = (float) Math.sqrt(0.5);
        assertEquals(half, top[16 + 5], 1e-5f);
        assertEquals(half, top[16 + 6], 1e-5f);
        // Root is not animated and stays in its bind pose
        assertEquals(1f, top[5], 0);
    }
}
