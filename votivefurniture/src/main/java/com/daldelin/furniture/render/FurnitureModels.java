/*
 * Keeps a registry of furniture models built from definition JSON and compiled model files, read
 * through the resource manager passed to load, and answers lookups by type id. load reads all
 * definitions and builds each entry along one of three routes (geo renderer, modular table,
 * compiled json model). It then swaps the whole registry at once, refreshes the texture-dependent
 * caches, rebuilds the atlas last and bumps generation. The lookup methods share MODELS with an
 * alias cache that registryChanged drops whenever load or putVariant replaces entries. get and has
 * treat ids starting with "item:" apart from the registry, and get falls back to a lazily built
 * debug cube for unknown ids.
 */
package com.daldelin.furniture.render;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.block.FurnitureBlockDraw;
import com.daldelin.furniture.brewing.BrewingDrinkCharacter;
import com.daldelin.furniture.client.BrewingInteractionRay;
import com.daldelin.furniture.client.BrewingInteractionRules;
import com.daldelin.furniture.client.ShapeRay;
import com.daldelin.furniture.client.StillVisualRules;
import com.daldelin.furniture.recolor.RecolorTextures;
import com.daldelin.furniture.recolor.WoodVariants;
import com.daldelin.furniture.span.SpanSpec;
import com.daldelin.furniture.span.SpanTextures;
import com.daldelin.furniture.util.SelfCheck;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.resource.ModResourcePack;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Реестр мебельных моделей: definitions.json + декларативные JSON-модели
 * ({@code assets/votivefurniture/furniture/}).
 */
public final class FurnitureModels {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private FurnitureModels() {
    }

    private static final Gson GSON = new Gson();
    private static final String BASE = "assets/votivefurniture/furniture/";

    /**
     * load fills this with lowercased type ids, but putVariant stores ids exactly as given, so
     * keys are not guaranteed to be lowercase. The concurrent map lets lookups run on other
     * threads while load rewrites it.
     */
    private static final Map<String, FurnitureModel> MODELS = new ConcurrentHashMap<>();
    /** Поколение реестра: растёт после каждой загрузки. */
    private static volatile int generation;

    /**
     * Increases only at the very end of load, after the atlas is rebuilt, so a caller holding an
     * older value can tell that at least one full load has finished since.
     */
    public static int generation() {
        return generation;
    }

    /** Эпоха реестра: растёт при каждой перезагрузке/подмене регистрации. */
    private static volatile int registryEpoch;

    /**
     * Moves on every load and on every putVariant, so it changes at least as often as generation
     * does.
     */
    public static int registryEpoch() {
        return registryEpoch;
    }

    /**
     * Кэш точного id запроса → запись {@link #MODELS} для id, найденных лишь через
     * {@code toLowerCase}. Сбрасывается при любой замене реестра.
     */
    private static volatile Map<String, FurnitureModel> ALIAS = new ConcurrentHashMap<>();
    /** Предел размера кэша: сверх него новые id не кэшируются. */
    private static final int ALIAS_MAX = 8192;
    /** Проверка кэша: запись сверяется с ТЕКУЩИМ реестром; проходы/расхождения — в {@link SelfCheck}. */
    private static final SelfCheck RAW_GET_CHECK = SelfCheck.of("rawGetCheck");

    /** Реестр заменён (load/putVariant): сброс кэша входа + новая эпоха. */
    private static void registryChanged() {
        // A new map is installed rather than the old one being cleared. A rawGet that already
        // holds the old reference keeps reading it, and any entry it then adds lands in the
        // discarded map, not in the fresh one.
        ALIAS = new ConcurrentHashMap<>();
        registryEpoch++;
    }

    /** Кэш скомпилированной геометрии по имени модели. */
    private static final Map<String, JsonModelCompiler.Compiled> GEOMETRY = new ConcurrentHashMap<>();

    private static final class_2960 DEBUG_TEX =
            class_2960.method_60656("textures/block/amethyst_block.png");
    /**
     * Built lazily by debugCube(). Two racing threads may each build one, and either result is
     * returned.
     */
    private static volatile FurnitureModel debugCube;

    // ── запросы ────────────────────────────────────────────────────────────

    /** item:-типы есть всегда; остальные — по id в нижнем регистре. */
    public static boolean has(String typeId) {
        if (typeId == null) return false;
        // The prefix test ignores case, so "ITEM:Bread" counts as present without any registry
        // entry.
        if (typeId.regionMatches(true, 0, "item:", 0, "item:".length())) return true;
        // Only the lowercased id is tried, so an id that putVariant stored with capital letters is
        // not found here, although rawGet and get still find it by exact match.
        return MODELS.containsKey(typeId.toLowerCase(Locale.ROOT));
    }

    /** Все загруженные модели. */
    public static Collection<FurnitureModel> all() {
        // This is the map's live values view, not a snapshot, so it reflects later load and
        // putVariant calls.
        return MODELS.values();
    }

