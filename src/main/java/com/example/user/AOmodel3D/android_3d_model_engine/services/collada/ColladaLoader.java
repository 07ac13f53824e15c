/*
 * Turns a parsed COLLADA document into mesh, material, skeleton and animation data. load reads
 * every skin first, giving each joint name a global index and an inverse bind matrix, and only
 * then walks the scene's node tree, because readNodes and readWeights look those indices up. The
 * walk builds a Joint tree and one MeshData per geometry or controller instance, each with its
 * accumulated world matrix. buildAnimatedModel then makes the drawable objects, and
 * populateAnimatedModel parses a second stream for matrix animation channels and attaches the
 * merged keyframes to the skinned objects.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.services.collada;

import android.opengl.Matrix;

import com.example.user.AOmodel3D.android_3d_model_engine.animation.Animation;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.AnimatedModelData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.Joint;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.JointTransformData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.KeyFrameData;
import com.example.user.AOmodel3D.android_3d_model_engine.services.collada.entities.MeshData;
import com.example.user.AOmodel3D.util.xml.XmlNode;
import com.example.user.AOmodel3D.util.xml.XmlParser;
import com.example.user.objloader.Material2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads COLLADA 1.4: meshes (triangles, polylist) with their materials, skins, the node tree of the
 * first visual scene and joint animations given as matrices. COLLADA's row-major matrices become
 * column-major ones.
 */
public class ColladaLoader {

	private final XmlNode collada;
	/**
	 * Influence slots per vertex; the per-position joint and weight arrays are sized positions x
	 * maxWeights.
	 */
	private final int maxWeights;
	// by joint index: the joint names of all skins, each name once
	private final List<String> jointNames = new ArrayList<String>();
	/**
	 * Keyed by joint name; holds the matrix from the first skin that lists that name.
	 */
	private final Map<String, float[]> inverseBinds = new HashMap<String, float[]>();
	/**
	 * Filled by readNodes in scene order, one entry per geometry or controller instance.
	 */
	private final List<MeshData> meshes = new ArrayList<MeshData>();

	private ColladaLoader(XmlNode collada, int maxWeights) {
		this.collada = collada;
		this.maxWeights = maxWeights;
	}

	/**
	 * Reads meshes, materials, skins and nodes; each vertex keeps its maxWeights strongest joints
	 * (Object3DV6 draws three).
	 */
	public static AnimatedModelData loadColladaModel(InputStream is, int maxWeights) {
		// The loader's lists fill as load runs, so each parse gets its own instance.
		return new ColladaLoader(XmlParser.parse(is), maxWeights).load();
	}

	/**
	 * Makes the drawable objects and sets the shared model matrix and skeleton coordinates to this
	 * model's. Returns {data, List of Object3DData}.
	 */
	public static Object[] buildAnimatedModel(AnimatedModelData data) {
		// The model matrix is static, so building another model replaces it for every object, and
		// calcCenterAndScale uses whichever matrix was set last.
		Object3DData.setModelMatrix(data.getUpAxisMatrix());
		Joint.setSkeletonCoords_cIBM(data.getJointsData());
		List<Object3DData> objects = new ArrayList<Object3DData>();
		for (MeshData mesh : data.getMeshes()) {
			// Every mesh gets the same root and count; Object3DData keeps them only for a mesh
			// with joint ids.
			objects.add(new Object3DData(mesh, data.getJointsData(), data.getJointCount()));
		}
		return new Object[]{data, objects};
	}

