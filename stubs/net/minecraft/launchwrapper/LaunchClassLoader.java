// Stand-in for the launchwrapper's LaunchClassLoader (not served by any registry here). Never packed
// into the mod jar. JDK classes and the stand-ins' own packages come from the parent side; every
// other class comes only from this loader's URLs, passed through the registered transformers in
// order unless its name starts with a prefix in transformerExceptions.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchClassLoader extends URLClassLoader {

    private static final String[] PARENT_PACKAGES = { "net.minecraft.launchwrapper.", "cpw.mods.fml." };

    private final ClassLoader jdk = getSystemClassLoader().getParent();
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    /**
     * Starts empty, whereas the launchwrapper's LaunchClassLoader starts with default prefixes
     * such as javax. and org.objectweb.asm.
     */
    private final Set<String> transformerExceptions = new HashSet<String>();

    public LaunchClassLoader(URL[] urls) {
        super(urls, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String className) {
        try {
            transformers.add((IClassTransformer) loadClass(className).newInstance());
        } catch (Exception e) {
            // The launchwrapper's LaunchClassLoader logs a transformer that fails to load and goes
            // on; this one throws.
            throw new IllegalStateException("Cannot register transformer " + className, e);
        }
    }

    public void addTransformerExclusion(String prefix) {
        transformerExceptions.add(prefix);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return getParent().loadClass(name);
            }
        }
        try {
            return jdk.loadClass(name);
        } catch (ClassNotFoundException notJdk) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try {
            bytes = read(url);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (!isExcluded(name)) {
            for (IClassTransformer transformer : transformers) {
                // Passes the same name twice; the launchwrapper passes, as transformedName, the
                // name its rename transformer gives, when one is registered.
                bytes = transformer.transform(name, name, bytes);
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private boolean isExcluded(String name) {
        for (String prefix : transformerExceptions) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
