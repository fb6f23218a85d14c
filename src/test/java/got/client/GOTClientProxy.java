package got.client;

import got.client.sound.GOTMusic;

/** Test input: holds GOT's music handler, null until the game sets it. */
public class GOTClientProxy {

    public static GOTMusic musicHandler;
}
