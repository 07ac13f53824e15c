package com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities;

import android.opengl.Matrix;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the visual scene. The nodes a skin names are the joints; the others only pass their
 * transform on to their children. Matrices are column-major.
 */
public class Joint implements Serializable {

	// bind positions (x, y, z each) of the joints of the model built last
	private static float[] skeletonCoords_cIBM;

	/** Index in the joint matrices, or -1 for a node no skin names. */
	public final int index;
	/** The node id, which animation channels target. */
	public final String name;
	public final float[] localBindTransform;
	/** Null when index is -1. */
	public final float[] inverseBindTransform;
	public final List<Joint> children = new ArrayList<Joint>();

	public Joint(int index, String name, float[] localBindTransform, float[] inverseBindTransform) {
		this.index = index;
		this.name = name;
		this.localBindTransform = localBindTransform;
		this.inverseBindTransform = inverseBindTransform;
	}

	public static float[] getSkeletonCoords_cIBM() {
		return skeletonCoords_cIBM;
	}

	/** Takes the joints' bind positions from their inverse bind matrices; none when root is null. */
	public static void setSkeletonCoords_cIBM(Joint root) {
		List<Float> coords = new ArrayList<Float>();
		if (root != null) root.addBindPositions(coords);
		skeletonCoords_cIBM = new float[coords.size()];
		for (int i = 0; i < coords.size(); i++) skeletonCoords_cIBM[i] = coords.get(i);
	}

	/** {w, h, l, cx, cy, cz} of the points after modelMatrix. */
	public static float[] getSkeletalBoundingBox(float[] coords, float[] modelMatrix) {
		return Object3DData.boundingBox(coords, modelMatrix);
	}

	private void addBindPositions(List<Float> coords) {
		if (inverseBindTransform != null) {
			float[] bind = new float[16];
			Matrix.invertM(bind, 0, inverseBindTransform, 0);
			coords.add(bind[12]);
			coords.add(bind[13]);
			coords.add(bind[14]);
		}
		for (Joint child : children) child.addBindPositions(coords);
	}
}
