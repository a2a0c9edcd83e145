/*
 * Registers one block per tree role in the game's block registry, keeps them in an EnumMap keyed
 * by role, and turns a species and role into a block state or reads them back from one. register()
 * must run before registerClient(), block() and stateOf(), because they read only that map. If
 * registration throws, the map is emptied, available() turns false, registerClient() does nothing
 * and block() and stateOf() return null. After a successful register(), selfCheck() compares each
 * block's light opacity and full-cube flag with its role and logs the registry's total state
 * count.
 */
package com.daldelin.furniture.block;

import com.daldelin.furniture.DaldelinFurnitureMod;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1163;
import net.minecraft.class_1921;
import net.minecraft.class_1926;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * Registrace a vyhledávání bloků stromů (kmen, listí, kvetoucí listí).
 */
public final class FurnitureTreeBlocks {

    /** Tenký kmen se zatím neregistruje. */
    private static final boolean REGISTER_LOG_THIN = false;

    /** Počet stavů bloků, nad kterým se mění bitrate přímé palety. */
    private static final int STATE_ID_LIMIT = 32768;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private FurnitureTreeBlocks() {}

    /** Registrační id bloku role. */
    public static class_2960 id(TreeBlockRole role) {
        // The path is tree_ plus the role id in the votivefurniture namespace, so LEAVES_BLOOM
        // gives votivefurniture:tree_leaves_bloom; selfCheck's warnings use the same id.
        return class_2960.method_60655("votivefurniture", "tree_" + role.id());
    }

    /**
     * Only register() fills this map, and a role whose create() returned null gets no entry, so
     * every getter here must cope with a missing key.
     */
    private static final EnumMap<TreeBlockRole, FurnitureTreeBlock> BLOCKS =
            new EnumMap<>(TreeBlockRole.class);

    /** Registrace bloků všech rolí; při chybě zůstanou bloky neregistrované. */
    public static void register() {
        try {
            for (TreeBlockRole role : TreeBlockRole.values()) {
                FurnitureTreeBlock b = create(role);
                // create() returns null for LOG_THIN while REGISTER_LOG_THIN is false, so that
                // role is skipped and stays out of the map.
                if (b == null) {
                    continue;
                }
                // The value stored is the one the registry call returns.
                BLOCKS.put(role, class_2378.method_10230(class_7923.field_41175, id(role), b));
            }
            // The logged state total is registered roles times species count, so 3 roles and 6
            // species log 18.
            DaldelinFurnitureMod.LOGGER.info("[fx] блоки деревьев зарегистрированы: ролей "
                    + BLOCKS.size() + ", пород " + TreeSpecies.values().length
                    + ", состояний " + (BLOCKS.size() * TreeSpecies.values().length));
        } catch (Throwable t) {
            // Any Throwable, including errors, empties the map, so available() reports false and
            // lookups here return null; the return also skips selfCheck.
            BLOCKS.clear();
            DaldelinFurnitureMod.LOGGER.warn("[fx] блоки деревьев не зарегистрированы, крона останется на пьесах: " + t);
            return;
        }
        // Reached only when the whole loop finished without throwing.
        selfCheck();
    }

    private static FurnitureTreeBlock create(TreeBlockRole role) {
        // Each role gets its own block class; LEAVES_BLOOM takes the leaves settings because its
        // class differs from leaves only in role.
        return switch (role) {
            case LOG -> new FurnitureTreeLogBlock(FurnitureTreeLogBlock.settings());
            case LOG_THIN -> {
                if (!REGISTER_LOG_THIN) {
                    yield null;
                }
                yield new FurnitureTreeThinLogBlock(FurnitureTreeThinLogBlock.settings());
            }
            case LEAVES -> new FurnitureTreeLeavesBlock(FurnitureTreeLeavesBlock.settings());
            case LEAVES_BLOOM -> new FurnitureTreeBloomLeavesBlock(FurnitureTreeLeavesBlock.settings());
            default -> null;
        };
    }

    /** Klient: render vrstva (listí s průhlednými dírami) + barva listí. */
    public static void registerClient() {
        // Returns at once unless register() stored at least one block, so this must be called
        // after register().
        if (!available()) {
            return;
        }
        try {
            putLayer(TreeBlockRole.LOG, class_1921.method_23577());
            // putLayer skips roles with no registered block, so this line does nothing while
            // LOG_THIN is not registered.
            putLayer(TreeBlockRole.LOG_THIN, class_1921.method_23577());
            putLayer(TreeBlockRole.LEAVES, class_1921.method_23579());
            putLayer(TreeBlockRole.LEAVES_BLOOM, class_1921.method_23581());

            class_2248[] tinted = blocksOf(TreeBlockRole.LEAVES, TreeBlockRole.LEAVES_BLOOM);
            // Only leaf roles are tinted, and the provider is not registered when neither leaf
            // block exists; the mask keeps the low 24 RGB bits of whichever color is chosen.
            if (tinted.length > 0) {
                // Barva listí podle biomu; bez světa nebo pozice výchozí barva.
                ColorProviderRegistry.BLOCK.register((state, world, pos, tintIndex) ->
                        world != null && pos != null
                                ? (class_1163.method_4966(world, pos) & 0xFFFFFF)
                                : (class_1926.method_8341() & 0xFFFFFF), tinted);
            }
        } catch (Throwable t) {
            // A failure here is only logged; the blocks stay registered, but render layers or tint
            // may be missing.
            DaldelinFurnitureMod.LOGGER.warn("[fx] клиентская обвязка блоков деревьев не встала (слой/тинт): " + t);
        }
    }

