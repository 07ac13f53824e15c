package com.example.user.AOmodel3D.android_3d_model_engine.model;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animation;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.Joint;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.MeshData;
import com.example.user.objloader.Material2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One mesh ready to draw: GL buffers per vertex, drawn as indexed triangles, with the mesh's
 * materials. A skinned mesh also holds its joints, their matrices in the current pose and its
 * animation.
 */
public class Object3DData {

	// shared by all objects: turns the up axis of the model built last into Y up
	private static float[] modelMatrix;

	private final MeshData mesh;
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer normals;
	private final FloatBuffer textureCoords;
	private final FloatBuffer textureUnitMap;
	private final IntBuffer drawOrder;
	private final ShortBuffer drawOrderAsShort;
	private FloatBuffer jointIds;
	private FloatBuffer vertexWeights;
	private Joint rootJoint;
	private float[] jointMatrices;
	private Animation animation;
	private int alpha_blending;

	/**
	 * A skinned mesh (one with joint ids) is placed by its bind shape matrix and then moved by the
	 * joints under rootJoint, whose matrices start in the bind pose (identity); any other mesh is
	 * placed by its node's matrix.
	 */
	public Object3DData(MeshData mesh, Joint rootJoint, int jointCount) {
		this.mesh = mesh;
		boolean skinned = mesh.getJointIds() != null;
		float[] place = skinned ? mesh.getskinbindShapeMatrix() : mesh.getModelMatrix();
		vertexBuffer = floatBuffer(transform(place, mesh.getVertices(), 1));
		normals = floatBuffer(transform(place, mesh.getNormals(), 0));
		textureCoords = floatBuffer(mesh.getTextureCoords());
		textureUnitMap = floatBuffer(mesh.getTextureCoordUnits());

		int[] indices = mesh.getIndices();
		drawOrder = ByteBuffer.allocateDirect(indices.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		drawOrder.put(indices);
		drawOrder.position(0);
		drawOrderAsShort = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int index : indices) drawOrderAsShort.put((short) index);
		drawOrderAsShort.position(0);

		if (skinned) {
			float[] ids = new float[mesh.getJointIds().length];
			for (int i = 0; i < ids.length; i++) ids[i] = mesh.getJointIds()[i];
			jointIds = floatBuffer(ids);
			vertexWeights = floatBuffer(mesh.getVertexWeights());
			this.rootJoint = rootJoint;
			jointMatrices = new float[jointCount * 16];
			for (int i = 0; i < jointCount; i++) Matrix.setIdentityM(jointMatrices, i * 16);
		}
	}

	public static float[] getModelMatrix() {
		return modelMatrix;
	}

	public static void setModelMatrix(float[] matrix) {
		modelMatrix = matrix;
	}

	/** {w, h, l, cx, cy, cz}: size and centre of all the objects' vertices after the model matrix. */
	public static float[] calcCenterAndScale(List<Object3DData> objects) {
		int size = 0;
		for (Object3DData object : objects) size += object.vertexBuffer.capacity();
		float[] coords = new float[size];
		int at = 0;
		for (Object3DData object : objects) {
			for (int i = 0; i < object.vertexBuffer.capacity(); i++) coords[at++] = object.vertexBuffer.get(i);
		}
		return boundingBox(coords, modelMatrix);
	}

	/** {w, h, l, cx, cy, cz} of the points (x, y, z each) after matrix. */
	public static float[] boundingBox(float[] coords, float[] matrix) {
		float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		float[] point = new float[4];
		for (int i = 0; i < coords.length; i += 3) {
			Matrix.multiplyMV(point, 0, matrix, 0, new float[]{coords[i], coords[i + 1], coords[i + 2], 1}, 0);
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], point[k]);
				max[k] = Math.max(max[k], point[k]);
			}
		}
		return new float[]{max[0] - min[0], max[1] - min[1], max[2] - min[2],
				(max[0] + min[0]) / 2, (max[1] + min[1]) / 2, (max[2] + min[2]) / 2};
	}

	// matrix x (x, y, z, w) for each point (w 1) or direction (w 0)
	private static float[] transform(float[] matrix, float[] xyz, float w) {
		float[] out = new float[xyz.length];
		float[] result = new float[4];
		for (int i = 0; i < xyz.length; i += 3) {
			Matrix.multiplyMV(result, 0, matrix, 0, new float[]{xyz[i], xyz[i + 1], xyz[i + 2], w}, 0);
			System.arraycopy(result, 0, out, i, 3);
		}
		return out;
	}

	private static FloatBuffer floatBuffer(float[] data) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(data);
		buffer.position(0);
		return buffer;
	}

	public String getId() {
		return mesh.getId();
	}

	public int getDrawMode() {
		return GLES20.GL_TRIANGLES;
	}

	/** 0: all indices in one draw call. */
	public int getDrawSize() {
		return 0;
	}

	// Drawn by index from one buffer per attribute: there are no array buffers, colours or draw lists.
	public boolean isDrawUsingArrays() {
		return false;
	}

	public List<int[]> getDrawModeList() {
		return null;
	}

	public FloatBuffer getVertexArrayBuffer() {
		return null;
	}

	public FloatBuffer getVertexNormalsArrayBuffer() {
		return null;
	}

	public FloatBuffer getVertexColorsArrayBuffer() {
		return null;
	}

	public float[] getColor() {
		return null;
	}

	public FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	public FloatBuffer getNormals() {
		return normals;
	}

	public FloatBuffer getTextureCoordsArrayBuffer() {
		return textureCoords;
	}

	/** Per vertex, the index of its material, which is also its texture unit. */
	public FloatBuffer getTexture_unit_map() {
		return textureUnitMap;
	}

	public IntBuffer getDrawOrder() {
		return drawOrder;
	}

	public ShortBuffer getDrawOrderAsShort() {
		return drawOrderAsShort;
	}

	public List<Material2> getMaterials2() {
		return mesh.getMaterials();
	}

	public List<float[]> getAmbColors() {
		return mesh.getAmbColors();
	}

	public List<float[]> getDifColors() {
		return mesh.getDifColors();
	}

	public List<float[]> getSpeColors() {
		return mesh.getSpeColors();
	}

	public List<Float> getShininesses() {
		return mesh.getShininesses();
	}

	/** One texture file name per material, relative to the .dae file's folder. */
	public List<String> getTexPics() {
		return mesh.getTexPics();
	}

	public Collection<String> getTexPicsNonNull() {
		List<String> names = new ArrayList<String>();
		for (String name : mesh.getTexPics()) {
			if (name != null) names.add(name);
		}
		return names;
	}

	public int getAlpha_blending() {
		return alpha_blending;
	}

	public void setAlpha_blending(int alpha_blending) {
		this.alpha_blending = alpha_blending;
	}

	/** Per vertex, three joint indices (as floats) and their weights; null for a mesh without skin. */
	public FloatBuffer getJointIds() {
		return jointIds;
	}

	public FloatBuffer getVertexWeights() {
		return vertexWeights;
	}

	public Joint getRootJoint() {
		return rootJoint;
	}

	/** 16 floats per joint, by joint index; null for a mesh without skin. */
	public float[] getJointMatrices() {
		return jointMatrices;
	}

	public Animation getAnimation() {
		return animation;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}
}
