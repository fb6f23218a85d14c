package got.client;

/** Test input: GOT's client tick, which calls the music handler without a null check. */
public class GOTTickHandlerClient {

    public void onClientTick() {
        GOTClientProxy.musicHandler.update();
    }
}