    /**
     * Assigns the render layer to the role's block, and does nothing if that role has no block.
     */
    private static void putLayer(TreeBlockRole role, class_1921 layer) {
        FurnitureTreeBlock b = BLOCKS.get(role);
        if (b != null) {
            BlockRenderLayerMap.INSTANCE.putBlock(b, layer);
        }
    }

    /**
     * Collects the registered blocks of the given roles in argument order, skipping absent ones;
     * the result may be empty but is never null.
     */
    private static class_2248[] blocksOf(TreeBlockRole... roles) {
        List<class_2248> out = new ArrayList<>(roles.length);
        for (TreeBlockRole r : roles) {
            FurnitureTreeBlock b = BLOCKS.get(r);
            if (b != null) {
                out.add(b);
            }
        }
        return out.toArray(new class_2248[0]);
    }

    /** Byl zaregistrován aspoň jeden blok? */
    public static boolean available() {
        return !BLOCKS.isEmpty();
    }

    /** Blok dané role (může vrátit null). */
    public static FurnitureTreeBlock block(TreeBlockRole role) {
        return BLOCKS.get(role);
    }

    /** Stav bloku (druh + role); null, pokud blok role není registrován. */
    public static class_2680 stateOf(TreeSpecies species, TreeBlockRole role) {
        // Null species or role returns null instead of throwing.
        if (species == null || role == null) {
            return null;
        }
        FurnitureTreeBlock b = BLOCKS.get(role);
        if (b == null) {
            return null;
        }
        // The result is the block's default state with SPECIES set, so (CHERRY, LEAVES) gives the
        // leaves block's default state with species cherry.
        return b.method_9564().method_11657(FurnitureTreeBlock.SPECIES, species);
    }

    /** Je stav blokem stromu? */
    public static boolean isTreeBlock(class_2680 state) {
        // Matches by block class, so any FurnitureTreeBlock instance counts, whether or not this
        // map holds it.
        return state != null && state.method_26204() instanceof FurnitureTreeBlock;
    }

    /** Role bloku stromu; null pro cizí bloky. */
    public static TreeBlockRole roleOf(class_2680 state) {
        // The role is read from the block itself, not looked up in the map.
        return isTreeBlock(state) ? ((FurnitureTreeBlock) state.method_26204()).role() : null;
    }

    /** Druh bloku stromu; null pro cizí bloky. */
    public static TreeSpecies speciesOf(class_2680 state) {
        return isTreeBlock(state) ? state.method_11654(FurnitureTreeBlock.SPECIES) : null;
    }

    /**
     * Kontrola při startu: útlum světla a plnost krychle každé role proti
     * očekávaným hodnotám a počet stavů bloků v registru.
     */
    private static void selfCheck() {
        // The whole check is wrapped, so any failure inside only logs a warning.
        try {
            for (Map.Entry<TreeBlockRole, FurnitureTreeBlock> e : BLOCKS.entrySet()) {
                TreeBlockRole role = e.getKey();
                class_2680 st = e.getValue().method_9564();
                // Opacity and the full-cube flag are taken from the default state in an empty
                // world at the origin, so neighbours play no part.
                int op = st.method_26193(class_2682.field_12294, class_2338.field_10980);
                // A mismatch is only logged, nothing is changed; LOG expects 15, the other three
                // roles expect 1.
                if (op != role.opacity()) {
                    DaldelinFurnitureMod.LOGGER.warn("[fx] " + id(role) + ": затухание не запеклось — ждали "
                            + role.opacity() + ", получили " + op + "; свет под этой ролью считаться не будет");
                }
                // Only LOG expects true; the roles whose settings add nonOpaque expect false.
                boolean full = st.method_26216(class_2682.field_12294, class_2338.field_10980);
                if (full != role.fullCube()) {
                    DaldelinFurnitureMod.LOGGER.warn("[fx] " + id(role) + ": isOpaqueFullCube=" + full
                            + ", а роль объявлена " + (role.fullCube() ? "полным кубом" : "неполной")
                            + " — проверь nonOpaque()/getCullingShape у класса роли");
                }
            }
            // Counts every block state in the global id map, not just the ones registered here.
            int states = class_2248.field_10651.method_10204();
            int bits = class_3532.method_15342(states);
            DaldelinFurnitureMod.LOGGER.info("[fx] состояний блоков в реестре: " + states
                    + ", битрейт прямой палитры: " + bits + " (порог " + STATE_ID_LIMIT + ")");
            // The test is strictly greater, so exactly 32768 states passes quietly and 32769
            // warns.
            if (states > STATE_ID_LIMIT) {
                DaldelinFurnitureMod.LOGGER.warn("[fx] состояний больше " + STATE_ID_LIMIT + " — клиент будет читать чанки не тем битрейтом;"
                        + " блочный путь надо выключить");
            }
        } catch (Throwable t) {
            DaldelinFurnitureMod.LOGGER.warn("[fx] самопроверка блоков деревьев не отработала: " + t);
        }
    }
}
