// Stand-in for Minecraft 1.21.1's net.minecraft.client.MinecraftClient (intermediary class_310):
// the client: its world, player, screens, managers, and the use/attack/pick inputs.
package net.minecraft;

import java.io.File;

/** Stand-in for MinecraftClient. */
public class class_310 extends class_1255<Runnable> {
    private static class_310 instance;

    public class_638 field_1687; // world
    public class_746 field_1724; // player
    public final class_315 field_1690 = new class_315(); // options
    public final File field_1697; // runDirectory
    public final class_329 field_1705 = new class_329(); // inGameHud
    public final class_312 field_1729 = new class_312(); // mouse
    public final class_309 field_1774 = new class_309(); // keyboard
    public class_437 field_1755; // currentScreen
    public class_636 field_1761; // interactionManager
    public class_239 field_1765; // crosshairTarget
    public final class_761 field_1769 = new class_761(); // worldRenderer
    public final class_327 field_1772 = new class_327(); // textRenderer
    public final class_757 field_1773 = new class_757(); // gameRenderer

    /**
     * The window size and scale are fixed here, while the game's follow the real window.
     */
    private final class_1041 window = new class_1041(1708, 960, 2.0);
    private final class_1060 textureManager = new class_1060();
    private final class_1092 bakedModelManager = new class_1092();
    private final class_918 itemRenderer = new class_918(bakedModelManager);
    private final class_776 blockRenderManager = new class_776(bakedModelManager);
    private final class_4599 bufferBuilders = new class_4599();
    private final class_898 entityRenderDispatcher = new class_898();
    private class_3300 resourceManager;
    private class_634 networkHandler;
    private class_9779 tickCounter = class_9779.of(0f);
    private boolean paused;

    public class_310(File runDirectory, class_3300 resources) {
        this.field_1697 = runDirectory;
        this.resourceManager = resources;
        instance = this;
    }

    public static class_310 method_1551() { return instance; } // getInstance

    public class_3300 method_1478() { return resourceManager; } // getResourceManager

    /** Stand-in only. */
    public void setResourceManager(class_3300 resources) { resourceManager = resources; }

    public class_1060 method_1531() { return textureManager; } // getTextureManager

    public class_1092 method_1554() { return bakedModelManager; } // getBakedModelManager

    public class_918 method_1480() { return itemRenderer; } // getItemRenderer

    public class_776 method_1541() { return blockRenderManager; } // getBlockRenderManager

    public class_1041 method_22683() { return window; } // getWindow

    public class_4599 method_22940() { return bufferBuilders; } // getBufferBuilders

    public class_898 method_1561() { return entityRenderDispatcher; } // getEntityRenderDispatcher

    public class_9779 method_60646() { return tickCounter; } // getRenderTickCounter

    /** Stand-in only. */
    public void setTickDelta(float delta) { tickCounter = class_9779.of(delta); }

    public class_634 method_1562() { return networkHandler; } // getNetworkHandler

    /** Stand-in only: connected (a handler) or not (null). */
    public void setNetworkHandler(class_634 handler) { networkHandler = handler; }

    /**
     * This always returns the player here, while the game returns its camera entity, which can be
     * another entity.
     */
    public class_1297 method_1560() { return field_1724; } // getCameraEntity

    /**
     * Nothing sets the paused flag here, so this is never true, while the game pauses a
     * single-player world under a pausing screen.
     */
    public boolean method_1493() { return paused; } // isPaused

    public void method_1507(class_437 screen) { // setScreen
        field_1755 = screen;
        // Here the old screen gets no removed call, and null simply clears the screen, while the
        // game opens the title screen when there is no world and the death screen when the player
        // is dead.
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Stand-in only: enters a (new) client world, as joining or respawning in another dimension does. */
    public void joinWorld(class_638 world) {
        field_1687 = world;
        if (field_1724 != null) field_1724.setWorld(world);
    }

    /** Casts the player's reach ray against the blocks, then the other players within entity reach, as the game does each frame. */
    public void updateCrosshairTarget() {
        field_1765 = null;
        if (field_1724 == null || field_1687 == null) return;
        class_243 eye = field_1724.method_33571();
        class_243 dir = field_1724.method_5828(1f);
        double reach = field_1724.method_55754();
        class_243 end = eye.method_1019(dir.method_1021(reach));
        field_1765 = raycast(eye, end);
        double best = field_1765.method_17783() == class_239.class_240.field_1332 ? field_1765.method_17784().method_1022(eye) : reach;
        class_243 far = eye.method_1019(dir.method_1021(field_1724.method_55755()));
        double[] t = new double[1];
        // Only other players are candidates here, while the game's crosshair test takes any
        // targetable entity within reach.
        for (class_742 p : field_1687.method_18456()) {
            if (p == field_1724 || intersect(p.method_5829(), eye, far, t) == null) continue;
            class_243 at = eye.method_1019(far.method_1020(eye).method_1021(t[0]));
            if (at.method_1022(eye) < best) {
                best = at.method_1022(eye);
                field_1765 = new class_3966(p, at);
            }
        }
    }

    private class_239 raycast(class_243 from, class_243 to) {
        double best = Double.MAX_VALUE;
        class_3965 hit = null;
        int steps = (int) Math.ceil(from.method_1022(to) * 4) + 1;
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (int i = 0; i <= steps; i++) {
            class_243 p = from.method_1019(to.method_1020(from).method_1021(i / (double) steps));
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        class_2338 bp = class_2338.method_49637(p.field_1352 + dx, p.field_1351 + dy, p.field_1350 + dz);
                        if (!seen.add(bp.method_10063())) continue;
                        class_2680 st = field_1687.method_8320(bp);
                        for (class_238 b : st.method_26172(field_1687, bp, class_3726.method_16194()).method_1090()) {
                            double[] t = new double[1];
                            class_2350 face = intersect(b.method_989(bp.method_10263(), bp.method_10264(), bp.method_10260()), from, to, t);
                            if (face != null && t[0] < best) {
                                best = t[0];
                                hit = new class_3965(from.method_1019(to.method_1020(from).method_1021(t[0])), face, bp, false);
                            }
                        }
                    }
        }
        if (hit != null) return hit;
        class_243 d = to.method_1020(from);
        // A miss always gets the same side here, while the game gives a miss the side that the
        // look vector mostly faces.
        return class_3965.method_17778(to, class_2350.method_10143(0), class_2338.method_49637(to.field_1352, to.field_1351, to.field_1350));
    }

