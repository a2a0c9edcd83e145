// Stand-in for Fabric API's ModResourcePack: a mod's own built-in resources: only what the mod calls.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3262;

public interface ModResourcePack extends class_3262 {
}
