package com.example.user.objloader;

import java.io.Serializable;

public class Texture2 implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The texture picture's file name; null when the material has none. */
    public String texpic;
}
