// Stand-in for DataFixerUpper's MapCodec (a block's codec; the mod only declares them): only what the mod calls.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