	/** Reads the joint animation of the .dae and gives it to the skinned objects; null when there is none. */
	public static Animation populateAnimatedModel(InputStream is, List<Object3DData> objects, AnimatedModelData data) {
		// Only library_animations is read from this second parse; the meshes and joints come from
		// data and objects.
		XmlNode animations = XmlParser.parse(is).getChild("library_animations");
		// Keyed by time so the frames come out in ascending order, which the Animator needs
		// because its first and last frames bound the loop. Channels with exactly equal times
		// merge into one frame, while 1.0 and 1.0000001 stay two frames.
		TreeMap<Float, KeyFrameData> frames = new TreeMap<Float, KeyFrameData>();
		if (animations != null) readAnimations(animations, frames);
		// With no matrix channel the result is null and no object is changed.
		if (frames.isEmpty()) return null;
		Animation animation = new Animation(frames.values().toArray(new KeyFrameData[frames.size()]));
		populateAnimatedModelx(objects, data, animation);
		return animation;
	}

	/** Gives an animation (as read from a .daex) to the skinned objects. */
	public static void populateAnimatedModelx(List<Object3DData> objects, AnimatedModelData data, Animation animation) {
		for (Object3DData object : objects) {
			// Only skinned objects, those with joint matrices, get the animation, and they all
			// share one Animation instance.
			if (object.getJointMatrices() != null) object.setAnimation(animation);
		}
	}

	private AnimatedModelData load() {
		// Skins are read before the nodes because readNodes needs jointNames and inverseBinds to
		// index the joints.
		XmlNode controllers = collada.getChild("library_controllers");
		if (controllers != null) {
			for (XmlNode controller : controllers.getChildren("controller")) {
				XmlNode skin = controller.getChild("skin");
				String[] names = names(skin);
				float[] inverseBindMatrices = floats(source(skin, skin.getChild("joints"), "INV_BIND_MATRIX"));
				for (int i = 0; i < names.length; i++) {
					// Indices are global over all skins. Skin A naming hip, knee and skin B naming
					// knee, foot give hip 0, knee 1, foot 2, with knee's inverse bind taken from
					// A.
					if (!jointNames.contains(names[i])) {
						jointNames.add(names[i]);
						inverseBinds.put(names[i], matrix(inverseBindMatrices, i * 16));
					}
				}
			}
		}
		// A root above the scene with index -1, so it gets no joint matrix; the scene's top nodes
		// become its children.
		Joint root = new Joint(-1, null, identity(), null);
		readNodes(collada.getChild("library_visual_scenes").getChild("visual_scene"), root, identity());

		float[] upAxisMatrix = identity();
		XmlNode upAxis = collada.getChild("asset").getChild("up_axis");
		// Rotating -90 degrees about X takes +Z to +Y, so (0,0,1) becomes (0,1,0). Any other
		// up_axis, or none, keeps identity.
		if (upAxis != null && upAxis.getData().trim().equals("Z_UP")) {
			Matrix.rotateM(upAxisMatrix, 0, -90, 1, 0, 0);
		}
		return new AnimatedModelData(meshes, jointNames.isEmpty() ? null : root, jointNames.size(), upAxisMatrix);
	}

	// every node becomes a Joint; those a skin names (by sid or id) get its index and inverse bind matrix
	private void readNodes(XmlNode parent, Joint parentJoint, float[] parentWorld) {
		for (XmlNode node : parent.getChildren("node")) {
			XmlNode matrixNode = node.getChild("matrix");
			// Only a <matrix> child is read; a node without one gets identity.
			float[] local = matrixNode != null ? matrix(floats(matrixNode), 0) : identity();
			float[] world = new float[16];
			// World = parent world x local, carried down the recursion. A child translated by 1 on
			// X under a parent translated by 2 on X ends at X 3.
			Matrix.multiplyMM(world, 0, parentWorld, 0, local, 0);

			// A node is matched by sid first, then by id. The id, not the sid, is passed as the
			// joint's name, which Animator compares with the part of a channel target before '/'.
			int index = jointNames.indexOf(node.getAttribute("sid"));
			if (index < 0) index = jointNames.indexOf(node.getAttribute("id"));
			Joint joint = new Joint(index, node.getAttribute("id"), local,
					index < 0 ? null : inverseBinds.get(jointNames.get(index)));
			parentJoint.children.add(joint);

			// Meshes without skin are later placed by this world matrix; skin stays null.
			for (XmlNode instance : node.getChildren("instance_geometry")) {
				meshes.add(readMesh(byUrl("library_geometries", "geometry", instance.getAttribute("url")),
						instance, world, null));
			}
			for (XmlNode instance : node.getChildren("instance_controller")) {
				// The skin's source attribute names its geometry. The mesh keeps world, but
				// Object3DData places a skinned mesh by its bind shape matrix instead.
				XmlNode skin = byUrl("library_controllers", "controller", instance.getAttribute("url")).getChild("skin");
				meshes.add(readMesh(byUrl("library_geometries", "geometry", skin.getAttribute("source")),
						instance, world, skin));
			}
			// Recursing with this joint as parent puts every node, mesh nodes too, into the joint
			// tree.
			readNodes(node, joint, world);
		}
	}

