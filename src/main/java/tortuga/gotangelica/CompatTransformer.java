/*
 * Class transformer that, while CompatPlugin reports active, rewrites classes in a few mod package
 * prefixes. Classes whose bytes mention org/lwjgl/opengl get their GL calls routed to Angelica's
 * GLStateManager. It prefers Angelica's own redirector, loaded by reflection, and otherwise
 * repoints calls on a fixed list of method names. GOTTickHandlerClient also has its music update
 * call replaced with CompatHooks.updateMusicIfPresent. A class is parsed into a tree only when a
 * pass applies and written back only if a pass reports a change; any failure returns the input
 * bytes.
 */
package tortuga.gotangelica;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class CompatTransformer implements IClassTransformer {

    private static final String TICK_HANDLER = "got.client.GOTTickHandlerClient";

    private static final String GLSM = "com/gtnewhorizons/angelica/glsm/GLStateManager";
    private static final String LWJGL_OPENGL = "org/lwjgl/opengl/";

    /**
     * Compared with startsWith against dotted names; the trailing dot keeps a name like "gotx.Foo"
     * from matching "got.".
     */
    private static final String[] TARGET_PREFIXES = {
        "got.",
        "brain.",
        "com.blocknpc.",
        "com.tortugagot."
    };

    /**
     * Matched by method name only, for any owner under org/lwjgl/opengl/, so every overload with a
     * listed name is redirected. GLStateManager must declare a static method with the same name
     * and descriptor, because only the owner changes.
     */
    private static final Set<String> FALLBACK_METHODS = new HashSet<String>(Arrays.asList(
        "glColor3f", "glColor3d", "glColor3b", "glColor3ub",
        "glColor4f", "glColor4d", "glColor4b", "glColor4ub",
        "glColorMask",
        "glScalef", "glScaled",
        "glTranslatef", "glTranslated",
        "glRotatef", "glRotated",
        "glPushMatrix", "glPopMatrix", "glLoadIdentity",
        "glMatrixMode", "glOrtho", "glFrustum",
        "glMultMatrix", "glLoadMatrix",
        "glEnable", "glDisable", "glIsEnabled",
        "glBlendFunc", "glBlendFuncSeparate", "glBlendEquation", "glBlendColor",
        "glAlphaFunc", "glDepthFunc", "glDepthMask", "glDepthRange",
        "glCullFace", "glFrontFace", "glPolygonMode", "glPolygonOffset",
        "glLineWidth", "glPointSize",
        "glBindTexture", "glActiveTexture", "glClientActiveTexture",
        "glTexParameteri", "glTexParameterf", "glTexEnvf", "glTexEnvi", "glTexEnv",
        "glBegin", "glEnd",
        "glVertex2f", "glVertex3f", "glVertex2d", "glVertex3d",
        "glNormal3f", "glTexCoord2f",
        "glColorPointer", "glVertexPointer", "glTexCoordPointer",
        "glEnableClientState", "glDisableClientState",
        "glPushAttrib", "glPopAttrib", "glPushClientAttrib", "glPopClientAttrib",
        "glClear", "glClearColor", "glClearDepth",
        "glViewport", "glScissor",
        "glShadeModel", "glHint",
        "glFogi", "glFogf", "glFog",
        "glLight", "glLightModel", "glColorMaterial", "glMaterial",
        "glGetFloat", "glGetInteger", "glGetBoolean", "glGetError",
        "glNewList", "glEndList", "glCallList", "glCallLists",
        "glGenLists", "glDeleteLists",
        "glGenTextures", "glDeleteTextures"
    ));

    /**
     * Null until the first lookup, then fixed for the life of the JVM; a failed lookup is never
     * retried, and the three fields below are set only on success.
     */
    private static Boolean angelicaRedirectorAvailable;
    private static Object angelicaRedirector;
    private static Method shouldTransform;
    private static Method transformClassNode;
    /**
     * Keeps the music patch log to a single line even when the class passes through more than
     * once.
     */
    private static boolean loggedMusicGuard;

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || transformedName == null) {
            return bytes;
        }
        // Checked before any parsing, so classes cost nothing while the layer is off.
        if (!CompatPlugin.isActive()) {
            return bytes;
        }
        if (!isTarget(transformedName)) {
            return bytes;
        }
        // A cheap byte scan decides whether the GL pass is worth parsing for; only the tick
        // handler class gets the music pass.
        boolean glPass = containsLwjglOpenGl(bytes);
        boolean musicPass = TICK_HANDLER.equals(transformedName);
        if (!glPass && !musicPass) {
            return bytes;
        }
        try {
            ClassReader reader = new ClassReader(bytes);
            ClassNode node = new ClassNode();
            reader.accept(node, 0);
            boolean changed = false;
            if (glPass) {
                changed |= applyGlRedirects(transformedName, bytes, node);
            }
            if (musicPass) {
                changed |= guardMusicHandlerUpdate(node);
            }
            // With no change, the original array is returned rather than a re-serialized copy.
            if (!changed) {
                return bytes;
            }
            // COMPUTE_MAXS only recomputes stack and local sizes and keeps the existing frames.
            // The owner swap and the music swap both leave the operand stack shape as it was.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            System.err.println(CompatPlugin.LOG_PREFIX + "Failed transforming " + transformedName + ": " + t);
            t.printStackTrace();
            return bytes;
        }
    }

    /**
     * When the Angelica redirector loaded, its answer is final: a false from shouldTransform or
     * transformClassNode returns false without trying the whitelist. Only an exception from those
     * calls falls through to the fallback.
     */
    private static boolean applyGlRedirects(String transformedName, byte[] bytes, ClassNode node) {
        if (initAngelicaRedirector()) {
            try {
                Object res = shouldTransform.invoke(angelicaRedirector, new Object[] { bytes });
                // A result that is not a Boolean throws ClassCastException here, which the catch
                // turns into the whitelist fallback.
                if (res != null && (Boolean) res) {
                    res = transformClassNode.invoke(angelicaRedirector, transformedName, node);
                    if (res != null && (Boolean) res) {
                        return true;
                    }
                }
                return false;
            } catch (Throwable t) {
                System.err.println(CompatPlugin.LOG_PREFIX + "Angelica GLSMRedirector failed, using fallback: " + t);
            }
        }
        return redirectGlCallsWhitelist(node);
    }

    // Replaces GOTClientProxy.musicHandler.update() in onClientTick with a null-safe static call.
    private static boolean guardMusicHandlerUpdate(ClassNode node) {
        if (node.methods == null) {
            return false;
        }
        boolean changed = false;
        for (MethodNode m : node.methods) {
            if (!"onClientTick".equals(m.name) || m.instructions == null) {
                continue;
            }
            // Walks every instruction of every method named onClientTick, so each matching
            // load-and-call pair is patched, not just the first.
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() != Opcodes.GETSTATIC) {
                    continue;
                }
                // A GETSTATIC instruction is always a FieldInsnNode, so this cast cannot fail.
                FieldInsnNode fi = (FieldInsnNode) insn;
                if (!"musicHandler".equals(fi.name)
                    || !"got/client/GOTClientProxy".equals(fi.owner)
                    || !"Lgot/client/sound/GOTMusic;".equals(fi.desc)) {
                    continue;
                }
                // Only a call placed directly after the field load is considered; a label, line
                // number or any other node in between makes the site be skipped.
                AbstractInsnNode next = fi.getNext();
                if (!(next instanceof MethodInsnNode)) {
                    continue;
                }
                MethodInsnNode mi = (MethodInsnNode) next;
                // A site that already calls the hook is skipped, so transforming the same bytes
                // twice adds nothing.
                if (CompatHooks.class.getName().replace('.', '/').equals(mi.owner)
                    && "updateMusicIfPresent".equals(mi.name)) {
                    continue;
                }
                if (!"update".equals(mi.name) || !"()V".equals(mi.desc)
                    || !"got/client/sound/GOTMusic".equals(mi.owner)
                    || mi.getOpcode() != Opcodes.INVOKEVIRTUAL) {
                    continue;
                }
                // Swapped in place: the GOTMusic reference already on the stack becomes the Object
                // argument, so a null musicHandler no longer throws NullPointerException at this
                // call.
                m.instructions.set(mi, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    CompatHooks.class.getName().replace('.', '/'),
                    "updateMusicIfPresent",
                    "(Ljava/lang/Object;)V",
                    false
                ));
                changed = true;
            }
        }
        if (changed && !loggedMusicGuard) {
            loggedMusicGuard = true;
            System.out.println(CompatPlugin.LOG_PREFIX + "Patched GOTTickHandlerClient: null-safe musicHandler.update() via CompatHooks.");
        }
        return changed;
    }

    private static boolean initAngelicaRedirector() {
        if (angelicaRedirectorAvailable != null) {
            return angelicaRedirectorAvailable;
        }
        try {
            // getMethod uses this class's ClassNode type, so the lookup only succeeds when
            // Angelica shares the same ASM ClassNode class; otherwise the whitelist is chosen for
            // good.
            Class<?> clazz = Class.forName("com.gtnewhorizons.angelica.glsm.redirect.GLSMRedirector", true, Launch.classLoader);
            angelicaRedirector = clazz.newInstance();
            shouldTransform = clazz.getMethod("shouldTransform", byte[].class);
            transformClassNode = clazz.getMethod("transformClassNode", String.class, ClassNode.class);
            angelicaRedirectorAvailable = Boolean.TRUE;
            System.out.println(CompatPlugin.LOG_PREFIX + "Using Angelica GLSMRedirector.");
            return true;
        } catch (Throwable t) {
            // Any failure here, whether class loading, instantiation or method lookup, selects the
            // whitelist permanently.
            angelicaRedirectorAvailable = Boolean.FALSE;
            System.out.println(CompatPlugin.LOG_PREFIX + "Angelica GLSMRedirector unavailable, using whitelist fallback.");
            return false;
        }
    }

    private static boolean isTarget(String transformedName) {
        for (String prefix : TARGET_PREFIXES) {
            if (transformedName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain substring search over the raw class bytes. A reference such as the owner
     * "org/lwjgl/opengl/GL11" is stored as a constant that contains these 16 ASCII bytes; a false
     * hit only costs a parse.
     */
    private static boolean containsLwjglOpenGl(byte[] bytes) {
        byte[] needle = "org/lwjgl/opengl".getBytes(StandardCharsets.US_ASCII);
        // The bound stops once fewer than 16 bytes remain; an array shorter than the needle never
        // enters the loop and returns false.
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (bytes[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static boolean redirectGlCallsWhitelist(ClassNode node) {
        boolean changed = false;
        if (node.methods == null) {
            return false;
        }
        for (MethodNode method : node.methods) {
            if (method.instructions == null) {
                continue;
            }
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!(insn instanceof MethodInsnNode)) {
                    continue;
                }
                MethodInsnNode mi = (MethodInsnNode) insn;
                if (!mi.owner.startsWith(LWJGL_OPENGL)) {
                    continue;
                }
                if (!FALLBACK_METHODS.contains(mi.name)) {
                    continue;
                }
                // Only the owner is rewritten; the opcode, name and descriptor stay exactly as the
                // LWJGL call had them.
                mi.owner = GLSM;
                changed = true;
            }
        }
        return changed;
    }
}