    /**
     * Lookup без отладочного кубика: точный id, затем кэш входа, затем id в нижнем
     * регистре; модели нет — null.
     */
    public static FurnitureModel rawGet(String typeId) {
        // Unlike get, a null id yields null instead of the debug cube.
        if (typeId == null) {
            return null;
        }
        // The exact id is tried first, which covers ids that are already lowercase and mixed-case
        // ids stored by putVariant.
        FurnitureModel m = MODELS.get(typeId);
        if (m != null) {
            return m;
        }
        // The volatile field is read once, so the lookup and the later insert use the same map
        // even if registryChanged swaps it meanwhile.
        Map<String, FurnitureModel> alias = ALIAS;
        m = alias.get(typeId);
        if (m != null) {
            if (RAW_GET_CHECK != null) {
                // Запись из кэша сверяется с ТЕКУЩИМ реестром.
                FurnitureModel fresh = MODELS.get(typeId.toLowerCase(Locale.ROOT));
                if (fresh == m) {
                    RAW_GET_CHECK.pass();
                } else {
                    RAW_GET_CHECK.fail(typeId + ": память " + m + ", реестр " + fresh);
                }
            }
            return m;
        }
        // Example: "Oak_Chair" misses the exact lookup, finds "oak_chair", and the pair
        // "Oak_Chair" → model is cached so later calls skip the lowercasing.
        m = MODELS.get(typeId.toLowerCase(Locale.ROOT));
        // Once the cache holds 8192 ids, new mixed-case ids still resolve but are not cached. A
        // miss (null) is never cached, so an unknown id repeats both lookups on every call.
        if (m != null && alias.size() < ALIAS_MAX) {
            alias.put(typeId, m);
        }
        return m;
    }

    /**
     * Visual variants of a drink vessel: "__char" + profile (with "_closed" for a
     * closed flask), falling back to profile 0 and then to {@link #get}.
     */
    public static FurnitureModel drinkVisual(String typeId, int profile) {
        // Delegates with flags 0; whether a closed flask is chosen then depends only on
        // StillVisualRules.closedFlask.
        return drinkVisual(typeId, profile, 0);
    }

    public static FurnitureModel drinkVisual(String typeId, int profile, int flags) {
        // Only types that BrewingDrinkCharacter.vessel accepts get profile variants; anything else
        // goes straight to get.
        if (BrewingDrinkCharacter.vessel(typeId)) {
            // Profiles outside 0..18 collapse to 0, so 25 and -1 both look up the "__char0"
            // variant.
            int safe = profile >= 0 && profile <= 18 ? profile : 0;
            if (StillVisualRules.closedFlask(typeId, flags)) {
                // The closed variant is tried for the clamped profile, then for profile 0. When
                // safe is already 0 the second lookup repeats the first. If neither exists, the
                // open variants below are tried.
                FurnitureModel closed = rawGet(typeId + "__char" + safe + "_closed");
                if (closed == null) {
                    closed = rawGet(typeId + "__char0_closed");
                }
                if (closed != null) {
                    return closed;
                }
            }
            // Example: typeId "mug", profile 7 tries "mug__char7", then "mug__char0". For profile
            // 0 there is no second try.
            FurnitureModel variant = rawGet(typeId + "__char" + safe);
            if (variant == null && safe != 0) {
                variant = rawGet(typeId + "__char0");
            }
            if (variant != null) {
                return variant;
            }
        }
        // With no variant found, get may return the base model, a carried-item model or the debug
        // cube.
        return get(typeId);
    }

    /**
     * The id is stored as given, not lowercased, and the entry lasts only until the next load
     * clears MODELS. The alias cache is then dropped so no cached entry keeps pointing at a
     * replaced model.
     */
    public static void putVariant(String typeId, FurnitureModel model) {
        MODELS.put(typeId, model);
        registryChanged();
    }

    /** Кэш моделей несомых предметов (item:) по id в нижнем регистре. */
    private static final Map<String, FurnitureModel> ITEM_PIECES = new ConcurrentHashMap<>();

    /** Хитбоксы несомых предметов: плоская пластина и кусок мяса. */
    private static final float[][] FLAT_BOX = {{5f, 0f, 5f, 11f, 1.2f, 11f}};
    /**
     * Both boxes are centred on 8 in x and z: the flat plate spans 5..11 and is 1.2 high, while
     * the meat box spans 6.2..9.8 and reaches 2.2 below and above 0.
     */
    private static final float[][] MEAT_BOX = {{6.2f, -2.2f, 6.2f, 9.8f, 2.2f, 9.8f}};

    /** Мясо, уголь и сужающиеся куски получают объёмную коробку вместо плоской пластины. */
    private static boolean isMeatPiece(String lower) {
        // Expects an already lowercased id. Each prefix ends with a colon, so "item:beef:..."
        // matches but "item:beefy:..." does not. Any id with a MeatTexture taper below 1 also
        // counts.
        return lower.startsWith("item:porkchop:") || lower.startsWith("item:cooked_porkchop:")
                || lower.startsWith("item:beef:") || lower.startsWith("item:cooked_beef:")
                || lower.startsWith("item:chicken:") || lower.startsWith("item:cooked_chicken:")
                || lower.startsWith("item:mutton:") || lower.startsWith("item:cooked_mutton:")
                || lower.startsWith("item:rabbit:") || lower.startsWith("item:cooked_rabbit:")
                || lower.startsWith("item:coal:")
                || MeatTexture.taperOf(lower) < 1f;
    }

