package got.client.sound;

/** Test input: GOT's music handler; counts its updates and throws failure when one is set. */
public class GOTMusic {

    public static int updates;
    public static RuntimeException failure;

    public void update() {
        updates++;
        if (failure != null) {
            throw failure;
        }
    }
}
