package com.example.user.AOmodel3D.android_3d_model_engine.model;

import java.util.Map;

/**
 * A drawer: draws an Object3DData with its own shader program.
 */
public interface Object3D {

	float[] DEFAULT_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};

	/**
	 * Draws with the data's own draw mode and size. Out-of-range alpha, metallicity or removeTex leave
	 * the shader's previous value.
	 */
	void draw(Object3DData obj, float[] pMatrix, float[] vMatrix, Map<byte[], Integer> textures,
			  float[] lightPosInEyeSpace, float alpha, float metallicity, float removeTex, float smoky, float uTime);

	void draw(Object3DData obj, float[] pMatrix, float[] vMatrix, int drawMode, int drawSize,
			  Map<byte[], Integer> textures, float[] lightPosInEyeSpace, float alpha, float metallicity,
			  float removeTex, float smoky, float uTime);

	/** The arrays are kept by reference and read on every draw. */
	void setLightColor(float[] ambient, float[] diffuse, float[] specular);
}
