/*
 * Tests CompatPlugin, the coremod, by building a LaunchClassLoader for each case, registering the
 * plugin's transformers in it, and then checking the loader's exclusions, which GL calls reach
 * GLStateManager's record, and whether transform hands back new bytes. start must run before
 * injectData, transforms, exclusions, glsmCalls and run, since they all use the loader, plugin and
 * transformer fields that it sets. Each call to start replaces those fields. Mod classes then load
 * again in the new loader with fresh static fields, so a case that calls start twice begins from
 * clean counters and flags.
 */
package tortuga.gotangelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.opengl.GL11;
import org.objectweb.asm.tree.ClassNode;

/**
 * Each case joins the coremod as the host does, through a fresh LaunchClassLoader over the
 * coremod's classes, ASM, LWJGL and only the mod classes that the case names.
 */
public class CoremodTest {

    private static final String GLSM = "com.gtnewhorizons.angelica.glsm.GLStateManager";
    private static final String REDIRECTOR = "com.gtnewhorizons.angelica.glsm.redirect.GLSMRedirector";
    private static final String RENDER = "got.client.GOTRender";
    private static final String TICK = "got.client.GOTTickHandlerClient";
    private static final String PROXY = "got.client.GOTClientProxy";
    private static final String MUSIC = "got.client.sound.GOTMusic";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LaunchClassLoader loader;
    private IFMLLoadingPlugin plugin;
    private IClassTransformer transformer;

    @BeforeClass
    public static void hideCheckoutPath() {
        // The coremod also matches jar names on the JVM class path, which holds the checkout's path.
        System.setProperty("java.class.path", "");
    }

