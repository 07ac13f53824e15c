package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes drawers, one per kind, shared by all objects of that kind.
 */
public class DrawerFactory {

    private final Map<String, Object3D> drawers = new HashMap<String, Object3D>();

    /**
     * Object3DV6 for a skinned mesh when usingAnimation, else Object3DV5 ("V5"). A new drawer compiles
     * its shaders, so this needs a current GL context.
     */
    public Object3D getDrawer(Object3DData obj, boolean usingTextures, boolean usingLights, boolean usingAnimation) {
        int joints = usingAnimation && obj.getJointMatrices() != null ? obj.getJointMatrices().length / 16 : 0;
        String kind = joints + " " + usingTextures + " " + usingLights;
        Object3D drawer = drawers.get(kind);
        if (drawer == null) {
            drawer = joints > 0 ? new Object3DV6(joints, usingTextures, usingLights)
                    : new Object3DV5(usingTextures, usingLights);
            drawers.put(kind, drawer);
        }
        return drawer;
    }
}