    private static FurnitureModel itemPieceModel(String lower) {
        // computeIfAbsent keeps one model per lowercase id, shared by every caller. This cache is
        // not cleared by load or registryChanged.
        return ITEM_PIECES.computeIfAbsent(lower, k -> {
            // No texture and no quads, passable, and zero break time. Only the hitbox differs
            // between pieces.
            FurnitureModel m = new FurnitureModel(null,
                    new FurnitureModel.Quad[0],
                    isMeatPiece(k) ? MEAT_BOX : FLAT_BOX, 0, 0, true, 0, null, null, null);
            // Carried pieces are decor, flagged as item pieces and never interactable.
            m.decor = true;
            m.itemPiece = true;
            m.interactable = false;
            return m;
        });
    }

    public static FurnitureModel get(String typeId) {
        if (typeId == null) {
            // A null id still yields a drawable model, the debug cube, instead of null.
            return debugCube();
        }
        // item:-типы — модель несомого предмета.
        if (typeId.regionMatches(true, 0, "item:", 0, "item:".length())) {
            // The lowercase key makes "item:Bread:1" and "item:bread:1" share one cached model.
            return itemPieceModel(typeId.toLowerCase(Locale.ROOT));
        }
        // Exact id first, then lowercase. Unlike rawGet this path neither reads nor fills the
        // alias cache.
        FurnitureModel m = MODELS.get(typeId);
        if (m == null) {
            m = MODELS.get(typeId.toLowerCase(Locale.ROOT));
        }
        return m != null ? m : debugCube();
    }

    // ── загрузка ────────────────────────────────────────────────────────────

