package com.example.user.AOmodel3D.util.android.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.example.user.kendaigo.CameraPreviewActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Shader, program and texture helpers. Every method needs a current GL context.
 */
public final class GLUtil {

    /** Compiles a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER). */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compiling shader: " + log + "\n" + shaderCode);
        }
        return shader;
    }

    /** Links the two shaders; attribute i is bound to location i. */
    public static int createAndLinkProgram(int vertexShader, int fragmentShader, String... attributes) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributes[i]);
        }
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking program: " + log);
        }
        return program;
    }

    /** Logs and clears every pending GL error; true if there was one. */
    public static boolean checkGlError(String op) {
        boolean found = false;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("GLUtil", op + ": glError " + error);
            found = true;
        }
        return found;
    }

    /**
     * Uploads each image of CameraPreviewActivity.getTexpcsdata() as a repeating, mipmapped texture
     * (so, in GLES 2, of power-of-two size). The result maps the same byte[] instances to the texture
     * names.
     */
    public static Map<byte[], Integer> loadAllTexture() {
        Map<byte[], Integer> textures = new HashMap<byte[], Integer>();
        for (byte[] image : CameraPreviewActivity.getTexpcsdata().values()) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            int[] name = new int[1];
            GLES20.glGenTextures(1, name, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            bitmap.recycle();
            textures.put(image, name[0]);
        }
        return textures;
    }
}