	// One vertex per distinct (primitive, position, normal, texcoord); polygons become triangle fans.
	// Each primitive has its own material, whose index is the vertex's texture unit.
	private MeshData readMesh(XmlNode geometry, XmlNode instance, float[] world, XmlNode skin) {
		XmlNode mesh = geometry.getChild("mesh");
		float[] positions = floats(source(mesh, mesh.getChild("vertices"), "POSITION"));
		// triangles come before polylist, and a primitive's position in this list is its material
		// and texture unit; the shaders' 16-entry arrays cover units 0 to 15.
		List<XmlNode> primitives = new ArrayList<XmlNode>(mesh.getChildren("triangles"));
		primitives.addAll(mesh.getChildren("polylist"));

		int[] skinJoints = null;
		float[] skinWeights = null, bindShape = null;
		if (skin != null) {
			// One slot set per position, not per output vertex. The arrays start zero-filled, so
			// unused slots read joint 0 with weight 0.
			skinJoints = new int[positions.length / 3 * maxWeights];
			skinWeights = new float[skinJoints.length];
			readWeights(skin, skinJoints, skinWeights);
			bindShape = matrix(floats(skin.getChild("bind_shape_matrix")), 0);
		}
		ArrayList<Material2> materials = new ArrayList<Material2>();
		// Maps a corner's key to its output vertex index.
		Map<String, Integer> unique = new HashMap<String, Integer>();
		List<Float> vertices = new ArrayList<Float>(), normals = new ArrayList<Float>();
		List<Float> texCoords = new ArrayList<Float>(), units = new ArrayList<Float>(), weights = new ArrayList<Float>();
		List<Integer> jointIds = new ArrayList<Integer>(), indices = new ArrayList<Integer>();

		for (int m = 0; m < primitives.size(); m++) {
			XmlNode primitive = primitives.get(m);
			materials.add(readMaterial(instance, primitive.getAttribute("material")));
			// Defaults for a primitive: a missing normal or texcoord input leaves offset -1 and
			// its data null.
			int stride = 0, positionOffset = 0, normalOffset = -1, texOffset = -1, texStride = 0;
			float[] normalData = null, texData = null;
			for (XmlNode input : primitive.getChildren("input")) {
				int offset = Integer.parseInt(input.getAttribute("offset"));
				// Stride is the highest offset plus one: inputs at offsets 0, 1 and 2 give 3
				// indices per corner in p, and inputs that share an offset share an index.
				stride = Math.max(stride, offset + 1);
				String semantic = input.getAttribute("semantic");
				if (semantic.equals("VERTEX")) {
					positionOffset = offset;
				} else if (semantic.equals("NORMAL")) {
					normalOffset = offset;
					normalData = floats(source(mesh, primitive, "NORMAL"));
				} else if (semantic.equals("TEXCOORD") && texOffset < 0) {
					texOffset = offset;
					XmlNode texSource = source(mesh, primitive, "TEXCOORD");
					texData = floats(texSource);
					// Only the first TEXCOORD set is used. The stride comes from the accessor, so
					// a set with three components per coordinate still gives u and v from its
					// first two.
					texStride = stride(texSource);
				}
			}

			int[] p = ints(primitive.getChild("p"));
			int[] vcount = primitive.getChild("vcount") != null ? ints(primitive.getChild("vcount")) : null;
			// Without vcount every polygon is a triangle, so 18 indices at stride 3 give 2.
			int polygons = vcount != null ? vcount.length : p.length / stride / 3;
			int first = 0;
			for (int polygon = 0; polygon < polygons; polygon++) {
				int corners = vcount != null ? vcount[polygon] : 3;
				// Fans from the polygon's first corner: c corners give c-2 triangles, and a quad 0
				// 1 2 3 gives (0,1,2) and (0,2,3).
				for (int i = 1; i + 1 < corners; i++) {
					for (int corner : new int[]{first, first + i, first + i + 1}) {
						int at = corner * stride;
						int position = p[at + positionOffset];
						// A missing input reads index 0, and add writes zeros for it because its
						// data is null.
						int normal = normalOffset < 0 ? 0 : p[at + normalOffset];
						int tex = texOffset < 0 ? 0 : p[at + texOffset];
						// The primitive index is part of the key, so a corner shared by two
						// primitives becomes two vertices with different units.
						String key = m + " " + position + " " + normal + " " + tex;
						Integer index = unique.get(key);
						if (index == null) {
							// New indices count up from 0 in first-seen order, the same order the
							// attribute lists are appended in, so index n is the nth entry of
							// every list.
							index = unique.size();
							unique.put(key, index);
							add(vertices, positions, position * 3, 3);
							add(normals, normalData, normal * 3, 3);
							// COLLADA's v runs up from the image's bottom, GL's t down from its first row
							texCoords.add(texData == null ? 0 : texData[tex * texStride]);
							texCoords.add(texData == null ? 0 : 1 - texData[tex * texStride + 1]);
							units.add((float) m);
							// Skin slots come from the corner's position, so all vertices made
							// from one position share its joints and weights.
							for (int k = 0; skin != null && k < maxWeights; k++) {
								jointIds.add(skinJoints[position * maxWeights + k]);
								weights.add(skinWeights[position * maxWeights + k]);
							}
						}
						indices.add(index);
					}
				}
				// first counts corners across the whole primitive, so together with stride it
				// indexes p.
				first += corners;
			}
		}

		return new MeshData(geometry.getAttribute("id"), array(vertices), array(texCoords), array(normals),
				array(units), materials, intArray(indices), skin != null ? intArray(jointIds) : null,
				skin != null ? array(weights) : null, world, bindShape);
	}

