// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {

    /** The physical side. Not final here: a host sets it before constructing the mod, since there is no launcher. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
