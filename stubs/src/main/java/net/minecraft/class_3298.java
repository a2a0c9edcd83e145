// Stand-in for Minecraft 1.21.1's net.minecraft.resource.Resource (intermediary class_3298):
// one file of one pack.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for Resource. */
public class class_3298 {
    private final class_3262 pack;
    private final String path;

    public class_3298(class_3262 pack, String path) {
        this.pack = pack;
        this.path = path;
    }

    public class_3262 method_45304() { return pack; } // getPack

    public String method_14480() { return pack.method_14409(); } // getPackId

    public InputStream method_14482() throws IOException { // getInputStream
        InputStream in = pack.openFile(path);
        if (in == null) throw new java.io.FileNotFoundException(path);
        return in;
    }
}