	// per position: the maxWeights strongest joints (by joint index) and their weights scaled to sum 1;
	// unused places keep joint 0 with weight 0
	private void readWeights(XmlNode skin, int[] joints, float[] weights) {
		XmlNode vertexWeights = skin.getChild("vertex_weights");
		String[] names = names(skin);
		float[] weightData = floats(source(skin, vertexWeights, "WEIGHT"));
		// These are the offsets of the joint and weight indices within each influence in v; the
		// stride is the number of inputs.
		int jointOffset = offset(vertexWeights, "JOINT");
		int weightOffset = offset(vertexWeights, "WEIGHT");
		int stride = vertexWeights.getChildren("input").size();
		int[] vcount = ints(vertexWeights.getChild("vcount"));
		int[] v = ints(vertexWeights.getChild("v"));
		int at = 0;
		// vcount has one count per position; at runs over all influences of all positions.
		for (int position = 0; position < vcount.length; position++) {
			List<float[]> influences = new ArrayList<float[]>();
			for (int k = 0; k < vcount[position]; k++, at++) {
				// The skin's own joint index is turned into the global index through the joint's
				// name.
				influences.add(new float[]{jointNames.indexOf(names[v[at * stride + jointOffset]]),
						weightData[v[at * stride + weightOffset]]});
			}
			Collections.sort(influences, new Comparator<float[]>() {
				@Override
				public int compare(float[] a, float[] b) {
					return Float.compare(b[1], a[1]);
				}
			});
			// Keeps the strongest maxWeights and scales them to sum to 1. With 3 kept, 0.5, 0.3,
			// 0.15, 0.05 sum to 0.95 and become about 0.526, 0.316 and 0.158.
			int kept = Math.min(maxWeights, influences.size());
			float sum = 0;
			for (int k = 0; k < kept; k++) sum += influences.get(k)[1];
			for (int k = 0; k < kept; k++) {
				joints[position * maxWeights + k] = (int) influences.get(k)[0];
				weights[position * maxWeights + k] = influences.get(k)[1] / sum;
			}
		}
	}

