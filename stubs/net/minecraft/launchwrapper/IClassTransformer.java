// Stand-in for the launchwrapper's IClassTransformer (not served by any registry here). Never packed
// into the mod jar.
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] bytes);
}
