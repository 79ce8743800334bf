/*
 * Client-only NeoForge mod entry point; the loader constructs it with the mod event bus, which
 * goes straight to NeoForgeClientAdapter.initialize.
 */
package com.bridelix;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(value = BrideLix.MOD_ID, dist = Dist.CLIENT)
public final class BrideLix {
    public static final String MOD_ID = "bridelix";

    public BrideLix(IEventBus modBus) {
        NeoForgeClientAdapter.initialize(modBus);
    }
}
