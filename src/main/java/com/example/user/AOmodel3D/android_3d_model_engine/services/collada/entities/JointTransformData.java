package com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities;

import java.io.Serializable;

/**
 * The local transform (relative to its parent, column-major) of one joint at one keyframe.
 */
public class JointTransformData implements Serializable {

	public final String jointNameId;
	public final float[] jointLocalTransform;

	public JointTransformData(String jointNameId, float[] jointLocalTransform) {
		this.jointNameId = jointNameId;
		this.jointLocalTransform = jointLocalTransform;
	}
}