    public static void load(class_3300 rm) {
        // The geometry cache and geo registry are cleared first, so model files changed since the
        // last load are recompiled rather than served stale.
        GEOMETRY.clear();
        FurnitureGeoModels.clear();

        // Keys arrive already trimmed and lowercased by typeKey.
        Map<String, DefDto> defs = readDefinitions(rm);

        // Ключ — toLowerCase(defId).
        Map<String, FurnitureModel> built = new ConcurrentHashMap<>();
        // Равные множества interactFirst делят один экземпляр Set.
        Map<Set<String>, Set<String>> sharedInteractFirst = new HashMap<>();
        // Counts only entries that produced a model; the log compares it to the total number of
        // definitions.
        int ok = 0;
        for (Map.Entry<String, DefDto> e : defs.entrySet()) {
            String typeId = e.getKey();
            DefDto def = e.getValue();
            // A definition whose JSON value was null is skipped and not counted.
            if (def == null) {
                continue;
            }

            // Геометрия из geo-модели ('renderer':'geo'): geo (или model, или typeId);
            // texture — БЕЗ .png, обязательна.
            if ("geo".equalsIgnoreCase(def.renderer)) {
                // The geo name is taken from geo, then model, then the lowercased type id.
                // Example: renderer "geo", no geo, model "lantern" gives "lantern".
                String geoName = def.geo != null
                        ? def.geo
                        : (def.model != null ? def.model : typeId.toLowerCase(Locale.ROOT));
                // A texture "wood/stool" becomes votivefurniture:textures/wood/stool.png. Without
                // a texture the geo entry is skipped with a warning.
                class_2960 gtex = (def.texture != null && !def.texture.isEmpty())
                        ? class_2960.method_60655("votivefurniture", "textures/" + def.texture + ".png") : null;
                if (gtex == null) {
                    DaldelinFurnitureMod.LOGGER.warn("[geo] нет texture у " + typeId);
                    continue;
                }
                FurnitureGeoModels.register(typeId, geoName, gtex, rm);
                // register may fail to produce a geo model; the type is then skipped and not
                // counted.
                if (!FurnitureGeoModels.has(typeId)) {
                    continue;
                }
                // With no hitbox given, a geo model gets an empty box array, not a compiled one.
                float[][] ghit = (def.hitbox != null && def.hitbox.length > 0)
                        ? def.hitbox : new float[0][];
                // Geo models default to solid and, unlike json models, to non-interactable unless
                // the definition sets true.
                boolean gpass = def.passable != null && def.passable;
                int gbreak = def.breakTime != null ? def.breakTime : 0;
                FurnitureModel gmodel = new FurnitureModel(gtex, new FurnitureModel.Quad[0], ghit,
                        0, 0, gpass, gbreak, def.breakTool, null, null);
                gmodel.wallOnly = def.wallOnly != null && def.wallOnly;
                gmodel.decor = def.decor != null && def.decor;
                gmodel.interactable = def.interactable != null && def.interactable;
                // Geo interaction targets are not deduplicated through sharedInteractFirst, so
                // each geo model gets its own set.
                gmodel.interactFirst = GeoInteractionTargets.targets(def.interactFirst);
                applyDefFlags(gmodel, def);
                built.put(typeId.toLowerCase(Locale.ROOT), applyItemAppearance(gmodel, def));
                ok++;
                continue;
            }

            // Модульный стол: БЕЗ единой модели, только стиль и хитбокс.
            if (def.modular != null && !def.modular.isEmpty()) {
                // A modular table has no texture and no quads, is never passable and carries only
                // its style and hitbox.
                float[][] mhit = (def.hitbox != null && def.hitbox.length > 0)
                        ? def.hitbox : new float[0][];
                int mbreak = def.breakTime != null ? def.breakTime : 0;
                FurnitureModel mm = new FurnitureModel(null, new FurnitureModel.Quad[0], mhit,
                        0, 0, false, mbreak, def.breakTool, null, null);
                mm.interactable = def.interactable != null && def.interactable;
                applyDefFlags(mm, def);
                // The style is lowercased, so "Oak" and "oak" name the same modular style.
                mm.modularStyle = def.modular.toLowerCase(Locale.ROOT);
                built.put(typeId.toLowerCase(Locale.ROOT), applyItemAppearance(mm, def));
                ok++;
                continue;
            }

            // A non-geo, non-modular definition needs a model name; otherwise it is skipped and
            // not counted.
            if (def.model == null) {
                continue;
            }

            // Compiled geometry is cached by model name, so many types sharing one model file
            // compile it once per load.
            JsonModelCompiler.Compiled c = geometry(def.model, rm);
            // A model that failed to load, or compiled to no quads, produces no entry.
            if (c == null || c.quads().length == 0) {
                continue;
            }
            // Свой .png per-тип задаёт текстуру; без него — текстуры квадов.
            class_2960 tex = (def.texture != null && !def.texture.isEmpty())
                    ? class_2960.method_60655("votivefurniture", "textures/" + def.texture + ".png")
                    : null;
            // Only the exact string "magic_reveal" selects animation 1; any other value, including
            // other casing, gives 0.
            int animType = "magic_reveal".equals(def.startAnimation) ? 1 : 0;
            // animDuration is in ticks of 50 ms each: 20 becomes 1000 ms, and a missing value
            // becomes 0.
            int durMs = (def.animDuration != null ? def.animDuration : 0) * 50;
            boolean passable = def.passable != null && def.passable;
            // A hitbox in the definition replaces the one derived from the compiled model.
            float[][] hitbox = (def.hitbox != null && def.hitbox.length > 0)
                    ? def.hitbox : c.hitbox();
            int breakTicks = def.breakTime != null ? def.breakTime : 0;
            FurnitureModel m = new FurnitureModel(tex, c.quads(), hitbox, animType, durMs,
                    passable, breakTicks, def.breakTool, c.itemTransform(), c.center());
            // Вращающиеся элементы модели ("spin").
            m.spinQuads = c.spinQuads();
            m.spinPivot = c.spinPivot();
            m.spinAxis = c.spinAxis();
            // Json models are interactable unless the definition says false, the opposite default
            // from geo and modular types.
            m.interactable = def.interactable == null || def.interactable;
            m.decor = def.decor != null && def.decor;
            if (def.interactFirst != null && def.interactFirst.length > 0) {
                // computeIfAbsent with the identity function returns the first set equal to this
                // one, so equal target lists share one Set instance.
                m.interactFirst = sharedInteractFirst.computeIfAbsent(
                        GeoInteractionTargets.targets(def.interactFirst), k -> k);
            }
            m.freePlacement = def.freePlacement != null && def.freePlacement;
            m.facePlayer = def.facePlayer != null && def.facePlayer;
            m.floorOnly = def.floorOnly != null && def.floorOnly;
            m.diagonal = def.diagonal != null && def.diagonal;
            m.lay = def.lay != null && def.lay;
            // Math.floorMod сводит любое значение к 0..3; null → 0.
            m.placeSpin = def.placeSpin == null ? 0 : Math.floorMod(def.placeSpin, 4);
            m.pierceBlocks = def.pierceBlocks != null && def.pierceBlocks;
            m.wallOnly = def.wallOnly != null && def.wallOnly;
            // null → -1; иначе сводится к 0..255.
            m.decorYaw = def.decorYaw == null ? -1 : Math.floorMod(def.decorYaw, 256);
            // Поддерживающий объём — только если задан.
            if (def.supportHitbox != null && def.supportHitbox.length > 0) {
                // Otherwise supportHitbox keeps whatever the model constructor left there.
                m.supportHitbox = def.supportHitbox;
            }
            // The raw shape polygons and outline lines pass through ShapeRay validation before
            // they are stored.
            m.shape = ShapeRay.validatedPolygons(def.shape);
            m.outlineLines = ShapeRay.validatedLines(def.outline);
            // Многоклеточный блок; кривое описание даёт null.
            m.span = SpanSpec.of(def.span);
            // Рельеф тента: нужен сырой корень модели с элементами.
            if (TentDeform.valid(def.terrain)) {
                // The raw root is read again straight from the model file, outside the geometry
                // cache. Terrain is kept only if that root has elements.
                JsonModelFile.Root troot = root(def.model, rm);
                if (troot != null && troot.elements() != null) {
                    m.terrainDef = def.terrain;
                    m.terrainRoot = troot;
                }
            }
            // Хитбоксы взаимодействия — только для бочек.
            if (BrewingInteractionRules.kegBase(typeId) != null) {
                // Only types whose id yields a keg base get interaction boxes; for all others
                // these fields stay at their defaults.
                m.interactionHitbox = BrewingInteractionRay.validatedBoxes(def.interactionHitbox);
                // Первые lidCount коробок — крышки, остальные — краны; lidCount вне
                // диапазона оставляет их незаданными.
                if (def.interactionLidCount != null
                        && def.interactionLidCount >= 0
                        && def.interactionLidCount <= m.interactionHitbox.length) {
                    // Example: 5 validated boxes with lidCount 2 give lids 0..1 and taps 2..4.
                    // lidCount 5 gives five lids and an empty tap array, while 6 or -1 skips the
                    // whole split.
                    m.interactionLidHitbox = Arrays.copyOfRange(
                            m.interactionHitbox, 0, def.interactionLidCount);
                    m.interactionTapHitbox = Arrays.copyOfRange(
                            m.interactionHitbox, def.interactionLidCount,
                            m.interactionHitbox.length);
                    // Body boxes are validated only when the lid split succeeded, with 256 passed
                    // as the limit.
                    m.interactionBodyHitbox = BrewingInteractionRay.validatedBoxes(
                            def.interactionBodyHitbox, 256);
                }
            }
            // slots() returns null when no slot survives validation.
            m.slots = slots(def.slots);
            // A list longer than 16 entries is ignored entirely, leaving liquidTextures at its
            // default.
            if (def.liquidTextures != null && def.liquidTextures.length <= 16) {
                Set<class_2960> liquids = new HashSet<>();
                for (String ref : def.liquidTextures) {
                    class_2960 id = liquidTextureId(ref);
                    if (id == null) continue;
                    // A liquid texture is kept only if this model actually renders it.
                    boolean mapped = Arrays.stream(m.quads)
                            .anyMatch(q -> id.equals(m.texture != null ? m.texture : q.texture()));
                    if (mapped) liquids.add(id);
                }
                // Stored as an immutable copy, which may be empty when no listed texture is
                // rendered.
                m.liquidTextures = Set.copyOf(liquids);
            }
            // Applied last so the shared flags are set the same way on all three routes.
            applyDefFlags(m, def);
            built.put(typeId.toLowerCase(Locale.ROOT), applyItemAppearance(m, def));
            ok++;
        }

        // The registry is replaced only after every definition is built, and ids from an earlier
        // load that are now gone are dropped.
        MODELS.clear();
        MODELS.putAll(built);
        registryChanged();
        DaldelinFurnitureMod.LOGGER.info(
                "[models] загружено определений: " + ok + "/" + defs.size() + " (ResourceManager)");

        // Текстуры всех построенных моделей: своя текстура либо текстуры квадов.
        Set<class_2960> usedTex = new HashSet<>();
        for (FurnitureModel fm : built.values()) {
            // A model texture stands in for all its quads, so quad textures are gathered only for
            // models without one.
            if (fm.texture != null) { usedTex.add(fm.texture); continue; }
            for (FurnitureModel.Quad q : fm.quads) {
                if (q.texture() != null) usedTex.add(q.texture());
            }
        }
        // These reloads receive only textures that some built model actually uses.
        FurnitureTextureTransparency.reload(rm, usedTex);
        FurnitureAnimatedTextures.reload(rm, usedTex);
        Set<class_2960> liquidTex = new HashSet<>();
        for (FurnitureModel fm : built.values()) liquidTex.addAll(fm.liquidTextures);
        BrewingLiquidTextures.reload(rm, liquidTex);
        // Текстуры культур — для их морозных вариантов.
        Set<class_2960> cropTex = new HashSet<>();
        for (var e : built.entrySet()) {
            // Crop detection is by the lowercase registry key; frost variants are prepared only
            // for crop textures.
            if (!CropFrostTextures.isCrop(e.getKey()))
                continue;
            FurnitureModel fm = e.getValue();
            if (fm.texture != null) { cropTex.add(fm.texture); continue; }
            for (FurnitureModel.Quad q : fm.quads) {
                if (q.texture() != null) cropTex.add(q.texture());
            }
        }
        CropFrostTextures.reload(rm, cropTex);

        // These run after MODELS holds the new models.
        RecolorTextures.reload(rm);
        WoodVariants.register(rm);
        ModularTables.register(rm);

        // Единый атлас мебельных текстур — строится ПОСЛЕДНИМ.
        Set<class_2960> atlasTex = new HashSet<>();
        // The atlas set is gathered from MODELS rather than built, so it covers whatever MODELS
        // holds at this point. Unlike the sets above, it takes both the model texture and every
        // quad texture.
        for (FurnitureModel fm : MODELS.values()) {
            if (fm.texture != null) atlasTex.add(fm.texture);
            for (FurnitureModel.Quad q : fm.quads) {
                if (q.texture() != null) atlasTex.add(q.texture());
            }
        }
        // Производные текстуры жидкостей, span-текстуры и морозные варианты культур — тоже в атлас.
        atlasTex.addAll(BrewingLiquidTextures.derivedTargets());
        atlasTex.addAll(SpanTextures.all());
        atlasTex.addAll(CropFrostTextures.derivedTargets());
        FurnitureAtlas.rebuild(rm, atlasTex);
        // Bumped only once the atlas is rebuilt.
        generation++;
    }

