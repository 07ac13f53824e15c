/*
 * Builds the lit shader pair for meshes without skin and lets a subclass reuse it: vertexShader
 * fills a vertex template at two insertion points, and both drawers share one fragment program.
 * Per vertex, the material index in a_TexCoordinateUnit picks colours from 16-entry uniform arrays
 * and the sampler to read. The fragment program then lights each pixel in eye space from
 * u_LightPos.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

/**
 * Draws a mesh without skin: per-pixel lighting, and per vertex the material and texture its texture
 * unit selects. u_Metal 1 gives gold with the rainbow effect, 2 dark metal with the smoke effect.
 */
class Object3DV5 extends Object3DImpl {

	/**
	 * Declared once and put into both programs, so the vertex and fragment stages agree on every
	 * varying they pass.
	 */
	private static final String VARYINGS = "varying vec3 v_Position;\n"
			+ "varying vec3 v_Normal;\n"
			+ "varying vec2 v_TexCoordinate;\n"
			+ "varying float v_Unit;\n"
			+ "varying vec4 v_Ambient;\n"
			+ "varying vec4 v_Diffuse;\n"
			+ "varying vec4 v_Specular;\n";

	/**
	 * GLSL ES 2.0 fragment code may index a sampler array only with constant or loop-index
	 * expressions, hence the loop over all 16 units. Adding 0.5 before int() rounds an
	 * interpolated unit such as 2.9999 to 3. Lighting is in eye space, where the eye is at the
	 * origin, so normalize(-v_Position) points at the viewer. The specular term is added after the
	 * texture multiply, so the texture never tints it.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "uniform vec4 u_LightAmbient;\n"
			+ "uniform vec4 u_LightDiffuse;\n"
			+ "uniform vec4 u_LightSpecular;\n"
			+ "uniform vec3 u_LightPos;\n"
			+ "uniform sampler2D u_Texture[16];\n"
			+ "uniform float a_BL;\n"
			+ "uniform float u_Metal;\n"
			+ "uniform float u_removeTexture;\n"
			+ "uniform float u_smoky;\n"
			+ "uniform float u_time;\n"
			+ VARYINGS
			+ metals
			+ "vec4 rainbow() {\n" + rainbow_main + "  return difcolor;\n}\n"
			+ "vec4 smoky() {\n" + smoky_main + "  return difcolor;\n}\n"
			+ "void main() {\n"
			+ "  vec4 ambient = v_Ambient;\n"
			+ "  vec4 diffuse = v_Diffuse;\n"
			+ "  vec4 specular = vec4(v_Specular.rgb, 1.0);\n"
			+ "  if (u_Metal > 1.5) {\n"
			+ "    ambient = metal2_amb;\n"
			+ "    diffuse = metal2_dif * smoky();\n"
			+ "    specular = metal2_spe;\n"
			+ "  } else if (u_Metal > 0.5) {\n"
			+ "    ambient = metal1_amb;\n"
			+ "    diffuse = metal1_dif * rainbow();\n"
			+ "    specular = metal1_spe;\n"
			+ "  }\n"
			+ "  vec4 texColor = vec4(1.0);\n"
			+ "  if (u_removeTexture < 0.5) {\n"
			+ "    int unit = int(v_Unit + 0.5);\n"
			+ "    for (int i = 0; i < 16; i++) {\n"
			+ "      if (i == unit) texColor = texture2D(u_Texture[i], v_TexCoordinate);\n"
			+ "    }\n"
			+ "  }\n"
			+ "  vec3 n = normalize(v_Normal);\n"
			+ "  vec3 l = normalize(u_LightPos - v_Position);\n"
			+ "  float d = max(dot(n, l), 0.0);\n"
			+ "  float s = pow(max(dot(reflect(-l, n), normalize(-v_Position)), 0.0), max(v_Specular.a, 1.0));\n"
			+ "  vec3 color = (u_LightAmbient * ambient + u_LightDiffuse * diffuse * d).rgb * texColor.rgb\n"
			+ "      + (u_LightSpecular * specular).rgb * s;\n"
			+ "  gl_FragColor = vec4(color, texColor.a * diffuse.a * a_BL);\n"
			+ "}\n";

	/**
	 * V6 passes these same four attribute names plus its two skin attributes.
	 */
	Object3DV5() {
		this("V5", vertexShader("", ""), "a_Position", "a_Normal", "a_TexCoordinate", "a_TexCoordinateUnit");
	}

	Object3DV5(String id, String vertexShader, String... attributes) {
		super(id, vertexShader, FRAGMENT_SHADER, attributes);
	}

	/** The vertex shader, with extra declarations and code that may change position and normal. */
	static String vertexShader(String declarations, String skinning) {
		// The normal has w 0, so no matrix translation moves it, including the joints' translation
		// in V6. Skinning code runs before position or normal is read, so every output uses the
		// skinned values. m rounds the float unit the same way the fragment shader does.
		return "uniform mat4 u_MVPMatrix;\n"
				+ "uniform mat4 u_MVMatrix;\n"
				+ "uniform mat4 u_NormalMatrix;\n"
				+ "uniform vec4 u_MaterialAmbient[16];\n"
				+ "uniform vec4 u_MaterialDiffuse[16];\n"
				+ "uniform vec4 u_MaterialSpecular[16];\n"
				+ "uniform float u_MaterialShininess[16];\n"
				+ "uniform vec2 ex_UV[16];\n"
				+ "attribute vec4 a_Position;\n"
				+ "attribute vec3 a_Normal;\n"
				+ "attribute vec2 a_TexCoordinate;\n"
				+ "attribute float a_TexCoordinateUnit;\n"
				+ declarations
				+ VARYINGS
				+ "void main() {\n"
				+ "  vec4 position = a_Position;\n"
				+ "  vec4 normal = vec4(a_Normal, 0.0);\n"
				+ skinning
				+ "  int m = int(a_TexCoordinateUnit + 0.5);\n"
				+ "  v_Position = vec3(u_MVMatrix * position);\n"
				+ "  v_Normal = vec3(u_NormalMatrix * normal);\n"
				+ "  v_TexCoordinate = a_TexCoordinate + ex_UV[m];\n"
				+ "  v_Unit = a_TexCoordinateUnit;\n"
				+ "  v_Ambient = u_MaterialAmbient[m];\n"
				+ "  v_Diffuse = u_MaterialDiffuse[m];\n"
				// the shininess travels in the specular colour's alpha
				+ "  v_Specular = vec4(u_MaterialSpecular[m].rgb, u_MaterialShininess[m]);\n"
				+ "  gl_Position = u_MVPMatrix * position;\n"
				+ "}\n";
	}

	/**
	 * All four capability answers are fixed true for every V5 and V6 drawer.
	 */
	@Override
	protected boolean supportsTextures() {
		return true;
	}

	@Override
	protected boolean supportsNormals() {
		return true;
	}

	@Override
	protected boolean supportsLighting() {
		return true;
	}

	@Override
	protected boolean supportsMvMatrix() {
		return true;
	}
}
