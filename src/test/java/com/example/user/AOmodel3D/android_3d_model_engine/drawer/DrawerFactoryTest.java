/*
 * Robolectric test that builds the skinned sample box and asks DrawerFactory for a drawer. With
 * all three flags true it expects an Object3DV6, and a repeat call must return that same instance.
 * With the last flag false it expects an Object3DV5.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DrawerFactoryTest {

    @Test
    public void skinnedMeshGetsTheSkinningDrawer() throws Exception {
        Object3DData box = ColladaLoaderTest.build(ColladaLoader.loadColladaModel(ColladaLoaderTest.sample(), 3)).get(0);
        DrawerFactory factory = new DrawerFactory();
        Object3D drawer = factory.getDrawer(box, true, true, true);
        assertEquals(Object3DV6.class, drawer.getClass());
        // The drawer made for a given set of flags is handed out again rather than made anew.
        assertSame(drawer, factory.getDrawer(box, true, true, true));
        assertEquals(Object3DV5.class, factory.getDrawer(box, true, true, false).getClass());
    }
}
