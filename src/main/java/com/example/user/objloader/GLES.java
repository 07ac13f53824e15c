/*
 * Builds the shader programs that draw figures and publishes one program's uniform and attribute
 * locations through static fields, which Object3D.draw and the renderers read. makeProgram
 * compiles the shared vertex shader with a fragment shader whose EFFECT marker is filled by the
 * rainbow code or left empty, then links them. acquireHandles must follow it, and must be called
 * again whenever another program is switched to, because the handles are static and describe only
 * the last program read. The glu helpers post-multiply into the shared mMatrix and pMatrix, and
 * Object3D.draw combines those two arrays with each object's own transform.
 */
package com.example.user.objloader;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

/**
 * The shader programs that draw figures, the matrices and uniform handles the renderers share,
 * and GLU-style matrix helpers.
 */
public class GLES {
    public static Context context;

    // view (model-view before a model's own transform) and projection
    public static float[] mMatrix = new float[16];
    /**
     * Both matrices start as all zeros, and gluPerspective and gluLookAt multiply into them rather
     * than overwrite them, so each must be set to identity first or the product stays zero;
     * Object3D.draw computes mvp = pMatrix × its model-view.
     */
    public static float[] pMatrix = new float[16];

    // uniforms of the program whose handles were acquired last
    public static int lightPosHandle, lightAmbientHandle, lightDiffuseHandle, lightSpecularHandle;
    /**
     * Each acquireHandles overwrites these; a name the linked program does not use gets location
     * -1, and GL ignores glUniform calls on -1.
     */
    public static int fogColor, fogDist, forceMetallic, removeTexture, removeFog, useLightHandle, alpha_BL, time;
    static int mvpMatrixHandle, mvMatrixHandle, normalMatrixHandle;
    static int materialAmbient, materialDiffuse, materialSpecular, materialShininess, materialAlpha;
    static int useTexture, texture, positionHandle, normalHandle, texCoordHandle;

    /**
     * Id of the program last made by this instance; 0 until makeProgram runs.
     */
    public int program;

