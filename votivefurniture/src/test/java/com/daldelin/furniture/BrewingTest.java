/*
 * One scripted session, run once by play before all tests, goes through intoxication levels,
 * camera sway, item icons and lore, the alchemy catalogue, rune icons, keg part previews, liquid
 * levels, the liquid command, immersion fog and pouring animations. Each part opens with an "echo
 * name" line. section cuts the shared output into the lines between that echo and the next, and
 * each test reads only its own section. Tests therefore don't depend on each other's run order,
 * but every section depends on the state left by the script parts before it. The helpers piece,
 * pieces, catalog, chunk and batch turn fields into payload hex, JSON text or Base64.
 */
package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Brewing and alchemy from the start: one session plays every job, each test reads its own section. */
class BrewingTest {
    /**
     * Resource folder passed after the example pack to the one run in play.
     */
    static final Path PACK = Path.of("src", "test", "resources", "brewing");
    /**
     * Formatted with the item id and then the batch text. The tint 11375914 is 0xAD952A, which
     * reappears as the liquid icon tint #AD952A.
     */
    static final String BEER = "{\"PublicBukkitValues\":{\"votivebrewing:item\":\"%s\",\"votivebrewing:container\":\"bordeaux_06\","
            + "\"votivebrewing:liquid_tint\":11375914,\"votivebrewing:batch\":\"%s\"},\"potion_color\":1}";
    /**
     * Formatted with an alchemy ingredient id to give a hold line ending in a newline.
     */
    static final String HERB = "hold minecraft:paper {\"PublicBukkitValues\":{\"votiveherblore:alchemy_ingredient\":\"%s\"}}\n";
    /**
     * Written once by play and read by every test through section and matching. It must be static
     * for the static BeforeAll method to fill it.
     */
    static List<String> out;

    /** A piece of protocol 16 with its liquid state. */
    static Wire piece(Wire w, int x, int z, String type, int off, int color, int level, int flags) {
        // Every piece sits at y 64. After the common fields come the colour int, the level byte
        // and the flags byte, then a closing 0.
        return w.l(Wire.pos(x, 64, z)).s(type).b(0).b(off).i(-1).b(0).b(0).b(255).b(0).i(color).b(level).b(flags).b(0);
    }

    /**
     * n is written as given, so it must equal the number of pieces chained into w.
     */
    static String pieces(int n, Wire w) {
        return "payload vfurniture:chunk_pieces " + Wire.of().i(0).i(0).i(n).raw(w.bytes()).hex() + "\n";
    }

    /**
     * Sends the JSON as its UTF-8 bytes in hex.
     */
    static String catalog(String json) {
        return "payload votivealchemy:catalog " + HexFormat.of().formatHex(json.getBytes(StandardCharsets.UTF_8)) + "\n";
    }

    /**
     * One of two catalogue chunks at revision 7. profiles is raw JSON array text inserted as it
     * stands.
     */
    static String chunk(int index, String profiles) {
        return catalog("{\"version\":1,\"allowed\":true,\"revision\":7,\"chunkIndex\":" + index + ",\"chunkCount\":2,\"profiles\":" + profiles + "}");
    }

