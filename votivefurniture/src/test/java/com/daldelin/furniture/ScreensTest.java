/*
 * Drives a scripted client through StandIn.run and checks the draw calls, chat lines and
 * client-to-server packets it prints after each script command. Cookbook snapshots are built as
 * hex payloads by cookbook and item. The brush test writes a throwaway resource pack with png.
 * Each test then slices the output with StandIn.after, StandIn.outputs or lines and matches exact
 * draw lines at fixed screen coordinates.
 */
package com.daldelin.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens: kitchen stations on container screens, the kettle, the cookbook, container tooltips, the recolour brush. */
class ScreensTest {
    /**
     * TABLE serves both as a script line and as the key StandIn.outputs uses to collect each
     * texture dump in order, so the two uses must keep the same text.
     */
    static final String TABLE = "texture votivefurniture:textures/recolor/table.png";

    /** A cookbook snapshot: tabs all, soup, alcohol; eight rows; a learned, cookable detail (r0) with its ingredients and steps, or none. */
    static String cookbook(int protocol, int ingredients, String... steps) {
        // The closing 8 matches the eight rows the loop writes next, so the two must change
        // together.
        Wire w = Wire.of().b(protocol).b(3).s("all").s("Все").s("soup").s("Супы").s("alcohol").s("Алкоголь").s("all")
                .i(0).i(8).i(3).i(5).i(20).i(0).b(8);
        // Rows r0 to r2 get 1 in their first field and the rest get 0, and each row ends with the
        // stack written by item.
        for (int r = 0; r < 8; r++) item(w.b(r < 3 ? 1 : 0).s("r" + r).s("Рецепт " + r).s("").b(0));
        // A negative ingredients count writes 0 and skips the detail block; cookbook(11, -1) uses
        // this to send a snapshot with no detail.
        w.b(0).b(ingredients < 0 ? 0 : 1);
        if (ingredients >= 0) {
            // The detail always names r0, like the first row, so a later snapshot with another
            // ingredient count replaces the same recipe's detail.
            w.b(1).s("r0").s("Рецепт 0").b(0).s("stove").s("Плита").i(90).i(2).b(1).s("").b(ingredients);
            // Each ingredient is named Ингр k and carries k as its second int, so its rows can be
            // told apart in the drawn text.
            for (int k = 0; k < ingredients; k++) item(w.s("Ингр " + k).i(2).i(k)).b(0).s("");
        }
        // Steps are optional: with none, nothing follows the ingredients; with some, a fixed
        // constant and the step count come before the step strings.
        if (steps.length > 0) w.i(0x42525731).b(steps.length);
        for (String step : steps) w.s(step);
        // The trailing newline lets several snapshots be joined into one script.
        return "payload votivecooking:cookbook " + w.hex() + "\n";
    }

    static Wire item(Wire w) {
        // Every stack is the same bread item, so tests tell rows apart by name, not by item.
        return w.s("minecraft:bread").s("").s("").i(0).s("").i(-1);
    }

