/*
 * Holds one mesh's geometry, skinning data and matrices, and at construction copies each
 * material's colours, shininess, texture path and transparency settings into parallel lists. Entry
 * i of every per-material list comes from the i-th element of the materials list, so they all have
 * the same length. Getters return the stored arrays and lists themselves rather than copies, so
 * callers that change them change this object.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities;

import com.example.user.objloader.Material2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class holds the geometry data of a mesh parsed from the Collada file, together with
 * the ambient, diffuse and specular colours, shininess, texture pictures and transparency
 * of its materials. Getters are provided to retrieve the various sets of data.
 */
public class MeshData implements Serializable {

	/**
	 * Vertex positions are packed as consecutive x, y, z triples; getVertexCount relies on this
	 * stride.
	 */
	private static final int DIMENSIONS = 3;
	
	private String id;
	
	private float[] vertices;
	private float[] textureCoords;
    private float[] normals;
    private float[] texCoordUnits;
    /**
     * These seven lists are filled only by the constructor loop, in material order.
     */
    private ArrayList<float[]> ambColors = new ArrayList<>();
    private ArrayList<float[]> difColors = new ArrayList<>();
    private ArrayList<float[]> speColors = new ArrayList<>();
    private ArrayList<Float> shininesses = new ArrayList<>();
    private ArrayList<String> texpics = new ArrayList<>();
    private ArrayList<String> transparantModes = new ArrayList<>();
    private ArrayList<Float> transparancies = new ArrayList<>();
    
    private float[] modelMatrix;
    private float[] skinbindShapeMatrix;
    private float[] vertexWeights;
    private int[] indices;
    private int[] jointIds;

    private ArrayList<Material2> materials;
	
	public MeshData(String id, float[] vertices, float[] textureCoords, float[] normals, float[] texCoordUnits,
					ArrayList<Material2> materials, int[] indices, int[] jointIds, float[] vertexWeights,
					float[] modelMatrix, float[] skinbindShapeMatrix) {
		this.id = id;
		this.vertices = vertices;
		this.textureCoords = textureCoords;
		this.normals = normals;
		this.texCoordUnits = texCoordUnits;
		this.indices = indices;
		this.jointIds = jointIds;
		this.vertexWeights = vertexWeights;
		this.modelMatrix = modelMatrix;
		this.skinbindShapeMatrix = skinbindShapeMatrix;
		this.materials = materials;
		// The materials list and each material's texture2 must be non-null, or a
		// NullPointerException is thrown here.
		for(Material2 mat: materials){
			this.ambColors.add(mat.ambient);
			this.difColors.add(mat.diffuse);
			this.speColors.add(mat.specular);
			this.shininesses.add(mat.shininess);
			this.texpics.add(mat.texture2.texpic);
			this.transparantModes.add(mat.transparentMode);
			this.transparancies.add(mat.transparency);
		}
	}

	public int[] getJointIds() {
		return this.jointIds;
	}

	public float[] getVertexWeights() {
		return this.vertexWeights;
	}

	public float[] getVertices() {
		return this.vertices;
	}
	
	public float[] getTextureCoords() {
		return this.textureCoords;
	}

	public float[] getNormals() {
		return this.normals;
	}
	
	public float[] getskinbindShapeMatrix(){
		return this.skinbindShapeMatrix;
	}

	public int[] getIndices() {
		return this.indices;
	}

	public int getVertexCount() {
		// Integer division drops a trailing partial triple: 12 floats give 4 vertices, while 13
		// floats also give 4.
		return this.vertices.length / DIMENSIONS;
	}
	
	public String getId(){
		return this.id;
	}
	
	public float[] getModelMatrix(){
		return this.modelMatrix;
	}

	public float[] getTextureCoordUnits() {
		return texCoordUnits;
	}

	/**
	 * Only the first material's texture path is returned, and null is returned when there are no
	 * materials. That path may itself be null if the first material's texture has none.
	 */
	public String getTexture(){
		String filePath = null;
		if(texpics.size()!=0){
			filePath = texpics.get(0);
		}
		return filePath;
	}

	public ArrayList<float[]> getAmbColors() {
		return ambColors;
	}

	public ArrayList<float[]> getDifColors() {
		return difColors;
	}

	public ArrayList<float[]> getSpeColors() {
		return speColors;
	}

	public ArrayList<Float> getShininesses() {
		return shininesses;
	}
	
	public ArrayList<Material2> getMaterials(){return materials;}

	public ArrayList<String> getTransparantModes() {
		return transparantModes;
	}

	public ArrayList<Float> getTransparancies() {
		return transparancies;
	}

	public ArrayList<String> getTexPics() {
		return texpics;
	}
}
