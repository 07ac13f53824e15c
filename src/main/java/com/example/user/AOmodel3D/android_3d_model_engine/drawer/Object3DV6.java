/*
 * Skins each vertex on the GPU. The joint count is fixed into the uniform array size when the
 * shader is built. Before handing off to the V5 draw, draw uploads the object's joint matrices and
 * enables two extra per-vertex attributes.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

import android.opengl.GLES20;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;

import java.nio.FloatBuffer;
import java.util.Map;

/**
 * Object3DV5 for a skinned mesh: each vertex is moved by its three joints' matrices, weighted.
 */
class Object3DV6 extends Object3DV5 {

	Object3DV6(int joints) {
		// Each vertex blends three joint matrices by weight. Its joint id and weight buffers must
		// therefore hold three floats per vertex, which the loader gives with maxWeights 3.
		super("V6", vertexShader("uniform mat4 u_JointTransforms[" + joints + "];\n"
						+ "attribute vec3 a_JointIds;\n"
						+ "attribute vec3 a_Weights;\n",
				"  mat4 skin = a_Weights.x * u_JointTransforms[int(a_JointIds.x)]\n"
						+ "      + a_Weights.y * u_JointTransforms[int(a_JointIds.y)]\n"
						+ "      + a_Weights.z * u_JointTransforms[int(a_JointIds.z)];\n"
						+ "  position = skin * position;\n"
						+ "  normal = skin * normal;\n"),
				"a_Position", "a_Normal", "a_TexCoordinate", "a_TexCoordinateUnit",
				"a_JointIds", "a_Weights");
	}

	@Override
	public void draw(Object3DData obj, float[] pMatrix, float[] vMatrix, int drawMode, int drawSize,
					 Map<byte[], Integer> textures, float[] lightPosInEyeSpace, float alpha, float metallicity,
					 float removeTex, float smoky, float uTime) {
		// The program must be current first, because glUniformMatrix4fv writes to the program in
		// use.
		GLES20.glUseProgram(mProgram);
		float[] jointMatrices = obj.getJointMatrices();
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "u_JointTransforms"),
				jointMatrices.length / 16, false, jointMatrices, 0);
		int jointIds = setAttribute("a_JointIds", obj.getJointIds());
		int weights = setAttribute("a_Weights", obj.getVertexWeights());
		super.draw(obj, pMatrix, vMatrix, drawMode, drawSize, textures, lightPosInEyeSpace, alpha, metallicity,
				removeTex, smoky, uTime);
		// Disabled again so a later draw with another program does not read these arrays.
		GLES20.glDisableVertexAttribArray(jointIds);
		GLES20.glDisableVertexAttribArray(weights);
	}

	private int setAttribute(String name, FloatBuffer values) {
		int index = GLES20.glGetAttribLocation(mProgram, name);
		// Rewound because glVertexAttribPointer reads from the buffer's current position.
		values.position(0);
		GLES20.glVertexAttribPointer(index, 3, GLES20.GL_FLOAT, false, 0, values);
		GLES20.glEnableVertexAttribArray(index);
		return index;
	}
}
