/*
 * FML coremod entry point that registers CompatTransformer and switches the compatibility layer on
 * once both Angelica and GOT are detected. Turning it on also edits LaunchClassLoader's private
 * transformerExceptions set through reflection. injectData makes the decision and logs it.
 * isActive makes the same check lazily and quietly if the transformer asks first; a negative lazy
 * answer stays undecided, so the check runs again later. Detection tries class resources, then
 * class loading, then name fragments in the class path and in the mods directory.
 */
package tortuga.gotangelica;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

@IFMLLoadingPlugin.Name("GOTAngelicaCompat")
@IFMLLoadingPlugin.MCVersion("1.7.10")
@IFMLLoadingPlugin.SortingIndex(1100)
public class CompatPlugin implements IFMLLoadingPlugin {

    public static final String LOG_PREFIX = "[GOT-Angelica-Compat] ";

    /**
     * Written only inside tryActivate; once decided and active are both true, no further detection
     * runs.
     */
    private static boolean decided;
    private static boolean active;

    /**
     * The transformer calls this for each class it checks. Until a decision exists, each call
     * reruns detection without logging, so classes that only become visible later can still turn
     * the layer on.
     */
    public static boolean isActive() {
        if (!decided) {
            tryActivate(false);
        }
        return active;
    }

    @Override
    public String[] getASMTransformerClass() {
        return new String[] { CompatTransformer.class.getName() };
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
        // The launch data is ignored; this call makes the logged decision.
        tryActivate(true);
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }

    private static synchronized void tryActivate(boolean verbose) {
        // Only an earlier positive result returns early; after a negative result, a later call
        // detects again and can still switch to active.
        if (decided && active) {
            return;
        }
        boolean angelica = isAngelicaPresent();
        boolean got = isGotPresent();
        if (angelica && got) {
            // Narrowing runs at most once, because the guard above returns early after this branch
            // has set both flags.
            decided = true;
            active = true;
            narrowGotTransformerExclusions();
            System.out.println(LOG_PREFIX + "Active: GOT transformer exclusions narrowed for Angelica GLSM.");
            return;
        }
        if (verbose) {
            decided = true;
            active = false;
            // When both mods are missing, only the Angelica message is printed.
            if (!angelica) {
                System.out.println(LOG_PREFIX + "Angelica not detected \u2014 compat disabled.");
            } else {
                System.out.println(LOG_PREFIX + "GOT not detected \u2014 compat disabled.");
            }
        }
    }

    /**
     * Any single hit counts; the last test matches "angelica" anywhere in the lower-cased class
     * path or in a mods file name.
     */
    private static boolean isAngelicaPresent() {
        return isClassPresent("com.gtnewhorizons.angelica.glsm.GLStateManager")
            || isClassPresent("com.gtnewhorizons.angelica.loading.AngelicaTweaker")
            || isClassPresent("com.gtnewhorizons.angelica.loading.fml.transformers.AngelicaRedirectorTransformer")
            || jarNameContains("angelica");
    }

    /**
     * A "got" or "got." entry in the loader's transformerExceptions set also counts as evidence
     * that GOT is present.
     */
    private static boolean isGotPresent() {
        return isClassPresent("got.coremod.GOTLoadingPlugin")
            || isClassPresent("got.GOT")
            || hasTransformerException("got")
            || jarNameContains("got-client")
            || jarNameContains("got_client");
    }

    /**
     * Reads LaunchClassLoader's private field by reflection; any failure, such as a missing field,
     * is reported as absent.
     */
    @SuppressWarnings("unchecked")
    private static boolean hasTransformerException(String prefix) {
        try {
            LaunchClassLoader loader = Launch.classLoader;
            Field f = LaunchClassLoader.class.getDeclaredField("transformerExceptions");
            f.setAccessible(true);
            Set<String> set = (Set<String>) f.get(loader);
            return set.contains(prefix) || set.contains(prefix + ".");
        } catch (Throwable t) {
            return false;
        }
    }

    // Lets other transformers see GOT classes, keeping only the coremod package excluded.
    @SuppressWarnings("unchecked")
    private static void narrowGotTransformerExclusions() {
        try {
            LaunchClassLoader loader = Launch.classLoader;
            Field f = LaunchClassLoader.class.getDeclaredField("transformerExceptions");
            f.setAccessible(true);
            Set<String> set = (Set<String>) f.get(loader);
            // LaunchClassLoader matches these entries as name prefixes, so removing both spellings
            // lifts the exclusion from every got class, including got.client.
            boolean hadGot = set.remove("got");
            boolean hadGotDot = set.remove("got.");
            set.add("got.coremod");
            System.out.println(LOG_PREFIX + "transformerExceptions remove got=" + hadGot + " got.=" + hadGotDot
                + "; added got.coremod");
        } catch (Throwable t) {
            // The failure is only logged, and the plugin stays active, so GOT classes keep their
            // exclusion from transformers.
            System.err.println(LOG_PREFIX + "Failed to narrow GOT transformer exclusions: " + t);
            t.printStackTrace();
        }
    }

    private static boolean isClassPresent(String name) {
        try {
            // Looks for the class file as a resource first, so a class is detected without loading
            // it; Class.forName without initialization is the fallback, and every error counts as
            // absent.
            if (Launch.classLoader.findResource(name.replace('.', '/') + ".class") != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            Class.forName(name, false, Launch.classLoader);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean jarNameContains(String fragment) {
        String needle = fragment.toLowerCase();
        // Substring test over the whole class path, so a directory or file name containing the
        // fragment also matches.
        String cp = System.getProperty("java.class.path", "");
        if (cp.toLowerCase().contains(needle)) {
            return true;
        }
        try {
            // Resolved against the working directory; a missing or unlistable mods folder just
            // gives false.
            File mods = new File("mods");
            if (mods.isDirectory()) {
                File[] files = mods.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String n = f.getName().toLowerCase();
                        if (n.contains(needle)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
