package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.ColladaLoader;
import com.example.user.AOmodel3D.util.android.content.GLUtil;
import com.example.user.kendaigo.CameraPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DrawerFactoryTest {

    @Test
    @SuppressWarnings("unchecked")
    public void skinnedMeshGetsTheSkinningDrawerAndDrawsWithItsTexture() throws Exception {
        List<Object3DData> objects = (List<Object3DData>) ColladaLoader.buildAnimatedModel(ColladaLoader.loadColladaModel(
                RuntimeEnvironment.getApplication().getAssets().open("sample_dae.dae"), 3))[1];
        Object3DData box = objects.get(0);
        DrawerFactory factory = new DrawerFactory();
        Object3D drawer = factory.getDrawer(box, true, true, true);
        assertEquals(Object3DV6.class, drawer.getClass());
        assertSame(drawer, factory.getDrawer(box, true, true, true));
        assertEquals(Object3DV5.class, factory.getDrawer(box, true, true, false).getClass());

        InputStream png = RuntimeEnvironment.getApplication().getAssets().open("sample_dae/sample_dae.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = png.read()) != -1; ) bytes.write(b);
        CameraPreviewActivity.setTexpcsdata(Collections.singletonMap(box.getTexPics().get(0), bytes.toByteArray()));
        Map<byte[], Integer> textures = GLUtil.loadAllTexture();
        // setTextures finds each texture by the very byte[] of getTexpcsdata
        drawer.setLightColor(new float[3], new float[3], new float[3]);
        drawer.draw(box, new float[16], new float[16], textures, new float[]{0, 0, 1, 1}, 1, 1, 1, 1, 0);
    }
}
