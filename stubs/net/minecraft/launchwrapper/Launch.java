// Stand-in for the launchwrapper's Launch and for the part of the game's loader that starts
// coremods; the game itself is not rebuilt. Never packed into the mod jar. Run it from a game
// folder: it puts the class path and every jar in ./mods on a LaunchClassLoader, starts each
// FMLCorePlugin named in those jars' manifests in SortingIndex order, then runs the main class
// named by its first argument, if any, through that loader.
package net.minecraft.launchwrapper;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Launch {

    public static LaunchClassLoader classLoader;

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        List<String> pluginNames = new ArrayList<String>();
        File[] mods = new File("mods").listFiles();
        for (File mod : mods == null ? new File[0] : mods) {
            if (!mod.getName().endsWith(".jar")) {
                continue;
            }
            urls.add(mod.toURI().toURL());
            JarFile jar = new JarFile(mod);
            Manifest manifest = jar.getManifest();
            jar.close();
            String plugin = manifest == null ? null : manifest.getMainAttributes().getValue("FMLCorePlugin");
            if (plugin != null) {
                pluginNames.add(plugin);
            }
        }
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));

        List<Class<?>> plugins = new ArrayList<Class<?>>();
        for (String name : pluginNames) {
            plugins.add(Class.forName(name, true, classLoader));
        }
        Collections.sort(plugins, new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> a, Class<?> b) {
                return Integer.compare(sortingIndex(a), sortingIndex(b));
            }
        });
        for (Class<?> pluginClass : plugins) {
            IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) pluginClass.newInstance();
            plugin.injectData(new HashMap<String, Object>());
            String[] transformers = plugin.getASMTransformerClass();
            for (String transformer : transformers == null ? new String[0] : transformers) {
                classLoader.registerTransformer(transformer);
            }
        }

        if (args.length > 0) {
            Class.forName(args[0], true, classLoader).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        }
    }

    private static int sortingIndex(Class<?> plugin) {
        IFMLLoadingPlugin.SortingIndex index = plugin.getAnnotation(IFMLLoadingPlugin.SortingIndex.class);
        return index == null ? 0 : index.value();
    }
}