    /** With gotExclusion, GOT's coremod has excluded its packages, as it does in the game. */
    private void start(boolean gotExclusion, String... modClasses) throws Exception {
        // A mod counts as missing simply by leaving its classes out of modClasses, because only
        // the named classes are copied into this folder.
        File mods = temp.newFolder();
        for (String name : modClasses) {
            File to = new File(mods, path(name));
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), bytes(name));
        }
        loader = new LaunchClassLoader(new URL[] {
            mods.toURI().toURL(), location(CompatPlugin.class), location(ClassNode.class), location(GL11.class) });
        // Set as Launch.main sets it, so that code reading the loader from Launch finds this one.
        Launch.classLoader = loader;
        if (gotExclusion) {
            // The stub checks exclusions with startsWith, so "got" alone would also cover a
            // package such as gotx. The first case checks that both prefixes are removed.
            loader.addTransformerExclusion("got");
            loader.addTransformerExclusion("got.");
        }
        // Loaded through the loader, so the plugin's static state belongs to this case. The cast
        // works because cpw.mods.fml. classes come from the parent loader, which gives both sides
        // the same interface.
        plugin = (IFMLLoadingPlugin) loader.loadClass(CompatPlugin.class.getName()).newInstance();
        for (String name : plugin.getASMTransformerClass()) {
            loader.registerTransformer(name);
        }
        // This instance is separate from the one registered in the loader; the cases call
        // transform on it directly.
        transformer = (IClassTransformer) loader.loadClass(plugin.getASMTransformerClass()[0]).newInstance();
    }

    private void injectData() {
        // An empty map, as Launch.main passes.
        plugin.injectData(new HashMap<String, Object>());
    }

    private static String path(String className) {
        return className.replace('.', '/') + ".class";
    }

    private static byte[] bytes(String className) throws Exception {
        // Read from the test output folder, so these are always the untransformed bytes, whichever
        // loader is current.
        return Files.readAllBytes(new File(location(CoremodTest.class).toURI()).toPath().resolve(path(className)));
    }

    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    private boolean transforms(String className) throws Exception {
        byte[] original = bytes(className);
        // Compares identity, not content: a transformer that returns the array it was given counts
        // as unchanged, while a copy with equal content would count as changed.
        return transformer.transform(className, className, original) != original;
    }

    @SuppressWarnings("unchecked")
    private Set<String> exclusions() throws Exception {
        Field field = LaunchClassLoader.class.getDeclaredField("transformerExceptions");
        field.setAccessible(true);
        return (Set<String>) field.get(loader);
    }

    @SuppressWarnings("unchecked")
    private List<String> glsmCalls() throws Exception {
        // This must be the copy defined in this loader, which the redirected calls reach; the
        // test's own GLStateManager.calls is a different list.
        return (List<String>) loader.loadClass(GLSM).getField("calls").get(null);
    }

    /** Runs a static method of a mod class; a GL call that reaches LWJGL itself fails without a context. */
    private void run(String className, String method) throws Exception {
        try {
            // If an unredirected GL11 call throws, the rest of that method is skipped; an
            // unredirected glColor4f in draw would also keep glPushMatrix from running.
            loader.loadClass(className).getMethod(method).invoke(null);
        } catch (InvocationTargetException noGlContext) {
            // Only GLStateManager's record counts.
        }
    }

    @Test
    public void activationNarrowsGotExclusionsAndTransformsGotClasses() throws Exception {
        start(true, GLSM, RENDER);
        injectData();
        Set<String> exclusions = exclusions();
        assertFalse(exclusions.contains("got"));
        assertFalse(exclusions.contains("got."));
        // Only the narrowed got.coremod prefix remains, so GOT's classes now pass through the
        // transformers.
        assertTrue(exclusions.contains("got.coremod"));
        run(RENDER, "draw");
        assertEquals(Arrays.asList("glColor4f", "glPushMatrix"), glsmCalls());
    }

    @Test
    public void staysOffWhenAModIsMissing() throws Exception {
        // GLSM is not copied here, so Angelica is absent; the coremod stays off and leaves GOT's
        // exclusion in place.
        start(true, RENDER);
        injectData();
        assertFalse(transforms(RENDER));
        assertTrue(exclusions().contains("got"));

        // GOT's exclusion is absent here, which this case treats as GOT being absent.
        start(false, GLSM, RENDER);
        injectData();
        assertFalse(transforms(RENDER));
    }

    @Test
    public void whitelistRedirectsOnlyListedCallsInTargetPackages() throws Exception {
        start(true, GLSM, RENDER);
        injectData();
        run(RENDER, "draw");
        // glFlush is not on the whitelist, so it reaches LWJGL and adds nothing to the record.
        run(RENDER, "flush");
        assertEquals(Arrays.asList("glColor4f", "glPushMatrix"), glsmCalls());
        byte[] original = bytes(RENDER);
        // The same bytes under a name outside the target packages come back as the very same
        // array.
        assertSame(original, transformer.transform("gotx.GOTRender", "gotx.GOTRender", original));
    }

    @Test
    public void angelicaRedirectorDoesTheWorkAndWhitelistTakesOverWhenItThrows() throws Exception {
        start(true, GLSM, REDIRECTOR, RENDER);
        injectData();
        run(RENDER, "draw");
        run(RENDER, "flush");
        // With the redirector present, every GL11 call is rewritten, glFlush included.
        assertEquals(Arrays.asList("glColor4f", "glPushMatrix", "glFlush"), glsmCalls());

        start(true, GLSM, REDIRECTOR, RENDER);
        injectData();
        // The flag is set before RENDER first loads in run, so RENDER's transform meets a throwing
        // redirector, and the whitelist result shows glFlush going unrecorded.
        loader.loadClass(REDIRECTOR).getField("fail").setBoolean(null, true);
        run(RENDER, "draw");
        run(RENDER, "flush");
        assertEquals(Arrays.asList("glColor4f", "glPushMatrix"), glsmCalls());
    }

    @Test
    public void musicTickIsNullSafeAndOtherwiseUnchanged() throws Exception {
        start(true, GLSM, TICK, PROXY, MUSIC);
        injectData();
        Object tickHandler = loader.loadClass(TICK).newInstance();
        Method onClientTick = tickHandler.getClass().getMethod("onClientTick");
        // musicHandler is still null, so this tick passes only if the patch guards the call; a
        // NullPointerException would surface as InvocationTargetException and fail the case.
        onClientTick.invoke(tickHandler);

        Class<?> music = loader.loadClass(MUSIC);
        loader.loadClass(PROXY).getField("musicHandler").set(null, music.newInstance());
        onClientTick.invoke(tickHandler);
        // One tick with a handler set gives exactly one update.
        assertEquals(1, music.getField("updates").getInt(null));

        RuntimeException failure = new IllegalStateException("music failed");
        music.getField("failure").set(null, failure);
        try {
            onClientTick.invoke(tickHandler);
            fail("update() threw, and the tick returned normally");
        } catch (InvocationTargetException e) {
            // The patch must not swallow update's failures; the same exception object has to come
            // through.
            assertSame(failure, e.getCause());
        }

        byte[] patched = transformer.transform(TICK, TICK, bytes(TICK));
        // Transforming already patched bytes returns them unchanged, so the null guard is never
        // added twice.
        assertSame(patched, transformer.transform(TICK, TICK, patched));
    }

    @Test
    public void transformBeforeInjectDataActivatesOnlyWhenBothModsArePresent() throws Exception {
        start(true, GLSM, RENDER);
        // Without injectData, the first transform call activates the coremod and narrows the
        // exclusion itself.
        assertTrue(transforms(RENDER));
        assertFalse(exclusions().contains("got"));

        start(false, GLSM, RENDER);
        assertFalse(transforms(RENDER));
        // Adding GOT's exclusion later is enough for the next transform call to activate.
        loader.addTransformerExclusion("got");
        assertTrue(transforms(RENDER));
    }
}