    /**
     * Gson fills fields by JSON key name. Boxed types keep absent keys null, so each route in load
     * picks its own default.
     */
    private static final class DefDto {
        String model;
        String texture;
        String itemTexture;
        String itemTintMask;
        String[] liquidTextures;
        /** "geo" — рендер по geo-модели; иначе классическая json-модель. */
        String renderer;
        /** Имя geo-модели. По умолчанию = model или typeId в нижнем регистре. */
        String geo;
        String startAnimation;
        Integer animDuration;
        Boolean passable;
        float[][] hitbox;
        float[][] supportHitbox;
        float[][] interactionHitbox;
        Integer interactionLidCount;
        float[][] interactionBodyHitbox;
        float[][][] shape;
        float[][] outline;
        TentDeform.Def terrain;
        SpanSpec.Def span;
        Integer breakTime;
        Boolean interactable;
        /** См. FurnitureModel.stackable. */
        Boolean stackable;
        Integer stackGap;
        Boolean stackBase;
        Boolean stackTop;
        /** См. FurnitureModel.lightBlock; сводится к 0..15. */
        Integer lightBlock;
        Boolean foliageTint;
        String cullGroup;
        Integer cullClass;
        /** Блочная отрисовка по состоянию мира (FurnitureBlockDraw): вид + роль. */
        String blockSpecies;
        String blockRole;
        /** Содержимое блока не считается едой. */
        Boolean contentsNotFood;
        /** Инструмент для ломания (см. FurnitureModel.breakTool). */
        String breakTool;
        String modular;
        String[] interactFirst;
        Boolean decor;
        Boolean freePlacement;
        Boolean facePlayer;
        Boolean floorOnly;
        Boolean diagonal;
        Boolean lay;
        Boolean pierceBlocks;
        Integer placeSpin;
        Boolean wallOnly;
        Integer decorYaw;
        SlotDto[] slots;
    }

