package com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities;

import java.io.Serializable;
import java.util.List;

/**
 * What ColladaLoader reads from a .dae file apart from the animation: the meshes, the node tree
 * holding the joints and the rotation of the file's up axis to Y up. This object is the first one in
 * a .daex cache.
 */
public class AnimatedModelData implements Serializable {

	private final List<MeshData> meshes;
	private final Joint rootJoint;
	private final int jointCount;
	private final float[] upAxisMatrix;

	public AnimatedModelData(List<MeshData> meshes, Joint rootJoint, int jointCount, float[] upAxisMatrix) {
		this.meshes = meshes;
		this.rootJoint = rootJoint;
		this.jointCount = jointCount;
		this.upAxisMatrix = upAxisMatrix;
	}

	public List<MeshData> getMeshes() {
		return meshes;
	}

	/** The root of the node tree, or null when no mesh is skinned. */
	public Joint getJointsData() {
		return rootJoint;
	}

	/** Number of joints the skins name; joint indices run from 0 to this minus 1. */
	public int getJointCount() {
		return jointCount;
	}

	public float[] getUpAxisMatrix() {
		return upAxisMatrix;
	}
}
