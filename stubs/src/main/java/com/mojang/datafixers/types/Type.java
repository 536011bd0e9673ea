// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type (Minecraft 1.21.1 ships it): only named, as the data
// fixer type a block entity type may be built with; the stand-in fixes no data.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
