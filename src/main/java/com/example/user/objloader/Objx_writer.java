package com.example.user.objloader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes a figure, textures included, as an .objx cache: X.obj goes to X.objx, a path already
 * ending .objx is kept.
 */
public class Objx_writer {
    public Objx_writer(Figure figure, String path) {
        if (path.endsWith(".obj")) path += "x";
        try {
            final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
            out.writeObject(figure);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