    /**
     * x, y and z are required. w, min and deny are optional.
     */
    private static final class SlotDto {
        Float x;
        Float y;
        Float z;
        Float w;
        Float min;
        String[] deny;
    }

    private static FurnitureModel.Slot[] slots(SlotDto[] defs) {
        // Null or empty input gives null rather than an empty array.
        if (defs == null || defs.length == 0) return null;
        List<FurnitureModel.Slot> out = new ArrayList<>(defs.length);
        for (SlotDto s : defs) {
            // Slots missing any coordinate are skipped silently. w and min default to 0, and deny
            // is passed through as given.
            if (s == null || s.x == null || s.y == null || s.z == null) continue;
            out.add(new FurnitureModel.Slot(s.x, s.y, s.z, s.w == null ? 0f : s.w,
                    s.min == null ? 0f : s.min, s.deny));
        }
        return out.isEmpty() ? null : out.toArray(new FurnitureModel.Slot[0]);
    }

    private static void applyDefFlags(FurnitureModel model, DefDto def) {
        // Values are clamped into range rather than rejected: lightBlock 20 gives 15 and -3 gives
        // 0. stackGap is limited to 0..3 and cullClass to 0..2 the same way.
        model.lightBlock = def.lightBlock == null
                ? 0
                : Math.max(0, Math.min(15, def.lightBlock));
        model.contentsNotFood = def.contentsNotFood != null && def.contentsNotFood;
        model.stackable = def.stackable != null && def.stackable;
        model.stackGap = def.stackGap == null ? 0 : Math.max(0, Math.min(3, def.stackGap));
        model.stackBase = def.stackBase != null && def.stackBase;
        model.stackTop = def.stackTop != null && def.stackTop;
        model.foliageTint = def.foliageTint != null && def.foliageTint;
        // The group is trimmed and a blank one counts as none, so "  a " becomes "a" and "  "
        // becomes null.
        String group = def.cullGroup == null ? null : def.cullGroup.trim();
        model.cullGroup = group == null || group.isEmpty() ? null : group;
        model.cullClass = def.cullClass == null ? 0 : Math.max(0, Math.min(2, def.cullClass));
        // Анимированный тип и блочная отрисовка взаимоисключающие: такой тип остаётся
        // без блочной отрисовки, с предупреждением в лог.
        boolean exclusive = def.startAnimation != null
                && (def.blockSpecies != null || def.blockRole != null);
        if (exclusive) {
            model.blockDrawState = null;
            DaldelinFurnitureMod.LOGGER.warn("[models] блочная отрисовка не выдана: у типа есть startAnimation=" + def.startAnimation
                    + " (blockSpecies=" + def.blockSpecies + ", blockRole=" + def.blockRole + ")");
        } else {
            model.blockDrawState = FurnitureBlockDraw.resolve(def.blockSpecies, def.blockRole);
        }
    }

