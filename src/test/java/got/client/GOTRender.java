package got.client;

import org.lwjgl.opengl.GL11;

/** Test input: a GOT-side class that calls LWJGL 2's GL11; glFlush is not on the coremod's list. */
public class GOTRender {

    public static void draw() {
        GL11.glColor4f(1F, 0F, 0F, 1F);
        GL11.glPushMatrix();
    }

    public static void flush() {
        GL11.glFlush();
    }
}
