package com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This object represents a keyframe in an animation. It contains
 * information about the transforms that should be applied to each
 * joint at this point in the animation.
 * 
 */
public class KeyFrameData implements Serializable {
	
	/**
	 * The time of this keyframe in the animation.
	 */
	public final float time;
	
	/**
	 * Joint transforms for the joints in the skeleton, for this
	 * keyframe.
	 */
	public final List<JointTransformData> jointTransforms = new ArrayList<JointTransformData>();
	
	/**
	 * Creates a new keyframe for a certain time index, with an empty
	 * list of joint transforms.
	 * @param timeValue
	 */
	public KeyFrameData(float timeValue){
		this.time = timeValue;
	}
	
	/**
	 * Adds a joint transform to the list of transforms for this
	 * keyframe.
	 * @param transform - the transform of the joint for this keyframe.
	 */
	public void addJointTransform(JointTransformData transform){
		// Appends in call order. A second transform for the same joint is kept beside the first
		// rather than replacing it, and a null entry is accepted.
		this.jointTransforms.add(transform);
	}

}