    /** Внешность предмета: текстура и маска тонирования. */
    private static FurnitureModel applyItemAppearance(FurnitureModel model, DefDto def) {
        // Returns the same model so load can pass the call straight to built.put.
        model.itemTexture = textureId(def.itemTexture);
        model.itemTintMask = textureId(def.itemTintMask);
        return model;
    }

    private static class_2960 textureId(String path) {
        // Example: " wood/oak.png " is trimmed, loses its ".png", and becomes
        // votivefurniture:textures/wood/oak.png. Null or blank gives null.
        if (path == null || path.isBlank()) return null;
        String clean = path.trim();
        if (clean.endsWith(".png")) clean = clean.substring(0, clean.length() - 4);
        return class_2960.method_60655("votivefurniture", "textures/" + clean + ".png");
    }

    private static class_2960 liquidTextureId(String ref) {
        // References longer than 256 characters, or ones method_12829 cannot parse, give null and
        // are skipped by the caller.
        if (ref == null || ref.length() > 256) return null;
        class_2960 source = class_2960.method_12829(ref);
        if (source == null) return null;
        // The path gets a "textures/" prefix and a ".png" suffix only where missing, and the
        // parsed reference keeps its own first component instead of being forced to
        // votivefurniture.
        String path = source.method_12832();
        if (!path.startsWith("textures/")) path = "textures/" + path;
        if (!path.endsWith(".png")) path = path + ".png";
        return class_2960.method_60655(source.method_12836(), path);
    }

    /** Парсит все definitions.json и отдельные файлы определений; name → DTO. */
    private static Map<String, DefDto> readDefinitions(class_3300 rm) {
        Map<String, DefDto> all = new HashMap<>();
        class_2960 single = class_2960.method_60655("votivefurniture", "furniture/definitions.json");
        // Every definitions.json resource the manager returns is merged in the order returned, and
        // a later file overwrites earlier entries with the same key.
        for (class_3298 res : rm.method_14489(single)) {
            try (InputStreamReader r =
                         new InputStreamReader(res.method_14482(), StandardCharsets.UTF_8)) {
                // The whole file is read as one map from type id to definition.
                Type t = new TypeToken<Map<String, DefDto>>() {}.getType();
                Map<String, DefDto> m = GSON.fromJson(r, t);
                if (m == null) continue;
                for (Map.Entry<String, DefDto> e : m.entrySet()) {
                    all.put(typeKey(e.getKey()), e.getValue());
                }
            } catch (Exception ex) {
                DaldelinFurnitureMod.LOGGER.warn("[models] ошибка definitions.json: " + ex);
            }
        }
        // Отдельные файлы furniture/definitions/*.json: имя файла = typeId.
        // Сначала файлы из пакетов модов, затем прочие; внутри — по id.
        // Более поздний файл перекрывает более ранний.
        Map<class_2960, class_3298> perFile = rm.method_14488("furniture/definitions",
                id -> id.method_12836().equals("votivefurniture") && id.method_12832().endsWith(".json"));
        // Per-file definitions are applied after definitions.json, so they overwrite entries of
        // the same type from it.
        List<Map.Entry<class_2960, class_3298>> ordered = new ArrayList<>(perFile.entrySet());
        ordered.sort((a, b) -> {
            // Negating bundled puts pack-bundled files first, since false sorts before true. Files
            // from other packs then come later and overwrite them, and ties are ordered by id.
            int byOrigin = Boolean.compare(!bundled(a.getValue()), !bundled(b.getValue()));
            return byOrigin != 0 ? byOrigin
                    : a.getKey().method_12833(b.getKey());
        });
        // Источник каждого типа — для сообщения о перекрытии.
        Map<String, class_2960> origin = new HashMap<>();
        for (Map.Entry<class_2960, class_3298> e : ordered) {
            String path = e.getKey().method_12832();
            // Example: "furniture/definitions/sub/Oak_Chair.json" gives "oak_chair". Subfolders
            // are ignored, and the last five characters ".json" are cut; the filter guarantees
            // that suffix.
            String name =
                    typeKey(path.substring(path.lastIndexOf('/') + 1, path.length() - 5));
            try (InputStreamReader r =
                         new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                DefDto d = GSON.fromJson(r, DefDto.class);
                // A file that parses to null does not replace an earlier definition.
                if (d == null) continue;
                // Only per-file sources are tracked, so replacing an entry from definitions.json
                // is not logged.
                class_2960 prev = origin.put(name, e.getKey());
                if (prev != null) DaldelinFurnitureMod.LOGGER.info(
                        "[models] {}: {} ({}) перекрывает {}",
                        name, e.getKey(), e.getValue().method_14480(), prev);
                all.put(name, d);
            } catch (Exception ex) {
                DaldelinFurnitureMod.LOGGER.warn(
                        "[models] ошибка определения " + name + ": " + ex);
            }
        }
        return all;
    }

