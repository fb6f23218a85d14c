/*
 * Calls update() reflectively on an object and does nothing when that object is null, so patched
 * bytecode can reach it through one static method.
 */
package tortuga.gotangelica;

import java.lang.reflect.Method;

public final class CompatHooks {

    private static Method musicUpdate;
    private static boolean musicUpdateResolved;

    private CompatHooks() {
    }

    public static void updateMusicIfPresent(Object musicHandler) {
        if (musicHandler == null) {
            return;
        }
        try {
            Method m = musicUpdate;
            // The Method is looked up once, from the first non-null argument's class, and reused
            // for later calls.
            if (!musicUpdateResolved) {
                m = musicHandler.getClass().getMethod("update");
                musicUpdate = m;
                musicUpdateResolved = true;
            }
            m.invoke(musicHandler);
        } catch (Throwable t) {
            // Unwraps the reflective wrapper so that unchecked failures from update() are rethrown
            // unchanged.
            Throwable c = t.getCause() != null ? t.getCause() : t;
            if (c instanceof RuntimeException) {
                throw (RuntimeException) c;
            }
            if (c instanceof Error) {
                throw (Error) c;
            }
            throw new RuntimeException(c);
        }
    }
}