    /**
     * Hands eye-space position and normal to the fragment shader, so lighting and fog are computed
     * in eye space: u_LightPos is compared with eye-space positions, and fog depends on the length
     * of the eye-space position.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n"
            + "uniform mat4 u_MVMatrix;\n"
            + "uniform mat4 u_NormalMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec3 a_Normal;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec3 v_Position;\n"
            + "varying vec3 v_Normal;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  v_Position = vec3(u_MVMatrix * a_Position);\n"
            + "  v_Normal = vec3(u_NormalMatrix * vec4(a_Normal, 0.0));\n"
            + "  v_TexCoord = a_TexCoord;\n"
            + "  gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    // forceMetallic 1 gives gold, 2 dark steel; EFFECT is where "rainbow" recolours the diffuse
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 u_LightPos;\n"
            + "uniform vec4 u_LightAmbient;\n"
            + "uniform vec4 u_LightDiffuse;\n"
            + "uniform vec4 u_LightSpecular;\n"
            + "uniform vec4 u_MaterialAmbient;\n"
            + "uniform vec4 u_MaterialDiffuse;\n"
            + "uniform vec4 u_MaterialSpecular;\n"
            + "uniform float u_MaterialShininess;\n"
            + "uniform float u_MaterialAlpha;\n"
            + "uniform vec3 u_FogColor;\n"
            + "uniform vec2 u_FogDist;\n"
            + "uniform float u_UseLight;\n"
            + "uniform float u_ForceMetallic;\n"
            + "uniform float u_RemoveTexture;\n"
            + "uniform float u_RemoveFog;\n"
            + "uniform float u_UseTexture;\n"
            + "uniform float u_Alpha;\n"
            + "uniform float u_Time;\n"
            + "uniform sampler2D u_Texture;\n"
            + "varying vec3 v_Position;\n"
            + "varying vec3 v_Normal;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  vec4 amb = u_MaterialAmbient;\n"
            + "  vec4 dif = u_MaterialDiffuse;\n"
            + "  vec4 spe = u_MaterialSpecular;\n"
            + "  float shi = u_MaterialShininess;\n"
            + "  if (u_ForceMetallic > 1.5) {\n"
            + "    amb = vec4(0.05, 0.05, 0.06, 1.0); dif = vec4(0.18, 0.17, 0.23, 1.0); spe = vec4(0.9); shi = 40.0;\n"
            + "  } else if (u_ForceMetallic > 0.5) {\n"
            + "    amb = vec4(0.25, 0.2, 0.07, 1.0); dif = vec4(0.75, 0.61, 0.23, 1.0); spe = vec4(0.63, 0.56, 0.37, 1.0); shi = 50.0;\n"
            + "  }\n"
            + "EFFECT"
            + "  vec4 tex = vec4(1.0);\n"
            + "  if (u_UseTexture > 0.5 && u_RemoveTexture < 0.5) tex = texture2D(u_Texture, v_TexCoord);\n"
            + "  vec4 color = dif * tex;\n"
            + "  if (u_UseLight > 0.5) {\n"
            + "    vec3 n = normalize(v_Normal);\n"
            + "    vec3 l = normalize(u_LightPos.xyz - v_Position);\n"
            + "    float d = max(dot(n, l), 0.0);\n"
            + "    float s = pow(max(dot(reflect(-l, n), normalize(-v_Position)), 0.0), max(shi, 1.0));\n"
            + "    color.rgb = (u_LightAmbient.rgb * amb.rgb + u_LightDiffuse.rgb * dif.rgb * d) * tex.rgb"
            + " + u_LightSpecular.rgb * spe.rgb * s;\n"
            + "  }\n"
            + "  if (u_RemoveFog < 0.5)\n"
            + "    color.rgb = mix(color.rgb, u_FogColor,"
            + " clamp((length(v_Position) - u_FogDist.x) / (u_FogDist.y - u_FogDist.x), 0.0, 1.0));\n"
            + "  gl_FragColor = vec4(color.rgb, color.a * u_MaterialAlpha * u_Alpha);\n"
            + "}\n";

    // colour bands flowing over the surface with time
    private static final String RAINBOW =
            "  dif.rgb = 0.5 + 0.5 * sin(u_Time * 3.0 + (v_TexCoord.x + v_TexCoord.y) * 12.0"
            + " + dot(v_Normal, vec3(2.0)) + vec3(0.0, 2.1, 4.2));\n";

    /** Compiles and links the program "normal" or "rainbow"; it becomes this object's program. */
    public int makeProgram(String name) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        // The rainbow text lands after the metallic presets and before the texture lookup, so it
        // overrides the diffuse colour even of a metallic preset; any name other than "rainbow"
        // yields the plain shader.
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER,
                FRAGMENT_SHADER.replace("EFFECT", name.equals("rainbow") ? RAINBOW : "")));
        GLES20.glLinkProgram(program);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged under the program name; the id is returned either way.
        if (status[0] == 0) Log.e("GLES", name + ": " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    /**
     * Returns the shader id even when compiling fails; the logged info carries no program name.
     */
    private static int compile(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) Log.e("GLES", GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /** Reads this program's locations into the shared handles. */
    public void acquireHandles() {
        // Reads from this.program, so makeProgram must run first.
        lightPosHandle = uniform("u_LightPos");
        lightAmbientHandle = uniform("u_LightAmbient");
        lightDiffuseHandle = uniform("u_LightDiffuse");
        lightSpecularHandle = uniform("u_LightSpecular");
        fogColor = uniform("u_FogColor");
        // The vec2 is (start, end) in eye-space distance: fog mixes in linearly between them, e.g.
        // start 10 and end 30 at distance 20 gives half fog colour; nearer than start keeps the
        // lit colour.
        fogDist = uniform("u_FogDist");
        // The shader tests above 1.5 and above 0.5, so 0 keeps the material's own colours and 1 or
        // 2 pick a preset.
        forceMetallic = uniform("u_ForceMetallic");
        // These three flags are floats that the shader compares with 0.5, so 1 means on and 0
        // means off.
        removeTexture = uniform("u_RemoveTexture");
        removeFog = uniform("u_RemoveFog");
        useLightHandle = uniform("u_UseLight");
        // Multiplies the material's alpha and the texel alpha, fading the whole draw.
        alpha_BL = uniform("u_Alpha");
        // Only the rainbow code reads u_Time; in the "normal" program it is unreferenced, so its
        // location can be -1 and setting it does nothing.
        time = uniform("u_Time");
        mvpMatrixHandle = uniform("u_MVPMatrix");
        mvMatrixHandle = uniform("u_MVMatrix");
        normalMatrixHandle = uniform("u_NormalMatrix");
        materialAmbient = uniform("u_MaterialAmbient");
        materialDiffuse = uniform("u_MaterialDiffuse");
        materialSpecular = uniform("u_MaterialSpecular");
        materialShininess = uniform("u_MaterialShininess");
        materialAlpha = uniform("u_MaterialAlpha");
        useTexture = uniform("u_UseTexture");
        texture = uniform("u_Texture");
        // All three attributes are read by the vertex shader, which Object3D.draw feeds from the
        // figure's buffers.
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoord");
    }

    private int uniform(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    /** Uniforms of the program in use that must not start at 0: lighting on, fully opaque. */
    public void initializeGLES() {
        // glUniform acts on the program currently in use, so this program must be in use when this
        // runs; uniforms start at 0 after linking, which would turn lighting off and make u_Alpha
        // 0, so everything would be fully transparent.
        GLES20.glUniform1f(useLightHandle, 1f);
        GLES20.glUniform1f(alpha_BL, 1f);
    }

    /** m = m × the projection of that vertical field of view (degrees). */
    public static void gluPerspective(float[] m, float fovy, float aspect, float zNear, float zFar) {
        final float[] p = new float[16];
        Matrix.perspectiveM(p, 0, fovy, aspect, zNear, zFar);
        // Post-multiplies, so a perspective applied after other transforms ends up on the right of
        // them.
        multiply(m, p);
    }

    /** m = m × the view from eye toward center with that up direction. */
    public static void gluLookAt(float[] m, float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
                                 float centerZ, float upX, float upY, float upZ) {
        final float[] v = new float[16];
        Matrix.setLookAtM(v, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        multiply(m, v);
    }

    /**
     * Works through a temporary because Matrix.multiplyMM gives undefined results when the result
     * array overlaps an input.
     */
    private static void multiply(float[] m, float[] by) {
        final float[] r = new float[16];
        Matrix.multiplyMM(r, 0, m, 0, by, 0);
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** The normal matrix of a model-view matrix: the transpose of its inverse. */
    public static void normalM(float[] out, float[] mv) {
        // The inverse-transpose keeps normals perpendicular to surfaces even under the non-uniform
        // scale Object3D.draw can apply; the shader then renormalizes.
        final float[] inv = new float[16];
        Matrix.invertM(inv, 0, mv, 0);
        Matrix.transposeM(out, 0, inv, 0);
    }
}
