package com.example.user.objloader;

import java.io.Serializable;

/** A material's colours (r, g, b, a), shininess, transparency (0 = opaque) and texture. */
public class Material2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public float[] ambient = {0.2f, 0.2f, 0.2f, 1f};
    public float[] diffuse = {0.8f, 0.8f, 0.8f, 1f};
    public float[] specular = {0f, 0f, 0f, 1f};
    public float shininess;
    public float transparency;
    public String transparentMode;
    public Texture2 texture2 = new Texture2();
}
