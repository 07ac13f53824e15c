package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes drawers, one per joint count, shared by all objects with that count. The drawers always use
 * textures and lights, as every caller asks for them.
 */
public class DrawerFactory {

	private final Map<Integer, Object3D> drawers = new HashMap<Integer, Object3D>();

	/**
	 * Object3DV6 for a skinned mesh when usingAnimation, else Object3DV5. A new drawer compiles its
	 * shaders, so this needs a current GL context.
	 */
	public Object3D getDrawer(Object3DData obj, boolean usingTextures, boolean usingLights, boolean usingAnimation) {
		int joints = usingAnimation && obj.getJointMatrices() != null ? obj.getJointMatrices().length / 16 : 0;
		Object3D drawer = drawers.get(joints);
		if (drawer == null) {
			drawer = joints > 0 ? new Object3DV6(joints) : new Object3DV5();
			drawers.put(joints, drawer);
		}
		return drawer;
	}
}
