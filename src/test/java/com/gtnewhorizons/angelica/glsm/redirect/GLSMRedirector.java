/*
 * Rewrites, in every method of the given ClassNode, each method call whose owner is
 * org/lwjgl/opengl/GL11 so that it targets GLStateManager, and returns whether any call was
 * rewritten. Setting the static fail field makes transformClassNode throw before it touches the
 * node. shouldTransform accepts any bytes.
 */
package com.gtnewhorizons.angelica.glsm.redirect;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Test input: Angelica's redirector; sends every GL11 call to GLStateManager, or throws when fail is set. */
public class GLSMRedirector {

    public static boolean fail;

    public boolean shouldTransform(byte[] bytes) {
        return true;
    }

    public boolean transformClassNode(String name, ClassNode node) {
        if (fail) {
            throw new IllegalStateException("redirector failed");
        }
        boolean changed = false;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                // Only the owner changes; name and descriptor stay, so a rewritten call works only
                // where GLStateManager declares a static method with the same signature.
                if (insn instanceof MethodInsnNode && "org/lwjgl/opengl/GL11".equals(((MethodInsnNode) insn).owner)) {
                    ((MethodInsnNode) insn).owner = "com/gtnewhorizons/angelica/glsm/GLStateManager";
                    changed = true;
                }
            }
        }
        return changed;
    }
}