    static List<String> lines(List<String> out, String command, String prefix) {
        // Keeps only the lines that begin with prefix, such as C2S, from the output of one
        // command, and drops the draw or chat lines printed in the same step.
        return StandIn.after(out, command).stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /**
     * A title that opens with a private-use character and carries |-separated parts and ARROW:45
     * replaces the container art. Slot 8 stays visible and clickable, while slot 20 and the
     * Inventory label are hidden. Reopening with the plain title Сундук must draw no mod texture.
     */
    @Test
    void cauldronTitleSkinsTheContainerAndAPlainTitleKeepsIt() throws Exception {
        List<String> out = StandIn.run("""
                connect
                screen open 3 \\uF207Бульон: 2/3|Огонь горит|ARROW:45
                screen slot 8 minecraft:book
                screen slot 20 minecraft:bread
                screen mouse 492 200
                screen draw
                screen mouse 333 165
                screen click
                screen open 3 Сундук
                screen draw
                """);
        List<String> skin = StandIn.outputs(out, "screen draw").get(0);
        String cauldron = "  texture votivefurniture:textures/gui/cauldron/cauldron_b1_l1_p1.png at ";
        // The whole output is the failure message, so a mismatch shows every printed line.
        assertTrue(skin.contains(cauldron + "339,154 size 176x172 uv 0,0 region 176x172 tex 176x172"), String.join("\n", out));
        // The second blit uses the same texture with uv 80,36 at 419,190, which is 80,36 from the
        // panel corner at 339,154, so the region lines up with the art beneath it.
        assertTrue(skin.contains(cauldron + "419,190 size 5x5 uv 80,36 region 5x5 tex 176x172"), "the arrow reveals the lit art of the same bits");
        assertTrue(skin.contains("  item minecraft:book x1 at 328,161"));
        assertTrue(skin.contains("  texture votivefurniture:textures/gui/cookbook/book_button_idle.png at 325,154 size 24x32 uv 0,0 region 24x32 tex 24x32"));
        assertTrue(skin.contains("  fill 489,192..497,224 #9922AAFF"), "water 2/3 of the bar");
        assertTrue(skin.contains("  text \"Бульон: 2/3\" at 509,193 #FFBBAA88"));
        assertEquals(0, StandIn.count(skin, "  item minecraft:bread") + StandIn.count(skin, "  text \"Inventory\""));
        // The click at 333,165 falls inside the book drawn at 328,161, so exactly one
        // container_click for slot 8 goes out.
        assertEquals(List.of("C2S minecraft:container_click sync 1 slot 8 button 0"), StandIn.after(out, "screen click"));
        List<String> chest = StandIn.outputs(out, "screen draw").get(1);
        assertEquals(0, StandIn.count(chest, "  texture votivefurniture:"));
        // With the plain title the default Inventory label is back, which shows the new open
        // cleared the skin.
        assertTrue(chest.contains("  text \"Inventory\" at 347,230 #FF404040"));
    }

    /**
     * The same kettle payload is sent three times: before the screen opens, while it is open, and
     * in an altered or cut-short form. Only the copy sent while the screen is open changes the
     * drawing.
     */
    @Test
    void kettleDrawsTheServerStateOnlyWhileItsScreenIsOpen() throws Exception {
        // The leading 02 must stay as the first two characters, because the third payload swaps it
        // for 03 through substring(2).
        String body = "02 0007 62726577696e67 0006 d0a7d0b0d0b9 008b5a2b 02 01 01 28 0000004b 01 00 01 64 01";
        List<String> out = StandIn.run("connect\npayload votivecooking:kettle " + body + "\nscreen open 3 \\uF00Cвода|кипит|ARROW:60\n"
                + "screen draw\npayload votivecooking:kettle " + body + "\nscreen mouse 471 182\nscreen draw\n"
                + "payload votivecooking:kettle 03" + body.substring(2) + "\npayload votivecooking:kettle 02 0007 62726577696e67\nscreen draw\n");
        List<List<String>> draws = StandIn.outputs(out, "screen draw");
        String lock = "  texture votivefurniture:textures/gui/cookbook/lock.png";
        // The first draw takes everything from the title alone, so the progress bar and the water
        // colour follow ARROW:60 and the fallback.
        assertEquals(0, StandIn.count(draws.get(0), lock), "before the screen, the payload is dropped: the title's fallback");
        assertTrue(draws.get(0).contains("  fill 348,232..443,234 #FFD8A64B"), "progress from ARROW:60");
        assertEquals(1, StandIn.count(draws.get(0), "  fill 445,191..454,192 #FF3A6480"), "three portions of water");
        // Four lock textures appear only once the payload arrives while the screen is open.
        assertEquals(4, StandIn.count(draws.get(1), lock));
        assertEquals(1, StandIn.count(draws.get(1), "  fill 445,191..454,192 #FF8B5A2B"));
        assertTrue(draws.get(1).contains("  text \"Температура: 100 из 100\" at 488,175 #FFD4AA70"));
        // Neither the 03 variant nor the short payload replaces the state, so the lock count stays
        // at four.
        assertEquals(4, StandIn.count(draws.get(2), lock), "a wrong protocol or size is ignored");
    }

    /**
     * Two protocol-10 snapshots produce one chat warning and no screen. A protocol-11 snapshot
     * then opens CookbookScreen, and each mouse, scroll, tick and key step is checked against the
     * exact payload it sends.
     */
    @Test
    void cookbookOpensFromTheSnapshotAndSendsEachAction() throws Exception {
        List<String> out = StandIn.run("connect\n" + cookbook(10, 2) + cookbook(10, 2) + "screen draw\n" + cookbook(11, 2) + """
                screen draw
                screen mouse 339 184
                screen click
                screen release
                screen mouse 439 339
                screen click
                screen mouse 539 139
                screen click
                screen mouse 489 314
                screen click
                screen mouse 553 169
                screen click
                screen mouse 339 184
                screen scroll -4
                screen mouse 547 176
                screen click
                tick 12
                """ + cookbook(11, -1) + """
                screen mouse 319 309
                screen click
                screen type щи
                screen key backspace
                screen key ctrl+a
                screen key escape
                screen key escape
                screen key escape
                """);
        assertEquals(1, StandIn.count(out, "chat: §cКнига рецептов: версии мода и плагина разошлись"));
        assertEquals(List.of("screen none, 0 draw calls"), StandIn.outputs(out, "screen draw").get(0), "nothing opens on a mismatch");
        assertTrue(StandIn.outputs(out, "screen draw").get(1).get(0).startsWith("screen CookbookScreen"));
        String c2s = "C2S votivecooking:cookbook 0b";
        // SELECT is sent on release, not on click, which is why it is read from the output after
        // screen release.
        assertEquals(List.of(c2s + "0300027230"), lines(out, "screen release", "C2S"), "SELECT r0");
        List<List<String>> clicks = StandIn.outputs(out, "screen click");
        assertEquals(List.of(c2s + "010004736f7570"), clicks.get(1), "TAB soup");
        assertEquals(List.of(c2s + "010007616c636f686f6c"), clicks.get(2), "the alcohol folder: TAB alcohol");
        assertEquals(List.of(c2s + "04"), clicks.get(3), "COOK");
        assertEquals(List.of(c2s + "05"), clicks.get(4), "FAVORITE");
        assertEquals(List.of(c2s + "0600000002"), StandIn.after(out, "screen scroll -4"), "OFFSET_TO 2");
        assertEquals(List.of(c2s + "0900000001"), clicks.get(5), "PANTRY on");
        // With no server answer, tick 12 sends the OFFSET_TO request three more times and then the
        // PANTRY on request once more.
        assertEquals(List.of(c2s + "0600000002", c2s + "0600000002", c2s + "0600000002", c2s + "0900000001"),
                StandIn.after(out, "tick 12"), "three offset retries, then a pantry retry");
        // Typing two characters sends one SEARCH per character, and each carries the whole text
        // typed so far.
        assertEquals(List.of(c2s + "080002d189", c2s + "080004d189d0b8"), StandIn.after(out, "screen type щи"), "SEARCH");
        assertEquals(List.of(c2s + "080002d189"), StandIn.after(out, "screen key backspace"));
        assertEquals(List.of(c2s + "080000"), StandIn.after(out, "screen key ctrl+a"));
        List<List<String>> escapes = StandIn.outputs(out, "screen key escape");
        // The three escapes close things in order: first the search field, then the pantry, then
        // the screen.
        assertEquals(List.of(), escapes.get(0), "the first escape leaves the search field");
        assertEquals(List.of(c2s + "0900000000"), escapes.get(1), "the next closes the pantry: PANTRY off");
        assertEquals(List.of(c2s + "00"), escapes.get(2), "CLOSE");
    }

    /**
     * Five ingredients are scrolled to rows 2–5. A two-ingredient detail of the same r0 must then
     * bring the list back so that Ингр 0 is drawn at 464,197.
     */
    @Test
    void aShorterSnapshotOfTheSameRecipeKeepsTheIngredientRowsInRange() throws Exception {
        List<String> out = StandIn.run("connect\n" + cookbook(11, 5, "Нарезать") + "screen mouse 480 220\nscreen scroll -1\nscreen draw\n"
                + cookbook(11, 2, "Нарезать") + "screen draw\n");
        List<List<String>> draws = StandIn.outputs(out, "screen draw");
        assertEquals(1, StandIn.count(draws.get(0), "  text \"↕ 2–5 из 5\""));
        assertEquals(1, StandIn.count(draws.get(1), "  text \"Ингр 0\" at 464,197"), String.join("\n", out));
    }

    @Test
    void cookbookActionsWaitForTheServerToAnnounceTheChannel() throws Exception {
        // connect none leaves the mod channel unannounced, so neither the click nor the escape may
        // send any votivecooking packet.
        List<String> out = StandIn.run("connect none\n" + cookbook(11, 2) + "screen mouse 489 314\nscreen click\nscreen key escape\n");
        assertEquals(0, StandIn.count(out, "C2S votivecooking"), String.join("\n", out));
    }

    /**
     * Hovering a shulker box that holds stacks adds a preview component under the tooltip line.
     */
    @Test
    void containerItemTooltipPreviewsItsStacks() throws Exception {
        List<String> out = StandIn.run("""
                connect
                screen open 3 Сундук
                screen slot 0 minecraft:shulker_box 1 {"container":["minecraft:apple 3","minecraft:air","minecraft:bread"]}
                screen mouse 349 175
                screen draw
                tooltip minecraft:shulker_box 1 {"container":["minecraft:air"]}
                """);
        List<String> hover = StandIn.after(out, "screen draw");
        int at = hover.indexOf("  tooltip at 349,175: [\"Shulker Box\"]");
        // Air is skipped. The two 18-pixel cells, 361..378 and 379..396, make up the 36-wide
        // component, and only the apple's stack of 3 gets a count line.
        assertEquals(List.of("  tooltip component 36x20 at 361,175", "  fill 361,175..378,192 #FF2E211B", "  item minecraft:apple x3 at 362,176",
                "  count 3 at 362,176", "  fill 379,175..396,192 #FF2E211B", "  item minecraft:bread x1 at 380,176"),
                hover.subList(at + 1, hover.size()), String.join("\n", out));
        // A container that holds only air adds no component.
        assertEquals(0, StandIn.count(StandIn.after(out, "tooltip minecraft:shulker_box 1 {\"container\":[\"minecraft:air\"]}"),
                "  tooltip component"), "only empty stacks: no preview");
    }

    @Test
    void brushWithoutARecolourSetOnlyTellsSo() throws Exception {
        // Without recolor/params.json in the pack, the brush only posts an actionbar line and
        // opens no screen.
        List<String> out = StandIn.run("connect\nhold minecraft:stick 1 {\"MMOITEMS_ITEM_ID\":\"recolor_brush\"}\nscreen use\nscreen draw\n");
        assertEquals(List.of("actionbar: §7[кисточка] набор перекраски не активен (нет recolor/params.json в ресурспаке)"),
                StandIn.after(out, "screen use"));
        assertEquals(List.of("screen none, 0 draw calls"), StandIn.after(out, "screen draw"));
    }

    /**
     * Builds a pack with a recolour set, a source table texture and a bench whose face uses it,
     * then steps the brush screen through strength 0, block mode, save, reset and close. It checks
     * the texture dumps and the world frames along the way.
     */
    @Test
    void brushScreenRecoloursLiveSavesResetsAndCloses(@TempDir Path pack) throws Exception {
        Path assets = pack.resolve("assets");
        Files.createDirectories(assets.resolve("votivefurniture/recolor"));
        // Declares one set, textures/recolor_src to textures/recolor, in ramp mode; the reset
        // click returns to these pack parameters.
        Files.writeString(assets.resolve("votivefurniture/recolor/params.json"),
                "{\"set\":{\"src\":\"textures/recolor_src\",\"dst\":\"textures/recolor\"},\"params\":{\"mode\":\"ramp\"}}");
        // The table source and the oak planks get different base colours, so the expected means
        // tell recoloured, source and block output apart.
        png(assets.resolve("votivefurniture/textures/recolor_src/table.png"), 0xFF966432);
        png(assets.resolve("minecraft/textures/block/oak_planks.png"), 0xFFB48C5A);
        Files.createDirectories(assets.resolve("votivefurniture/furniture/definitions"));
        Files.createDirectories(assets.resolve("votivefurniture/furniture/models"));
        Files.writeString(assets.resolve("votivefurniture/furniture/definitions/bench.json"), "{\"model\": \"bench\"}");
        // The bench model's only face points at votivefurniture:recolor/table, which ties the
        // placed piece to the texture the brush edits.
        Files.writeString(assets.resolve("votivefurniture/furniture/models/bench.json"), "{\"textures\": {\"w\": \"votivefurniture:recolor/table\"},"
                + " \"elements\": [{\"from\": [0, 0, 0], \"to\": [16, 8, 16], \"faces\": {\"up\": {\"uv\": [0, 0, 16, 16], \"texture\": \"#w\"}}}]}");
        // The clicks come in this order: 326,110 sets strength 0, 340,300 switches to block mode,
        // 340,345 saves, 420,345 resets and 490,345 closes. Each TABLE line dumps the texture
        // after the step before it.
        List<String> out = StandIn.run(WorldTest.JOIN + WorldTest.SYNC + WorldTest.chunk(1, Wire.of().piece(4, 64, 2, "bench", 0, 0x88, -1))
                + "look 0 30\nframe\nhold minecraft:stick 1 {\"MMOITEMS_ITEM_ID\":\"RECOLOR_BRUSH\"}\n" + TABLE + "\nscreen use\n"
                + "screen mouse 326 110\nscreen click\n" + TABLE + "\nscreen mouse 340 300\nscreen click\ntick 20\nframe\nscreen mouse 340 345\nscreen click\n"
                + "screen draw\nscreen mouse 420 345\nscreen click\nframe\n" + TABLE + "\nscreen mouse 490 345\nscreen click\nscreen draw\n", pack);
        List<List<String>> textures = StandIn.outputs(out, TABLE);
        assertTrue(textures.get(0).get(0).startsWith(TABLE + " 16x16, 2 uploads, mean ARGB #FFB58B59"), String.join("\n", out));
        // The source png averages 7.5 above its base in each channel, so 0x96, 0x64 and 0x32
        // become 0x9D, 0x6B and 0x39 once the half is dropped.
        assertTrue(textures.get(1).get(0).startsWith(TABLE + " 16x16, 3 uploads, mean ARGB #FF9D6B39"), "strength 0: the source");
        List<String> screen = StandIn.after(out, "screen draw");
        assertTrue(screen.containsAll(List.of("  widget \"Сила перекраса: 0\" at 322,102 size 210x18 value 0.000",
                "  widget \"Режим: наши блоки\" at 322,295 size 102x18", "  widget \"§aСохранено ✔\" at 322,341 size 66x18")));
        // Only the end of the saved path, config/votivefurniture-recolor.json, is pinned.
        assertTrue(out.stream().anyMatch(l -> l.matches(".*\\[recolor] параметры сохранены: .*config/votivefurniture-recolor.json")));
        assertTrue(textures.get(2).get(0).startsWith(TABLE + " 16x16, 5 uploads, mean ARGB #FFB58B59"), "reset to the pack's parameters");
        List<List<String>> frames = StandIn.outputs(out, "frame");
        // In block mode the bench face is drawn with the vanilla oak planks texture instead of the
        // atlas.
        assertEquals(1, WorldTest.draws(frames.get(1), "  draw entity_cutout_no_cull minecraft:textures/block/oak_planks.png QUADS 1 quads").size(), "blocks mode");
        assertEquals(1, WorldTest.draws(frames.get(2), WorldTest.ATLAS + "1 quads").size(), "out of it");
        // After the close click no screen remains.
        assertEquals(List.of("screen none, 0 draw calls"), StandIn.outputs(out, "screen draw").get(1));
    }

    /**
     * Writes a 16x16 ARGB png whose columns cycle through argb plus 0, 5, 10 and 15 in every
     * colour channel; with 0xFF966432, x=3 gives 0xFFA57341. Each channel must stay at or below
     * 0xF0 so the added shade never carries into the next channel.
     */
    static void png(Path file, int argb) throws Exception {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setRGB(x, y, argb + (x % 4) * 0x050505);
        // The pack folders do not exist yet, so they are created before ImageIO writes the file.
        Files.createDirectories(file.getParent());
        ImageIO.write(img, "png", file.toFile());
    }
}
