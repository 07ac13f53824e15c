package com.example.user.objloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a model cache (.objx, .daex), which may come from the server: only the model classes and
 * the lists, maps, boxed numbers and arrays they hold are read back; any other class is refused.
 */
public class ModelInputStream extends ObjectInputStream {
    private static final List<String> PLAIN = Arrays.asList("java.util.ArrayList", "java.util.HashMap",
            "java.lang.Number", "java.lang.Integer", "java.lang.Float");

    public ModelInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // an array stands for its element: [[F for float (""), [Lx; for x
        final String name = desc.getName().replaceFirst("^\\[+(L(.+);|[ZBCSIJFD])$", "$2");
        if (!name.isEmpty() && !PLAIN.contains(name) && !name.startsWith("com.example.user.objloader.")
                && !name.startsWith("com.example.user.AOmodel3D.")) {
            throw new InvalidClassException(desc.getName(), "not part of a model");
        }
        return super.resolveClass(desc);
    }
}