	// a material of the primitive's symbol; without one (or without an image) the texture is "whitewall"
	private Material2 readMaterial(XmlNode instance, String symbol) {
		Material2 material = new Material2();
		// These defaults are returned when the primitive has no material or there is no
		// bind_material.
		material.transparentMode = "A_ONE";
		material.texture2.texpic = "whitewall";
		XmlNode bind = instance.getChild("bind_material");
		if (symbol == null || bind == null) return material;

		// Follows the chain: the instance_material with this symbol, its target material, that
		// material's instance_effect, then the effect.
		XmlNode target = bind.getChild("technique_common").getChildWithAttribute("instance_material", "symbol", symbol);
		XmlNode effect = byUrl("library_effects", "effect", byUrl("library_materials", "material",
				target.getAttribute("target")).getChild("instance_effect").getAttribute("url"));
		XmlNode profile = effect.getChild("profile_COMMON");
		XmlNode shading = null;
		// The first of these shading models that is present is used.
		for (String model : new String[]{"phong", "blinn", "lambert", "constant"}) {
			if (shading == null) shading = profile.getChild("technique").getChild(model);
		}
		// Each value overrides the default only when present, read from paths such as
		// diffuse/color.
		float[] value = param(shading, "ambient", "color");
		if (value != null) material.ambient = value;
		value = param(shading, "diffuse", "color");
		if (value != null) material.diffuse = value;
		value = param(shading, "specular", "color");
		if (value != null) material.specular = value;
		value = param(shading, "shininess", "float");
		if (value != null) material.shininess = value[0];
		value = param(shading, "transparency", "float");
		if (value != null) material.transparency = value[0];
		XmlNode transparent = shading.getChild("transparent");
		if (transparent != null && transparent.getAttribute("opaque") != null) {
			material.transparentMode = transparent.getAttribute("opaque");
		}

		// Only a texture on the diffuse parameter is read.
		XmlNode texture = shading.getChild("diffuse") != null ? shading.getChild("diffuse").getChild("texture") : null;
		if (texture != null) {
			// texture names a sampler newparam, whose surface names the image; or it names the image itself
			String image = texture.getAttribute("texture");
			// For example, texture skinSampler finds newparam skinSampler, whose sampler2D source
			// skinSurface finds newparam skinSurface, whose surface init_from gives the image id.
			XmlNode sampler = profile.getChildWithAttribute("newparam", "sid", image);
			if (sampler != null) {
				String surface = sampler.getChild("sampler2D").getChild("source").getData().trim();
				image = profile.getChildWithAttribute("newparam", "sid", surface).getChild("surface")
						.getChild("init_from").getData().trim();
			}
			material.texture2.texpic = byUrl("library_images", "image", "#" + image).getChild("init_from").getData().trim();
		}
		return material;
	}

