/*
 * Pairs a Figure with its scale, rotations and position, and draws it through the handles GLES
 * holds. draw must run on the GL thread with a program in use whose handles were acquired. It
 * builds the model-view, MVP and normal matrices from GLES.mMatrix and GLES.pMatrix and uploads
 * them. Then, for each material, it sets the material uniforms, binds that material's texture if
 * it has one, and draws its triangles. The direct buffers and GL texture ids are made on first
 * draw and cached in the figure's transient fields, so objects sharing a Figure share them.
 */
package com.example.user.objloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/** A figure with its placement; rotations are in degrees. */
public class Object3D {
    public static boolean is_loaded = false;

    /**
     * An empty figure has no materials, so draw uploads the matrices and draws nothing.
     */
    public Figure figure = new Figure();
    public Vector3 scale = new Vector3(1f, 1f, 1f);
    public Vector3 rotate = new Vector3();
    public Vector3 position = new Vector3();
    /**
     * Identity from the constructor; applied before the Euler angles in draw.
     */
    public float[] rotateM = new float[16];

    public Object3D() {
        Matrix.setIdentityM(rotateM, 0);
    }

    /**
     * Draws the figure with the program whose handles GLES holds, under GLES.pMatrix and
     * GLES.mMatrix × translate(position) × rotateM × rotZ × rotY × rotX × scale.
     */
    public void draw() {
        final Figure f = figure;
        final float[] mv = new float[16], mvp = new float[16], normal = new float[16];
        // Cloned so that GLES.mMatrix stays unchanged for the next object.
        final float[] translated = GLES.mMatrix.clone();
        Matrix.translateM(translated, 0, position.x, position.y, position.z);
        Matrix.multiplyMM(mv, 0, translated, 0, rotateM, 0);
        // Each call multiplies on the right, so a vertex is scaled first, then rotated about x, y
        // and z, then by rotateM, then translated.
        Matrix.rotateM(mv, 0, rotate.z, 0f, 0f, 1f);
        Matrix.rotateM(mv, 0, rotate.y, 0f, 1f, 0f);
        Matrix.rotateM(mv, 0, rotate.x, 1f, 0f, 0f);
        Matrix.scaleM(mv, 0, scale.x, scale.y, scale.z);
        Matrix.multiplyMM(mvp, 0, GLES.pMatrix, 0, mv, 0);
        GLES.normalM(normal, mv);
        GLES20.glUniformMatrix4fv(GLES.mvpMatrixHandle, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES.mvMatrixHandle, 1, false, mv, 0);
        GLES20.glUniformMatrix4fv(GLES.normalMatrixHandle, 1, false, normal, 0);

        // Built once per figure; the fields are transient, so a deserialized figure rebuilds them
        // here.
        if (f.buffers == null) f.buffers = buffers(f);
        GLES20.glEnableVertexAttribArray(GLES.positionHandle);
        GLES20.glEnableVertexAttribArray(GLES.normalHandle);
        GLES20.glEnableVertexAttribArray(GLES.texCoordHandle);
        for (int i = 0; i < f.materials.size(); i++) {
            final Material2 m = f.materials.get(i);
            GLES20.glUniform4fv(GLES.materialAmbient, 1, m.ambient, 0);
            GLES20.glUniform4fv(GLES.materialDiffuse, 1, m.diffuse, 0);
            GLES20.glUniform4fv(GLES.materialSpecular, 1, m.specular, 0);
            GLES20.glUniform1f(GLES.materialShininess, m.shininess);
            // Example: transparency 0.25 gives alpha 0.75, which the shader multiplies with the
            // texel and u_Alpha.
            GLES20.glUniform1f(GLES.materialAlpha, 1f - m.transparency);
            GLES20.glUniform1f(GLES.useTexture, m.texture2.texpic == null ? 0f : 1f);
            if (m.texture2.texpic != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // The texture is bound to unit 0, and the sampler is pointed at unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId(f, m.texture2.texpic));
                GLES20.glUniform1i(GLES.texture, 0);
            }
            // buffers holds three entries per material: position, normal, then uv.
            GLES20.glVertexAttribPointer(GLES.positionHandle, 3, GLES20.GL_FLOAT, false, 0, f.buffers[i * 3]);
            GLES20.glVertexAttribPointer(GLES.normalHandle, 3, GLES20.GL_FLOAT, false, 0, f.buffers[i * 3 + 1]);
            GLES20.glVertexAttribPointer(GLES.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, f.buffers[i * 3 + 2]);
            // Vertex count is floats / 3; the three arrays were filled corner by corner in the
            // same order.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, f.vertices.get(i).length / 3);
        }
        GLES20.glDisableVertexAttribArray(GLES.positionHandle);
        GLES20.glDisableVertexAttribArray(GLES.normalHandle);
        GLES20.glDisableVertexAttribArray(GLES.texCoordHandle);
    }

    private static FloatBuffer[] buffers(Figure f) {
        final FloatBuffer[] b = new FloatBuffer[f.materials.size() * 3];
        for (int i = 0; i < f.materials.size(); i++) {
            b[i * 3] = buffer(f.vertices.get(i));
            b[i * 3 + 1] = buffer(f.normals.get(i));
            b[i * 3 + 2] = buffer(f.texcoords.get(i));
        }
        return b;
    }

    private static FloatBuffer buffer(float[] data) {
        // glVertexAttribPointer needs a direct buffer in native byte order; each float takes 4
        // bytes.
        final FloatBuffer b = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset for GL to read from the start.
        b.put(data).position(0);
        return b;
    }

    /** The GL texture of that image, uploaded on first use. */
    private static int textureId(Figure f, String texpic) {
        // Texture ids belong to the GL context that was current at upload, and the map is
        // transient, so it is rebuilt after deserialization.
        if (f.textureIds == null) f.textureIds = new HashMap<String, Integer>();
        Integer id = f.textureIds.get(texpic);
        if (id == null) {
            final byte[] image = f.textures.get(texpic);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            final int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge wrapping and a non-mipmap minification filter are what OpenGL ES 2.0
            // requires for non-power-of-two images to sample at all.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The pixels have already been copied into GL by texImage2D, so the Bitmap is freed.
            bitmap.recycle();
            id = ids[0];
            f.textureIds.put(texpic, id);
        }
        return id;
    }
}
