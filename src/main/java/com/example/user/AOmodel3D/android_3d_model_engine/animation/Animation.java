package com.example.user.AOmodel3D.android_3d_model_engine.animation;

import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.KeyFrameData;

import java.io.Serializable;

/**
 * A skeletal animation: keyframes in time order, the last one ending the loop. This object is the
 * second one in a .daex cache.
 */
public class Animation implements Serializable {

	private final KeyFrameData[] keyFrames;

	public Animation(KeyFrameData[] keyFrames) {
		this.keyFrames = keyFrames;
	}

	public KeyFrameData[] getKeyFrames() {
		return keyFrames;
	}
}