    /** Slab test of the segment against the box; the face entered, or null. */
    private static class_2350 intersect(class_238 b, class_243 from, class_243 to, double[] tOut) {
        double[] o = {from.field_1352, from.field_1351, from.field_1350}, d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
        double[] mn = {b.field_1323, b.field_1322, b.field_1321}, mx = {b.field_1320, b.field_1325, b.field_1324};
        double tMin = 0, tMax = 1;
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1e-12) {
                if (o[a] < mn[a] || o[a] > mx[a]) return null;
                continue;
            }
            double t1 = (mn[a] - o[a]) / d[a], t2 = (mx[a] - o[a]) / d[a];
            if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
            if (t1 > tMin) { tMin = t1; axis = a; }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        if (axis < 0) return null;
        tOut[0] = tMin;
        return switch (axis) {
            case 0 -> d[0] > 0 ? class_2350.field_11039 : class_2350.field_11034;
            case 1 -> d[1] > 0 ? class_2350.field_11033 : class_2350.field_11036;
            default -> d[2] > 0 ? class_2350.field_11043 : class_2350.field_11035;
        };
    }

    /** Right click: use on the targeted block, else use the held item. */
    private void method_1583() { // doItemUse
        itemUseCooldown = 4;
        if (field_1724 == null) return;
        // Entity targets are ignored here, while the game interacts with a targeted entity before
        // it tries the held item.
        if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
            class_1269 r = field_1761.method_2896(field_1724, class_1268.field_5808, hit);
            if (r.method_23666()) field_1724.method_6104(class_1268.field_5808);
            if (r.method_23665()) return;
        }
        // Using the held item only prints a line here, while the game calls the interaction
        // manager's item use.
        standin.Out.line("C2S minecraft:use_item main_hand " + field_1724.method_6047());
    }

    /** Left click: start breaking the targeted block; returns whether a block was hit. */
    private boolean method_1536() { // doAttack
        if (field_1724 == null) return false;
        field_1724.method_6104(class_1268.field_5808);
        // A targeted entity is not attacked here, while the game attacks it.
        if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                && !field_1687.method_8320(hit.method_17777()).method_26215()) {
            return field_1761.method_2910(hit.method_17777(), hit.method_17780());
        }
        return false;
    }

    /** Middle click: pick the targeted block. */
    private void method_1511() { // doItemPick
        // This only prints the block here, while the game finds the block's item and selects it.
        if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332)
            standin.Out.line("vanilla pick block " + field_1687.method_8320(hit.method_17777()));
    }

    private boolean vanillaBreaking;

    /** Attack held: vanilla keeps breaking the targeted block. */
    private void method_1590(boolean breaking) { // handleBlockBreaking
        // This only logs the start and stop here, while the game advances the breaking progress
        // each tick.
        boolean on = breaking && field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                && !field_1687.method_8320(hit.method_17777()).method_26215();
        if (on != vanillaBreaking) standin.Out.line(on ? "vanilla block breaking starts" : "vanilla block breaking stops");
        vanillaBreaking = on;
    }

    private int itemUseCooldown;

    /** Stand-in only: a tick's share of input, as the client's tick does it before the entities tick. */
    public void tickInput() {
        if (itemUseCooldown > 0) itemUseCooldown--;
        updateCrosshairTarget();
        if (field_1755 == null && field_1724 != null) method_1508();
    }

    /** The keys pressed since the last tick, the use key's repeat while held, and the attack hold. */
    private void method_1508() { // handleInputEvents
        // Only the attack, use and pick keys are read here, while the game also handles the
        // hotbar, inventory, chat and other keys.
        boolean attacked = false;
        while (field_1690.field_1886.method_1436()) attacked |= method_1536();
        while (field_1690.field_1904.method_1436()) method_1583();
        while (field_1690.field_1871.method_1436()) method_1511();
        if (field_1690.field_1904.method_1434() && itemUseCooldown == 0) method_1583();
        method_1590(!attacked && field_1690.field_1886.method_1434());
    }

    /** Stand-in only: a right click, as the mouse handler calls it. */
    public void use() { method_1583(); }
}