	private static void readAnimations(XmlNode parent, TreeMap<Float, KeyFrameData> frames) {
		for (XmlNode animation : parent.getChildren("animation")) {
			for (XmlNode channel : animation.getChildren("channel")) {
				// The channel's source is '#' plus the sampler id.
				XmlNode sampler = animation.getChildWithAttribute("sampler", "id", channel.getAttribute("source").substring(1));
				XmlNode output = source(animation, sampler, "OUTPUT");
				// Keeps only channels whose output has 16 floats per key, a full matrix; all other
				// channels are skipped.
				if (stride(output) != 16) continue;
				float[] times = floats(source(animation, sampler, "INPUT"));
				float[] matrices = floats(output);
				// A target of Hip/transform gives joint Hip, the node id that joints are named by.
				String joint = channel.getAttribute("target").split("/")[0];
				for (int i = 0; i < times.length; i++) {
					KeyFrameData frame = frames.get(times[i]);
					if (frame == null) {
						frame = new KeyFrameData(times[i]);
						frames.put(times[i], frame);
					}
					frame.addJointTransform(new JointTransformData(joint, matrix(matrices, i * 16)));
				}
			}
			// Nested animation elements are read the same way into the same frames.
			readAnimations(animation, frames);
		}
	}

	/**
	 * url is '#' plus an id; the element with that id is looked up in the named library.
	 */
	private XmlNode byUrl(String library, String element, String url) {
		return collada.getChild(library).getChildWithAttribute(element, "id", url.substring(1));
	}

	// the source that the input with this semantic among inputs' children names, looked up in owner
	private static XmlNode source(XmlNode owner, XmlNode inputs, String semantic) {
		String url = inputs.getChildWithAttribute("input", "semantic", semantic).getAttribute("source");
		return owner.getChildWithAttribute("source", "id", url.substring(1));
	}

	private static int offset(XmlNode inputs, String semantic) {
		return Integer.parseInt(inputs.getChildWithAttribute("input", "semantic", semantic).getAttribute("offset"));
	}

	private static int stride(XmlNode source) {
		return Integer.parseInt(source.getChild("technique_common").getChild("accessor").getAttribute("stride"));
	}

	private static String[] names(XmlNode skin) {
		return source(skin, skin.getChild("joints"), "JOINT").getChild("Name_array").getData().trim().split("\\s+");
	}

	/**
	 * Reads shading/name/type, such as diffuse/color; returns null if either element is missing.
	 */
	private static float[] param(XmlNode shading, String name, String type) {
		XmlNode node = shading.getChild(name);
		node = node != null ? node.getChild(type) : null;
		return node != null ? floats(node) : null;
	}

	// a float_array's numbers, or the numbers of the node itself when it has no float_array
	private static float[] floats(XmlNode node) {
		XmlNode array = node.getChild("float_array");
		String[] words = (array != null ? array : node).getData().trim().split("\\s+");
		float[] values = new float[words.length];
		for (int i = 0; i < words.length; i++) values[i] = Float.parseFloat(words[i]);
		return values;
	}

	private static int[] ints(XmlNode node) {
		String[] words = node.getData().trim().split("\\s+");
		int[] values = new int[words.length];
		for (int i = 0; i < words.length; i++) values[i] = Integer.parseInt(words[i]);
		return values;
	}

	private static float[] array(List<Float> list) {
		float[] values = new float[list.size()];
		for (int i = 0; i < values.length; i++) values[i] = list.get(i);
		return values;
	}

	private static int[] intArray(List<Integer> list) {
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++) values[i] = list.get(i);
		return values;
	}

	private static void add(List<Float> list, float[] data, int at, int count) {
		for (int i = 0; i < count; i++) list.add(data == null ? 0 : data[at + i]);
	}

	// the row-major 4x4 at values[at] as a column-major matrix
	private static float[] matrix(float[] values, int at) {
		float[] m = new float[16];
		for (int row = 0; row < 4; row++) {
			// A transpose: COLLADA's translation at values 3, 7 and 11 lands in m[12], m[13] and
			// m[14], where android.opengl.Matrix keeps it.
			for (int column = 0; column < 4; column++) m[column * 4 + row] = values[at + row * 4 + column];
		}
		return m;
	}

	private static float[] identity() {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		return m;
	}
}
