// Stand-in for Minecraft 1.21.1's net.minecraft.resource.ResourcePack (intermediary class_3262):
// a pack of files, read from a folder or a zip/jar.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Stand-in for ResourcePack. */
public interface class_3262 extends AutoCloseable {
    String method_14409(); // getId

    /** The pack's root folder (a folder on disk or the root of a zip/jar). */
    Path root();

    /** Opens a pack from a folder or a .zip/.jar file; the id is its file name. */
    static class_3262 open(Path location) {
        try {
            Path root = location;
            FileSystem fs = null;
            if (Files.isRegularFile(location)) {
                fs = FileSystems.newFileSystem(location);
                root = fs.getPath("/");
            }
            Path r = root;
            FileSystem opened = fs;
            String id = "file/" + location.getFileName();
            return new class_3262() {
                @Override
                public String method_14409() { return id; }

                @Override
                public Path root() { return r; }

                @Override
                public void close() throws IOException { if (opened != null) opened.close(); }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file at a path such as {@code assets/ns/x.json}, or null. */
    default InputStream openFile(String path) throws IOException {
        Path p = root().resolve(path);
        return Files.isRegularFile(p) ? Files.newInputStream(p) : null;
    }

    /** Every file under a folder such as {@code assets/ns/furniture}, as paths relative to the root. */
    default List<String> list(String folder) {
        Path dir = root().resolve(folder);
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.walk(dir)) {
            s.filter(Files::isRegularFile).forEach(p -> out.add(root().relativize(p).toString().replace('\\', '/')));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The namespaces under {@code assets/}. */
    default List<String> namespaces(class_3264 type) {
        Path dir = root().resolve(type.method_14413());
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