    private static String typeKey(String typeId) {
        // Trimming and lowercasing make " Oak_Chair " and "oak_chair" one key.
        return typeId.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean bundled(class_3298 res) {
        return res.method_45304() instanceof ModResourcePack;
    }

    private static JsonModelCompiler.Compiled geometry(String modelName, class_3300 rm) {
        // Cached by the exact model name. Failures are not cached, so a missing or broken file is
        // retried and logged again for each type that uses it in the same load.
        JsonModelCompiler.Compiled cached = GEOMETRY.get(modelName);
        if (cached != null) {
            return cached;
        }
        class_2960 id =
                class_2960.method_60655("votivefurniture", "furniture/models/" + modelName + ".json");
        Optional<class_3298> res = rm.method_14486(id);
        if (res.isEmpty()) {
            DaldelinFurnitureMod.LOGGER.warn("[models] модель не найдена: " + modelName);
            return null;
        }
        try (InputStreamReader r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            JsonModelFile.Root root = GSON.fromJson(r, JsonModelFile.Root.class);
            JsonModelCompiler.Compiled c = JsonModelCompiler.compile(root, modelName);
            GEOMETRY.put(modelName, c);
            return c;
        } catch (Exception ex) {
            DaldelinFurnitureMod.LOGGER.warn("[models] ошибка компиляции модели " + modelName + ": " + ex);
            return null;
        }
    }

    /** Сырой корень модели для рельефа тента; не прочитан — null. */
    private static JsonModelFile.Root root(String modelName, class_3300 rm) {
        // Unlike geometry, nothing here is cached; each call reads and parses the file again.
        class_2960 id = class_2960.method_60655("votivefurniture",
                "furniture/models/" + modelName + ".json");
        Optional<class_3298> res = rm.method_14486(id);
        if (res.isEmpty()) return null;
        try (InputStreamReader r = new InputStreamReader(
                res.get().method_14482(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, JsonModelFile.Root.class);
        } catch (Exception ex) {
            DaldelinFurnitureMod.LOGGER.warn("[models] рельеф: не прочитана модель "
                    + modelName + ": " + ex);
            return null;
        }
    }

    // ── fallback: кубик с отладочной текстурой ─────────────────────────────

    private static FurnitureModel debugCube() {
        // Reads the volatile field once so the null check and the return use the same value.
        FurnitureModel m = debugCube;
        if (m == null) {
            // The cube spans 4..12 in x and z and 0..12 in y, has no hitbox, is solid and has zero
            // break time.
            m = new FurnitureModel(DEBUG_TEX, buildCube(4, 0, 4, 12, 12, 12), new float[0][], 0, 0,
                    false, 0, null, null, null);
            debugCube = m;
        }
        return m;
    }

    /**
     * Builds six faces with normals -y, +y, -z, +z, -x, +x in that order. Each face maps its four
     * corners onto the full 0..1 texture square.
     */
    private static FurnitureModel.Quad[] buildCube(float x0, float y0, float z0, float x1, float y1, float z1) {
        return new FurnitureModel.Quad[]{
                quad(0, -1, 0,
                        vertex(x0, y0, z1, 0, 1), vertex(x1, y0, z1, 1, 1),
                        vertex(x1, y0, z0, 1, 0), vertex(x0, y0, z0, 0, 0)),
                quad(0, 1, 0,
                        vertex(x0, y1, z0, 0, 1), vertex(x1, y1, z0, 1, 1),
                        vertex(x1, y1, z1, 1, 0), vertex(x0, y1, z1, 0, 0)),
                quad(0, 0, -1,
                        vertex(x1, y1, z0, 0, 0), vertex(x0, y1, z0, 1, 0),
                        vertex(x0, y0, z0, 1, 1), vertex(x1, y0, z0, 0, 1)),
                quad(0, 0, 1,
                        vertex(x0, y1, z1, 0, 0), vertex(x1, y1, z1, 1, 0),
                        vertex(x1, y0, z1, 1, 1), vertex(x0, y0, z1, 0, 1)),
                quad(-1, 0, 0,
                        vertex(x0, y1, z0, 0, 0), vertex(x0, y1, z1, 1, 0),
                        vertex(x0, y0, z1, 1, 1), vertex(x0, y0, z0, 0, 1)),
                quad(1, 0, 0,
                        vertex(x1, y1, z1, 0, 0), vertex(x1, y1, z0, 1, 0),
                        vertex(x1, y0, z0, 1, 1), vertex(x1, y0, z1, 0, 1))
        };
    }

    private static FurnitureModel.Vertex vertex(float x, float y, float z, float u, float v) {
        return new FurnitureModel.Vertex(x, y, z, u, v);
    }

    private static FurnitureModel.Quad quad(float nx, float ny, float nz,
                                            FurnitureModel.Vertex a, FurnitureModel.Vertex b,
                                            FurnitureModel.Vertex c, FurnitureModel.Vertex d) {
        // Every quad built here uses the debug texture.
        return new FurnitureModel.Quad(new FurnitureModel.Vertex[]{a, b, c, d}, nx, ny, nz, DEBUG_TEX, false, false, -1);
    }
}
