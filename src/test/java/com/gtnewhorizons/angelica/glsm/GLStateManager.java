package com.gtnewhorizons.angelica.glsm;

import java.util.ArrayList;
import java.util.List;

/** Test input: Angelica's GL state manager, recording the calls that reach it. */
public class GLStateManager {

    public static final List<String> calls = new ArrayList<String>();

    public static void glColor4f(float red, float green, float blue, float alpha) {
        calls.add("glColor4f");
    }

    public static void glPushMatrix() {
        calls.add("glPushMatrix");
    }

    public static void glFlush() {
        calls.add("glFlush");
    }
}