    /**
     * URL-safe Base64 without padding of a small JSON batch: the beer recipe, the given stage and
     * 2 servings.
     */
    static String batch(String stage) {
        return java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"recipe\":\"beer\",\"stage\":\"" + stage + "\",\"servings\":2}").getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void play() throws Exception {
        // An open small keg at 2 64 2 with level 3 and flags 0x80.
        String keg = pieces(1, piece(Wire.of(), 2, 2, "KEG_SMALL_OAK_OPEN", 0x88, 0xAD952A, 3, 0x80));
        // A flask placed right beside the keg, at 3 64 2. The third preview frame expects the lid
        // to be refused because of it.
        String neighbour = "payload vfurniture:place " + piece(Wire.of(), 3, 2, "FLASK", 0x08, 0, 0, 0).hex() + "\n";
        // Three working pieces (pouring keg, flask, cauldron) drawn once, then a state update for
        // the cauldron at 6 64 6.
        StringBuilder pour = new StringBuilder(pieces(3, piece(piece(piece(Wire.of(), 2, 6, "KEG_SMALL_OAK_POURING", 0x88, 0xAD952A, 2, 0x8D),
                4, 6, "FLASK", 0x88, 0xC6DAD7, 1, 0x60), 6, 6, "ALCHEMY_CAULDRON_SMALL", 0x88, 0x3F76E4, 2, 0)) + "frame\n"
                + "payload vfurniture:state " + Wire.of().l(Wire.pos(6, 64, 6)).b(0).b(0x88).i(0x3F76E4).b(2).b(64).b(0).hex() + "\n");
        // Seven tick and frame pairs, so the stream, the drip and the stirrer circle are caught in
        // several frames and the stirrer has returned to rest by the last one.
        for (int i = 0; i < 7; i++) pour.append("tick 4\nframe\n");
        // A state prefix for the keg at 2 64 2. The levels part completes it with a different tail
        // each time.
        String kegState = "payload vfurniture:state " + Wire.of().l(Wire.pos(2, 64, 2)).b(0).b(0x88).i(0xAD952A).hex();
        // The order matters. Bad level bodies come before the good one, and a reconnect resets the
        // level. The catalogue part sends chunk 0, then chunk 1, then a refusal, then both chunks
        // again, then a revision 8 catalogue with a fractional amount. The keg must exist before
        // the lid and tap previews, and the sneak and position changes drive the three fog
        // readings.
        out = StandIn.run("echo level\npos 2.5 65 -0.5\nconnect\n"
                + "payload votivebrewing:level 013201\npayload votivebrewing:level 0232\npayload votivebrewing:level 0165\ntick\n"
                + "payload votivebrewing:level 0132\ntick\nhud\ndisconnect\nconnect\npayload votivebrewing:level 0132\ntick\n"
                + "echo camera\npayload votivebrewing:level 0105\ncamera 200\npayload votivebrewing:level 0164\ncamera 1200\n"
                + "echo icons\nhold minecraft:paper {\"PublicBukkitValues\":{\"votivebrewing:item\":\"MALT_W\"}}\nicon gui\n"
                + "hold minecraft:potion " + BEER.formatted("YOUNG_BEER_W", batch("YOUNG")) + "\nicon gui\nlore\n"
                + "hold minecraft:potion " + BEER.formatted("beer", batch("READY")) + "\nicon firstperson_right\n"
                + "hold minecraft:potion {\"potion_color\":1}\nlore\n"
                + "echo catalog\n" + HERB.formatted("mandrake_root") + chunk(0, "[{\"id\":\"mandrake_root\",\"substances\":{\"aer\":2,\"sol\":1}}]")
                + "lore Уровень: 3\n" + chunk(1, "[{\"id\":\"nightshade\",\"substances\":{\"ether\":17}}]") + "lore Уровень: 3\n"
                + catalog("{\"version\":1,\"allowed\":false}") + "lore Уровень: 3\n"
                + chunk(0, "[{\"id\":\"mandrake_root\",\"substances\":{\"aer\":2,\"sol\":1}}]") + chunk(1, "[]")
                + catalog("{\"version\":1,\"allowed\":true,\"revision\":8,\"chunkIndex\":0,\"chunkCount\":1,\"profiles\":"
                + "[{\"id\":\"x\",\"substances\":{\"aer\":1.5}}]}") + "lore Уровень: 3\n"
                + "echo runes\nhold minecraft:paper {\"custom_model_data\":67953006}\nicon gui\nhold minecraft:paper {\"custom_model_data\":67953000}\nicon gui\n"
                + "echo preview\nchunk load 0 0\npayload vfurniture:registry_sync 00000002 00000010\n" + keg + "look 0 40\n"
                + "hold minecraft:paper {\"PublicBukkitValues\":{\"votivebrewing:item\":\"KEG_LID_SMALL\"}}\nframe\nhud\n"
                + "hold minecraft:paper {\"PublicBukkitValues\":{\"votivebrewing:item\":\"KEG_TAP\"}}\nframe\nhud\n"
                + "hold minecraft:paper {\"PublicBukkitValues\":{\"votivebrewing:item\":\"KEG_LID_SMALL\"}}\n" + neighbour + "frame\nhud\n"
                + "echo levels\n" + kegState + "028000\nframe\n" + kegState + "048000\n"
                + "payload vfurniture:place " + piece(Wire.of(), 2, 4, "FLASK", 0x88, 0xC6DAD7, 130, 0).hex() + "\nframe\n"
                + "echo liquid\nframe\ntexture votivefurniture:dynamic/liquid\ncommand vfliquid\ncommand vfliquid alpha 90\ncommand vfliquid speed 8\n"
                + "command vfliquid layer 2\ncommand vfliquid desat 1\ncommand vfliquid contrast 0\ncommand vfliquid floor 0.5\n"
                + "command vfliquid span 0.5\nframe\ntexture votivefurniture:dynamic/liquid\ncommand vfliquid layer 0\nframe\n"
                + "command vfliquid speed 21\ncommand vfliquid floor 1.5\n"
                + "echo immersion\npos 8.5 64 8.5\n" + pieces(1, piece(Wire.of(), 8, 8, "BREW_KEG_LARGE_OAK_OPEN", 0x88, 0xAD952A, 4, 0x80))
                + "tick\nfog\nhud\nsneak on\ntick\nfog\nhud\npos 8.5 65.5 8.5\ntick\nfog\nhud\n"
                + "echo pouring\npos 4.5 65 2.5\nsneak off\n" + pour + "echo end\n", StandIn.EXAMPLE_PACK, PACK);
    }

