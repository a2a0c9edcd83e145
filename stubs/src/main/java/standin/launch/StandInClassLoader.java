// The stand-in client's class loader: it defines the game's stand-ins and the mod itself, each class
// passed through the Mixin transformer first, as Fabric's loader does. Libraries come from the parent.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandInClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final URLClassLoader own;
    private IMixinTransformer transformer;

    public StandInClassLoader(URL[] urls, ClassLoader parent) {
        super("standin", parent);
        this.own = new URLClassLoader(urls, null);
    }

    void setTransformer(IMixinTransformer transformer) { this.transformer = transformer; }

    /** The untransformed bytes of a class of the game or the mod, or null. */
    byte[] rawBytes(String name) throws IOException {
        URL url = own.findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private static boolean delegated(String name) {
        return name.startsWith("java.") || name.startsWith("standin.launch.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // This loader's own classes come before the parent's; ClassLoader's default asks the
            // parent first.
            if (c == null && !delegated(name)) {
                byte[] bytes;
                try {
                    bytes = rawBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes != null) {
                    if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                    c = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL u = own.findResource(name);
        return u != null ? u : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Returns this loader's resources or the parent's, never both; ClassLoader's default
        // returns both.
        Enumeration<URL> mine = own.findResources(name);
        return mine.hasMoreElements() ? mine : getParent().getResources(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        URL u = getResource(name);
        try {
            return u == null ? null : u.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    URL[] urls() { return own.getURLs(); }
}
