package com.daldelin.furniture.client;

import com.daldelin.furniture.net.FurnitureNetworkClient;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.ship.ShipFurnitureApi;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Client breaking state machine. Holding Attack on a piece with a break time builds up progress
 * ({@link FurnitureModel#breakTimeTicks}, slower with a wrong tool) and sends one break on completion,
 * relaying the crack stage meanwhile. Creative and pieces without a break time break at once; item
 * pieces are taken at once. Other players' relayed cracks are tracked as well.
 */
public final class FurnitureBreak {
    private FurnitureBreak() {}

    private static volatile FurnitureNetworkClient network;
    private static FurnitureWorld world;

    // minimum gap between break packets, so a held Attack doesn't send one every tick
    private static long lastBreakMs = 0L;
    private static final long BREAK_COOLDOWN_MS = 250L;

    /** Progress speed multiplier when the held tool does not match breakTool. */
    private static final float WRONG_TOOL_SPEED = 0.25F;

    /** Break animation version: bumped whenever a crack starts or stops. */
    public static int changeVersion() { return version; }

    private static long breakingPos = 0;
    private static int breakingSubKey = -1;
    private static boolean breaking = false;
    private static float progress = 0f;
    /**
     * -2 matches no relayed stage (-1 clears, 0..9 is a crack), so the first sendStage after a
     * reset is never dropped as a duplicate.
     */
    private static int lastStage = -2;
    private static byte breakRot;
    private static byte breakOff;
    private static boolean takeHeld = false;

    /**
     * Other players' break progress relayed by the server: {stage, lastUpdateMs} per target.
     * Concurrent so reads and the stale sweep can run alongside the relay writes.
     */
    private static final Map<Long, RemoteBreak> REMOTE = new ConcurrentHashMap<>();
    /**
     * Relays must arrive more often than every 1.5 s, or the crack is dropped between them.
     */
    private static final long REMOTE_TTL_MS = 1500;
    private static int version = 0;

    private record RemoteBreak(int stage, long timeMs) {}

    private static long remoteKey(long pos, int subKey) {
        // Only the low 48 bits of pos and the low 16 bits of subKey reach the key; e.g. pos 1,
        // subKey 3 gives 0x10003.
        return (pos << 16) ^ (subKey & 0xFFFFL);
    }

    /** Relayed crack stage of another player; a negative stage drops the crack at once instead of waiting for the TTL. */
    public static void onRemoteProgress(long pos, int subKey, int stage) {
        long key = remoteKey(pos, subKey);
        if (stage < 0) { if (REMOTE.remove(key) != null) version++; return; }
        long now = System.currentTimeMillis();
        RemoteBreak prev = REMOTE.put(key, new RemoteBreak(Math.min(9, stage), now));
        // A steady relay only refreshes the timestamp. The version moves only when no entry
        // existed or the old one had outlived the TTL without being swept.
        if (prev == null || now - prev.timeMs > REMOTE_TTL_MS) version++;   // a crack started anew
    }

    /** Crack progress 0..1 (vanilla 10-stage when >0) or -1 = no crack on this target. */
    public static float crackProgress(long pos, int subKey) {
        // Our own crack wins over any relayed crack on the same target.
        if (breaking && breakingPos == pos && breakingSubKey == subKey) return Math.min(1f, progress); // ours
        if (REMOTE.isEmpty()) return -1f;
        RemoteBreak r = REMOTE.get(remoteKey(pos, subKey));
        if (r == null) return -1f;
        // Expiry is also checked lazily on read, so a stale crack vanishes before tickRemote
        // sweeps it; hasCrack can therefore bump the version.
        if (System.currentTimeMillis() - r.timeMs > REMOTE_TTL_MS) {
            if (REMOTE.remove(remoteKey(pos, subKey)) != null) version++;
            return -1f;
        }
        // Remote stage 0 maps to 0.1 and stage 9 to 1.0, so a live remote crack never reads as 0.
        return (r.stage + 1) / 10f;
    }

    public static boolean hasCrack(long pos, int subKey) { return crackProgress(pos, subKey) >= 0f; }

    /** Drop stale remote cracks (also runs when no relays arrive) and bump the animation version on any removal. */
    public static void tickRemote() {
        if (REMOTE.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Long, RemoteBreak>> it = REMOTE.entrySet().iterator();
        while (it.hasNext()) {
            // The ConcurrentHashMap iterator supports remove and tolerates relay writes during the
            // sweep.
            if (now - it.next().getValue().timeMs > REMOTE_TTL_MS) { it.remove(); version++; }
        }
    }

    public static void setNetwork(FurnitureNetworkClient net) { network = net; }
    public static void setWorld(FurnitureWorld w) { world = w; }

    private static boolean creative() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && mc.field_1724.method_31549().field_7477;
    }

    /** Attack pressed: start a crack, or (creative/item piece) break instantly. Returns
     *  true when the click was consumed by a furniture target. */
    public static boolean tryBreak() {
        // nothing breaks while a ship carrier is targeted
        if (ShipFurnitureApi.carrierTargeted()) return false;
        if (!FurnitureTarget.has() || network == null || world == null) return false;
        long pos = FurnitureTarget.pos();
        int subKey = FurnitureTarget.subKey();
        ClientPiece p = world.get(pos, subKey);
        if (p == null) return false;
        FurnitureModel m = FurnitureModels.get(p.typeId);
        // an item piece only reacts when it can be taken (not in cookware or a lagar)
        if (m.itemPiece && !com.daldelin.furniture.client.FurnitureEat.canTake(p)) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        if (m.itemPiece) {
            abortIfBreaking();
            takeHeld = true;
            swingLikeVanilla(mc);
            long now = System.currentTimeMillis();
            // lastBreakMs is shared by all three instant paths, so a send on one delays the others
            // by 250 ms. Here the swing still plays when rate-limited.
            if (now - lastBreakMs >= BREAK_COOLDOWN_MS) {   // rate-limit held spam, see cooldown note
                lastBreakMs = now;
                network.sendBreak(pos, p.rotation, p.offset);
            }
            return true;
        }
        if (BrewingInteractionRules.instantPickup(p.typeId, mc.field_1724.method_5715())) {
            abortIfBreaking();
            long now = System.currentTimeMillis();
            if (now - lastBreakMs >= BREAK_COOLDOWN_MS) {
                lastBreakMs = now;
                swingLikeVanilla(mc);
                network.sendBreak(pos, p.rotation, p.offset);
            }
            return true;
        }
        swingLikeVanilla(mc);
        if (!m.hasBreakTime() || creative()) {
            // no break time or creative: break at once, rate-limited
            long now = System.currentTimeMillis();
            // Returning true even when rate-limited keeps the click away from other handlers.
            if (now - lastBreakMs < BREAK_COOLDOWN_MS) return true;   // consume the click, send nothing
            lastBreakMs = now;
            network.sendBreak(pos, p.rotation, p.offset);
            return true;
        }
        // Pressing again on the same target keeps the accumulated progress.
        if (!breaking || pos != breakingPos || subKey != breakingSubKey) {
            version++;   // a new crack visibly starts (restarts reset progress) -> re-render
            breakingPos = pos;
            breakingSubKey = subKey;
            progress = 0f;
            breaking = true;
            lastStage = -2;
            breakRot = p.rotation;
            breakOff = p.offset;
            // lastStage was just set to -2, so stage 0 is always sent here.
            sendStage(0);   // announce the crack start
        }
        return true;
    }

    public static boolean tryPick() {
        if (!FurnitureTarget.has() || network == null || world == null) return false;
        ClientPiece p = world.get(FurnitureTarget.pos(), FurnitureTarget.subKey());
        if (p == null) return false;
        if (!network.canPick()) return false;
        network.sendPick(FurnitureTarget.pos(), p.rotation, p.offset);
        return true;
    }

    /**
     * Drive breaking while Attack is held: progress on a piece with a break time (hit sound,
     * crack stage, swing); item pieces, pieces without break time and creative only consume the
     * hold. Returns true when the held click was consumed for furniture.
     */
    public static boolean handleHold(boolean attackHeld) {
        class_310 mc = class_310.method_1551();
        // takeHeld lasts until the key polled here is up, so holding after taking an item piece
        // never turns into a progressive break.
        if (takeHeld && !mc.field_1690.field_1886.method_1434()) takeHeld = false;
        if (takeHeld && attackHeld) {
            abortIfBreaking();
            return true;
        }
        if (!attackHeld || !FurnitureTarget.has() || mc.field_1724 == null || network == null
                || world == null || ShipFurnitureApi.carrierTargeted()) {
            abortIfBreaking();
            return false;
        }
        long pos = FurnitureTarget.pos();
        int subKey = FurnitureTarget.subKey();
        ClientPiece p = world.get(pos, subKey);
        if (p == null) { abortIfBreaking(); return false; }
        if (BrewingInteractionRules.instantPickup(p.typeId, mc.field_1724.method_5715())) {
            abortIfBreaking();
            return true;
        }
        FurnitureModel m = FurnitureModels.get(p.typeId);
        // An item piece that cannot be taken leaves the hold to other handlers.
        if (m.itemPiece) { abortIfBreaking(); return com.daldelin.furniture.client.FurnitureEat.canTake(p); }
        if (!m.hasBreakTime()) { abortIfBreaking(); return true; }   // consume the hold, no progressive break
        if (creative()) { abortIfBreaking(); return true; }          // creative breaks in tryBreak
        boolean newTarget = pos != breakingPos || subKey != breakingSubKey;
        if (!breaking || newTarget) {
            version++;   // a crack (re)starts -> re-render
            breakingPos = pos;
            breakingSubKey = subKey;
            progress = 0f;
            breaking = true;
            lastStage = -2;
            breakRot = p.rotation;
            breakOff = p.offset;
        }
        float speed = toolMatches(mc.field_1724.method_6047(), m.breakTool) ? 1f : WRONG_TOOL_SPEED;
        // Each call adds speed/breakTimeTicks; e.g. breakTimeTicks 20 finishes in 20 calls with
        // the right tool and in 80 with a wrong one.
        progress += speed / (float) m.breakTimeTicks;
        swingLikeVanilla(mc);
        // True when progress*40 truncates to a multiple of 4, that is, in the first quarter of
        // each tenth. How often that happens depends on the step size.
        if ((int) (progress * 40) % 4 == 0 && mc.field_1687 != null) {   // mining hit sound
            class_2338 bp = new class_2338(p.x(), p.y(), p.z());
            mc.field_1687.method_8396(mc.field_1724, bp, class_3417.field_14808,
                    class_3419.field_15245, 0.3f, 0.75f + mc.field_1687.field_9229.method_43057() * 0.2f);
        }
        // progress can overshoot 1 on the last step, hence the cap at 9.
        int stage = Math.min(9, (int) (progress * 10f));
        if (stage != lastStage) sendStage(stage);
        if (progress >= 1f) {
            // done: send the break and clear the crack
            network.sendBreak(pos, p.rotation, p.offset);
            sendStage(-1);
            // resetLocal runs after both sends because it clears breakingPos and lastStage, which
            // sendStage reads for the final -1 relay.
            resetLocal();
        }
        return true;
    }

    private static void swingLikeVanilla(class_310 mc) {
        if (mc.field_1724 == null) return;
        mc.field_1724.method_6104(class_1268.field_5808);
    }

    private static void sendStage(int stage) {
        // Stages 0..9 are relayed only during a crack; -1 always passes.
        if (network == null || (!breaking && stage >= 0)) return;
        if (stage == lastStage) return;
        lastStage = stage;
        // Relays the rotation and offset captured at crack start, not those of whatever piece is
        // currently aimed.
        network.sendBreakProgress(breakingPos, breakRot, breakOff, stage);
    }

    private static void abortIfBreaking() {
        if (breaking) {
            // The -1 relay goes out before resetLocal for the same reason: sendStage reads
            // breakingPos, breakRot and breakOff, which the reset clears.
            sendStage(-1);
            resetLocal();
        }
    }

    public static boolean isBreaking() { return breaking; }
    public static long breakingPos() { return breakingPos; }
    public static int breakingSubKey() { return breakingSubKey; }
    public static float progress() { return progress; }

    private static void resetLocal() {
        if (breaking) version++;   // a crack ends -> re-render (drop/completion/abort)
        // breakRot and breakOff are left as they are; every crack start overwrites them.
        breaking = false; progress = 0f; breakingPos = 0; breakingSubKey = -1; lastStage = -2;
    }

    /** Whether the held item satisfies breakTool: a tool kind matches by item-id suffix, anything else by exact item id. */
    private static boolean toolMatches(class_1799 held, String breakTool) {
        // With no breakTool, any held item counts as the right tool.
        if (breakTool == null) return true;
        String t = breakTool.toUpperCase(Locale.ROOT);
        if (t.equals("ANY") || t.equals("HAND")) return true;
        // The held item's id is compared in upper case. E.g. IRON_PICKAXE ends with _PICKAXE but
        // not with _AXE, so AXE does not match pickaxes.
        String mat = class_7923.field_41178.method_10221(held.method_7909())
                .method_12832().toUpperCase(Locale.ROOT);
        if (t.equals("PICKAXE") || t.equals("AXE") || t.equals("SHOVEL")
                || t.equals("HOE") || t.equals("SWORD")) {
            return mat.endsWith("_" + t) || mat.equals(t);
        }
        return mat.equals(t);   // exact item id
    }
}