    /** The lines between {@code echo name} and the next echo. */
    static List<String> section(String name) {
        // If the echo is missing, indexOf gives -1 and the loop starts from the first output line.
        int from = out.indexOf("> echo " + name);
        List<String> lines = new ArrayList<>();
        // Stops at the next echoed command, so later sections never leak in.
        for (int i = from + 1; i < out.size() && !out.get(i).startsWith("> echo"); i++) lines.add(out.get(i));
        return lines;
    }

    /**
     * Matches anywhere in the line, not only at its start.
     */
    static List<String> matching(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).toList();
    }

    @Test
    void levelRiseShowsTheIntoxicationBarBadBodiesAreIgnoredAndJoinResets() {
        List<String> s = section("level");
        // A full bar of 25 marks.
        String bar = "actionbar: Опьянение: [" + "|".repeat(25) + "]";
        // Exactly two bars: one before the disconnect and one after the reconnect, when the same
        // good body is sent again.
        assertEquals(List.of(bar, bar), matching(s, "actionbar:"), String.join("\n", s));
        // Worked: the bar comes two lines after the good body's command, after the echoed "tick"
        // line, so none of the earlier bad bodies produced one.
        assertEquals(s.indexOf("> payload votivebrewing:level 0132") + 2, s.indexOf(bar), "nothing before the good body");
        // The HUD splits the same 25 marks into 13 filled and 12 empty.
        assertTrue(matching(s, "hud: actionbar").get(0).startsWith("hud: actionbar [#FFFFFF]Опьянение: [#AAAAAA][[#FFAA00]"
                + "|".repeat(13) + "[#555555]" + "|".repeat(12) + "[#AAAAAA]]"), String.join("\n", s));
    }

    @Test
    void cameraSwaysOnlyAboveLevelFive() {
        // Two readings, one after each level body that precedes a camera command.
        List<String> cams = matching(section("camera"), "camera:");
        assertEquals("camera: roll 0.000 yaw 0.000 pitch 0.000", cams.get(0));
        assertNotEquals("camera: roll 0.000 yaw 0.000 pitch 0.000", cams.get(1));
    }

    @Test
    void brewingItemsDrawTheirModelsTintedByTheLiquidAndLoseTheEmptyEffectLine() {
        List<String> s = section("icons");
        // The potion's liquid layer takes the tint from the item's liquid_tint. The ready beer has
        // a model of its own and no tinted layer.
        assertEquals(List.of("icon 1 paper: votivefurniture:item/brewing/malt #FFFFFF x2",
                "icon 1 potion: votivefurniture:item/brewing/bordeaux #FFFFFF x2, votivefurniture:item/brewing/bordeaux_liquid #AD952A x2",
                "icon 1 potion: votivefurniture:item/brewing/bordeaux_beer #FFFFFF x2"), matching(s, "icon 1"));
        assertEquals(List.of("lore: 1 lines", "lore: 2 lines"), matching(s, "lore:"), "only a plain potion keeps effect.none");
    }

    @Test
    void catalogueChunksFillCompositionGlyphsAndRefusalOrMalformedClearIt() {
        List<List<String>> tips = StandIn.outputs(section("catalog"), "lore Уровень: 3");
        // Tips are read after chunk 0 alone, after chunk 1, after the refusal, and after the
        // revision 8 catalogue.
        assertEquals(List.of("lore: 2 lines", "  | [-]Paper", "  | [#AA00AA]Уровень: 3"), tips.get(0), "one chunk of two: nothing yet");
        assertEquals(List.of("lore: 6 lines", "  | [-]Paper", "  | ",
                "  | [#7D6038 strike]      [#E1BD79] Алхимический состав [#7D6038 strike]      ",
                "  | [#FFFFFF votivefurniture:alchemy_runes]\\uE9A0[-] [#FFFFFF votivefurniture:alchemy_runes]\\uE9A0[-] "
                        + "[#FFFFFF votivefurniture:alchemy_runes]\\uE9A6",
                "  | ", "  | [#AA00AA]Уровень: 3"), tips.get(1));
        assertEquals(tips.get(0), tips.get(2), "allowed:false clears");
        // The single fractional amount 1.5 rejects the whole catalogue, and the earlier
        // composition is dropped as well.
        assertEquals(tips.get(0), tips.get(3), "a fractional amount rejects the catalogue");
        assertTrue(out.contains("[main] [WARN] votivefurniture - [alchemy] private catalogue rejected: Invalid alchemy catalogue: Rounding necessary"));
    }

    @Test
    void paperWithRuneModelDataDrawsItsRune() {
        // Two model data values: the first maps to the sol rune model, the second has none and
        // draws as paper.
        assertEquals(List.of("icon 1 paper: votivefurniture:item/alchemy/sol #FFFFFF x2", "icon 1 paper: minecraft:item/paper #FFFFFF x1"),
                matching(section("runes"), "icon 1"), "a rune without a model falls back to paper");
    }

    @Test
    void kegPartPreviewShowsTheGhostOrTheRefusalFromTheClearanceCheck() {
        // Frame 0 holds the lid, frame 1 the tap, and frame 2 the lid again with the flask beside
        // the keg.
        List<List<String>> frames = StandIn.outputs(section("preview"), "frame");
        // The lid ghost, translucent and hovering over the keg top.
        String ghost = "  draw entity_translucent_cull votivefurniture:textures/brewing/oak.png QUADS 6 quads, world bounds 2.113 64.738 2.112 .. 2.887 64.825 2.888";
        assertTrue(frames.get(0).contains(ghost), String.join("\n", frames.get(0)));
        assertTrue(frames.get(1).stream().noneMatch(ghost::equals));
        assertTrue(frames.get(2).contains(ghost), "drawn as blocked");
        // The tap's refusal comes first and the lid's second, in the script's order.
        assertEquals(List.of("  text \"Сначала закрой бочку крышкой\" at 346,264 #FFFF8585 shadow",
                "  text \"Тут нет места: мешает соседний предмет\" at 318,264 #FFFF8585 shadow"),
                matching(section("preview"), "#FFFF8585"), "refusals of the tap (lid first) and of the lid (a neighbour in the way)");
    }

    @Test
    void kegLiquidIsDrawnAtItsLevelAndAVesselAsItsDrinkCharacter() {
        // Frame 0 follows the first keg state, frame 1 the second state and the flask placed at 2
        // 64 4.
        List<List<String>> frames = StandIn.outputs(section("levels"), "frame");
        String beer = "  draw entity_cutout_no_cull votivefurniture:textures/brewing/beer.png QUADS 1 quads, world bounds 2.188 ";
        // Worked: 64.687 - 64.375 = 0.3125, that is 5 of 16 pixels below full.
        assertEquals(List.of(beer + "64.375 2.188 .. 2.813 64.375 2.813"), matching(frames.get(0), beer), "level 2: 5 px down");
        assertEquals(List.of(beer + "64.687 2.188 .. 2.813 64.687 2.813"), matching(frames.get(1), beer), "level 4: full");
        // The flask arrives with level byte 130 and draws as a variant in the atlas.
        assertEquals(1, matching(frames.get(1), "atlas/furniture_cutout_0 QUADS 15 quads, world bounds 2.125 64.000 4.125").size(),
                "the flask of character 2 drawn as its variant");
    }

    @Test
    void kegImmersionTintsTheScreenAndUnderTheSurfaceSetsTheFog() {
        List<String> s = section("immersion");
        // Worked: the underwater colour 0.678 0.584 0.165 is 0xAD, 0x95 and 0x2A over 255, the
        // keg's liquid colour. Sneaking gives the middle reading, and rising to 65.5 gives the
        // clear one again.
        assertEquals(List.of("fog: clear 0.470 0.650 1.000, colour 0.750 0.850 1.000, range 188.00 .. 192.00",
                "fog: clear 0.678 0.584 0.165, colour 0.678 0.584 0.165, range -0.50 .. 2.50",
                "fog: clear 0.470 0.650 1.000, colour 0.750 0.850 1.000, range 188.00 .. 192.00"), matching(s, "fog:"));
        // Both overlays carry the keg's RGB, and the second has the higher alpha (0x8c against
        // 0x57).
        assertEquals(List.of("  mesh QUADS 4 vertices tex minecraft:textures/misc/underwater.png colour 57ad952a",
                "  mesh QUADS 4 vertices tex minecraft:textures/misc/underwater.png colour 8cad952a"), matching(s, "mesh"),
                "a wash by depth, then the strong tint; nothing above the surface");
    }

    @Test
    void pouringStreamStillDripAndStirrerAreDrawnWhileTheyRun() {
        List<List<String>> frames = StandIn.outputs(section("pouring"), "frame");
        // Worked: the stream runs 1.000 down, from 64.063 to 63.063.
        assertTrue(frames.stream().anyMatch(f -> f.contains("  draw entity_translucent votivefurniture:textures/brewing/beer.png QUADS 4 quads, "
                + "world bounds 2.479 63.063 6.917 .. 2.521 64.063 6.958")), "the stream from the tap down to the fallback floor");
        assertTrue(frames.stream().anyMatch(f -> !matching(f, "minecraft:textures/block/white_concrete.png QUADS 6 quads").isEmpty()));
        // get(0) throws if any frame lacks a stirrer draw, so every pouring frame must draw it.
        List<String> stirrer = frames.stream().map(f -> matching(f, "brewing/stick.png").get(0)).toList();
        String rest = "  draw entity_cutout_no_cull votivefurniture:textures/brewing/stick.png QUADS 6 quads, world bounds 6.438 64.250 6.438 .. 6.563 65.000 6.563";
        assertEquals(rest, stirrer.get(0));
        assertTrue(stirrer.stream().distinct().count() > 2, "a working state starts one circle: " + String.join("\n", stirrer));
        assertEquals(rest, stirrer.get(stirrer.size() - 1), "back at rest after the circle");
    }

    @Test
    void liquidCommandSetsEachValueRebuildsTheTextureAndRefusesOutOfRange() {
        List<String> s = section("liquid");
        // Worked: the ninth chat line answers "layer 0", the ninth command, and echoes every value
        // set before it.
        assertEquals("chat: §6[жидкость] §falpha 90, speed 8, layer 0, desat 1.00, contrast 0.00, floor 0.50, span 0.50",
                matching(s, "chat: ").get(8));
        // Only these three settings rebuild the texture. Alpha, layer, desat and span don't.
        assertEquals(3, matching(s, "[liquid] texture rebuilt").size(), "speed, contrast and floor");
        List<String> texture = matching(s, "texture votivefurniture:dynamic/liquid ");
        // Contrast 0 narrows the red range from 115..255 to a single value, 191.
        assertTrue(texture.get(0).endsWith("red 115..255") && texture.get(1).endsWith("red 191..191"), String.join("\n", texture));
        List<List<String>> frames = StandIn.outputs(s, "frame");
        assertEquals(1, matching(frames.get(0), "draw entity_translucent_cull votivefurniture:dynamic/liquid QUADS 1 quads").size());
        // Layer 2 switches the render type from translucent_cull to translucent.
        assertEquals(1, matching(frames.get(1), "draw entity_translucent votivefurniture:dynamic/liquid QUADS 1 quads").size());
        assertTrue(matching(frames.get(2), "dynamic/liquid").isEmpty(), "layer 0 is off");
        // Worked: speed 21 and floor 1.5 are the two values refused as out of range.
        assertEquals(2, matching(s, "chat error: ").size());
    }
}
