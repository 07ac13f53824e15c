package com.example.user.AOmodel3D.android_3d_model_engine.animation;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.Joint;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.JointTransformData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.KeyFrameData;

import java.util.HashMap;
import java.util.Map;

/**
 * Poses skinned objects by their animation at the time since this animator was made, looping from
 * the first keyframe to the last.
 */
public class Animator {

	private static final float[] IDENTITY = new float[16];

	static {
		Matrix.setIdentityM(IDENTITY, 0);
	}

	private final long startTime = SystemClock.uptimeMillis();

	/** Writes the joint matrices of data; objects without an animation are left as they are. */
	public void update(Object3DData data) {
		Animation animation = data.getAnimation();
		if (animation == null) return;
		KeyFrameData[] frames = animation.getKeyFrames();
		float first = frames[0].time;
		float time = first + (SystemClock.uptimeMillis() - startTime) / 1000f % (frames[frames.length - 1].time - first);

		// each joint between its own keys around time: channels may differ in key times
		Map<String, float[]> pose = new HashMap<String, float[]>();
		Map<String, Float> keyTime = new HashMap<String, Float>();
		for (KeyFrameData frame : frames) {
			for (JointTransformData key : frame.jointTransforms) {
				String name = key.jointNameId;
				Float at = keyTime.get(name);
				if (at == null || frame.time <= time) {
					pose.put(name, key.jointLocalTransform);
					keyTime.put(name, frame.time);
				} else if (at <= time) {
					pose.put(name, interpolate(pose.get(name), key.jointLocalTransform, (time - at) / (frame.time - at)));
					keyTime.put(name, Float.MAX_VALUE);
				}
			}
		}
		applyPose(data.getRootJoint(), IDENTITY, pose, data.getJointMatrices());
	}

	// joint matrix = world transform in this pose x inverse bind matrix; unanimated joints keep their bind transform
	private static void applyPose(Joint joint, float[] parentWorld, Map<String, float[]> pose, float[] jointMatrices) {
		float[] local = pose.get(joint.name);
		float[] world = new float[16];
		Matrix.multiplyMM(world, 0, parentWorld, 0, local != null ? local : joint.localBindTransform, 0);
		if (joint.index >= 0) {
			Matrix.multiplyMM(jointMatrices, joint.index * 16, world, 0, joint.inverseBindTransform, 0);
		}
		for (Joint child : joint.children) applyPose(child, world, pose, jointMatrices);
	}

	// translation and scale linearly, rotation by normalised quaternion interpolation
	private static float[] interpolate(float[] a, float[] b, float t) {
		float[] sa = scales(a);
		float[] sb = scales(b);
		float[] qa = quaternion(a, sa);
		float[] qb = quaternion(b, sb);
		float sign = qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3] < 0 ? -1 : 1;
		float[] q = new float[4];
		for (int i = 0; i < 4; i++) q[i] = qa[i] + (sign * qb[i] - qa[i]) * t;
		float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
		float x = q[0] / len, y = q[1] / len, z = q[2] / len, w = q[3] / len;

		float[] m = {
				1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y), 0,
				2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x), 0,
				2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y), 0,
				0, 0, 0, 1};
		for (int c = 0; c < 3; c++) {
			float s = sa[c] + (sb[c] - sa[c]) * t;
			for (int r = 0; r < 3; r++) m[c * 4 + r] *= s;
			m[12 + c] = a[12 + c] + (b[12 + c] - a[12 + c]) * t;
		}
		return m;
	}

	private static float[] scales(float[] m) {
		return new float[]{Matrix.length(m[0], m[1], m[2]), Matrix.length(m[4], m[5], m[6]),
				Matrix.length(m[8], m[9], m[10])};
	}

	// {x, y, z, w} of the rotation part of m, whose columns are scaled by s
	private static float[] quaternion(float[] m, float[] s) {
		float m00 = m[0] / s[0], m10 = m[1] / s[0], m20 = m[2] / s[0];
		float m01 = m[4] / s[1], m11 = m[5] / s[1], m21 = m[6] / s[1];
		float m02 = m[8] / s[2], m12 = m[9] / s[2], m22 = m[10] / s[2];
		float trace = m00 + m11 + m22;
		float k;
		if (trace > 0) {
			k = (float) Math.sqrt(trace + 1) * 2;
			return new float[]{(m21 - m12) / k, (m02 - m20) / k, (m10 - m01) / k, k / 4};
		} else if (m00 > m11 && m00 > m22) {
			k = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
			return new float[]{k / 4, (m01 + m10) / k, (m02 + m20) / k, (m21 - m12) / k};
		} else if (m11 > m22) {
			k = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
			return new float[]{(m01 + m10) / k, k / 4, (m12 + m21) / k, (m02 - m20) / k};
		}
		k = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
		return new float[]{(m02 + m20) / k, (m12 + m21) / k, k / 4, (m10 - m01) / k};
	}
}
