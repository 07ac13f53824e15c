package com.example.user.objloader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads a figure back from an .objx stream (see Objx_writer) and closes the stream. */
public class Objx_loader {
    private Figure figure;

    public Objx_loader(InputStream stream) {
        try {
            final ObjectInputStream in = new ModelInputStream(new BufferedInputStream(stream));
            figure = (Figure) in.readObject();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Figure getfigure() {
        return figure;
    }
}
