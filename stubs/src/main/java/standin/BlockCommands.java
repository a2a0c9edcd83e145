// The stand-in client's session commands for block changes, light levels, the ship mod's calls and Axiom's copy, paste, rotate and flip.
package standin;

import java.util.Map;

import com.moulberry.axiom.clipboard.Placement;
import com.moulberry.axiom.clipboard.SelectionBuffer;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.BlockBuffer;
import com.moulberry.axiom.world_modification.DispatchTask;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7923;

final class BlockCommands {
    private BlockCommands() {}

    static void register(Map<String, Session.Command> commands) {
        // world-block <x> <y> <z> [<id>]: prints the client world's block, or the server sets it
        commands.put("world-block", (s, a) -> {
            class_638 w = s.client.field_1687;
            class_2338 pos = pos(a, 0);
            if (a.length > 3) w.method_8652(pos, state(a[3]), 19);
            Out.line("block " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + ": " + w.method_8320(pos));
        });
        // world-fill <x1> <y1> <z1> <x2> <y2> <z2> <id>: the server sets every block of the box
        commands.put("world-fill", (s, a) -> {
            class_2338 p = pos(a, 0), q = pos(a, 3);
            class_2680 st = state(a[6]);
            for (int x = Math.min(p.method_10263(), q.method_10263()); x <= Math.max(p.method_10263(), q.method_10263()); x++)
                for (int y = Math.min(p.method_10264(), q.method_10264()); y <= Math.max(p.method_10264(), q.method_10264()); y++)
                    for (int z = Math.min(p.method_10260(), q.method_10260()); z <= Math.max(p.method_10260(), q.method_10260()); z++)
                        s.client.field_1687.method_8652(new class_2338(x, y, z), st, 19);
        });
        commands.put("ship", BlockCommands::ship);
        commands.put("api", BlockCommands::api);
        commands.put("axiom", BlockCommands::axiom);
        // light <x> <y> <z>: runs the client's pending light updates, as a frame does, and prints the cell's light
        commands.put("light", (s, a) -> {
            class_638 w = s.client.field_1687;
            w.method_2935().method_12130().method_15516();
            class_2338 pos = pos(a, 0);
            Out.line("light " + a[0] + " " + a[1] + " " + a[2] + ": sky " + w.method_8314(class_1944.field_9284, pos)
                    + " block " + w.method_8314(class_1944.field_9282, pos));
        });
        // light-data <cx> <sy> <cz>: the server's sky light for a chunk section arrives: open sky (the server knows no client-only blocks)
        commands.put("light-data", (s, a) -> {
            net.minecraft.class_2804 open = new net.minecraft.class_2804();
            for (int i = 0; i < 4096; i++) open.method_12145(i & 15, i >> 8, i >> 4 & 15, 15);
            s.client.field_1687.method_2935().method_12130().method_15558(class_1944.field_9284,
                    new net.minecraft.class_4076(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])), open);
        });
    }

    /** api <call> ...: another mod's calls into the furniture mod's public client API (rot, off and yaw as numbers). */
    static void api(Session s, String[] a) throws ReflectiveOperationException {
        String client = "com.daldelin.furniture.api.client.";
        switch (a[0]) {
            case "hide" -> api("com.daldelin.furniture.api.DaldelinCaptureHide", "setHidden", a[1].equals("on"));
            case "frost" -> api("com.daldelin.furniture.api.DaldelinFrost", "setActive", a[1].equals("on"));
            case "override" -> api(client + "FurnitureModelOverrides", "set", Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                    Integer.parseInt(a[3]), a[4], a.length > 5 ? a[5] : null);
            case "transform" -> {
                org.joml.Matrix4f m = (org.joml.Matrix4f) api(client + "FurnitureClientApi", "pieceTransform", pos(a, 1).method_10063(),
                        (byte) Integer.parseInt(a[4]), (byte) Integer.parseInt(a[5]), (byte) Integer.parseInt(a[6]), a[7].equals("decor"), 0.0, 0.0, 0.0);
                org.joml.Vector3f o = m.transformPosition(new org.joml.Vector3f()), x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
                Out.line(String.format(java.util.Locale.ROOT, "api transform: origin %.3f %.3f %.3f, +x to %.3f %.3f %.3f", o.x, o.y, o.z, x.x, x.y, x.z));
            }
            case "support" -> Out.line("api support: " + api(client + "FurnitureClientApi", "supportYBlocks", pos(a, 1).method_10063(),
                    (byte) Integer.parseInt(a[4]), (byte) Integer.parseInt(a[5]), (byte) Integer.parseInt(a[6])));
            case "ray" -> {
                double[] v = new double[6];
                for (int i = 0; i < 6; i++) v[i] = Double.parseDouble(a[i + 1]);
                Object hit = api(client + "FurnitureClientApi", "nearestFurnitureHit", new net.minecraft.class_243(v[0], v[1], v[2]),
                        new net.minecraft.class_243(v[3], v[4], v[5]), 32.0, Long.MIN_VALUE, 0);
                if (hit == null) {
                    Out.line("api ray: miss");
                    return;
                }
                class_2338 at = class_2338.method_10092((Long) hit.getClass().getMethod("packedPos").invoke(hit));
                Out.line(String.format(java.util.Locale.ROOT, "api ray: %d %d %d sub %s, distance %.3f", at.method_10263(), at.method_10264(),
                        at.method_10260(), hit.getClass().getMethod("subKey").invoke(hit), (Double) hit.getClass().getMethod("distance").invoke(hit)));
            }
            case "cover" -> Out.line("api cover: " + api(client + "FurnitureCover", "topAt", Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            default -> throw new IllegalArgumentException("api hide|frost|override|transform|support|ray|cover ...");
        }
    }

    /** Axiom's clipboard and the backward buffer of its last paste. */
    static ChunkedBlockRegion clipboard;
    static BlockBuffer undo;

    /** axiom copy|cut x1 y1 z1 x2 y2 z2 | rotate <axis> <count> | flip <axis> | paste x y z | undo: the Axiom player's clipboard actions. */
    static void axiom(Session s, String[] a) {
        switch (a[0]) {
            case "copy", "cut" -> {
                class_2338 p = pos(a, 1), q = pos(a, 4);
                Object region = new SelectionBuffer.AABB(new class_2338(Math.min(p.method_10263(), q.method_10263()), Math.min(p.method_10264(),
                        q.method_10264()), Math.min(p.method_10260(), q.method_10260())), new class_2338(Math.max(p.method_10263(), q.method_10263()),
                        Math.max(p.method_10264(), q.method_10264()), Math.max(p.method_10260(), q.method_10260()))).callCopy(a[0].equals("cut"), false).join();
                if (region == null) {
                    Out.line("axiom: copy refused");
                    return;
                }
                clipboard = (ChunkedBlockRegion) region;
                Out.line("axiom: copied " + clipboard.blocks.size() + " blocks");
            }
            case "rotate", "flip" -> {
                class_2350.class_2351 axis = null;
                for (class_2350.class_2351 x : class_2350.class_2351.values()) if (x.method_15434().equals(a[1])) axis = x;
                clipboard = a[0].equals("flip") ? clipboard.flip(axis) : clipboard.rotate(axis, Integer.parseInt(a[2]));
                Out.line("axiom: clipboard " + clipboard.sx + "x" + clipboard.sy + "x" + clipboard.sz);
            }
            case "paste" -> {
                undo = new Placement(clipboard, pos(a, 1)).pastePlacementWithoutStopping();
                Out.line("axiom: pasted " + undo.blocks.size() + " blocks");
            }
            case "undo" -> Out.line("axiom: undid " + DispatchTask.dispatch(undo) + " blocks");
            default -> throw new IllegalArgumentException("axiom copy|cut|rotate|flip|paste|undo ...");
        }
    }

    static final String SHIP = "com.daldelin.furniture.ship.ShipFurnitureApi";
    /** Ships the ship mod shows, by id: their world position; and the piece its ray last hit. */
    static final Map<String, double[]> SHIPS = new java.util.LinkedHashMap<>();
    static String hoverShip;
    static long hoverPos;
    static int hoverSub;

    static {
        // The ship mod draws each ship's furniture in the world pass, with the ship's pose on the stack.
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            net.minecraft.class_243 cam = ctx.camera().method_19326();
            try {
                for (Map.Entry<String, double[]> e : SHIPS.entrySet()) {
                    class_4587 ms = new class_4587();
                    ms.method_22904(e.getValue()[0] - cam.field_1352, e.getValue()[1] - cam.field_1351, e.getValue()[2] - cam.field_1350);
                    api(SHIP, "render", e.getKey(), ms, ctx.consumers(), 1f, null);
                    if (e.getKey().equals(hoverShip)) api(SHIP, "renderOutline", hoverShip, ms, ctx.consumers(), hoverPos, hoverSub);
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** ship at|ray|boxes|interact|break|pick|place <id> ...: the ship mod's calls, in ship-local block coordinates. */
    static void ship(Session s, String[] a) throws ReflectiveOperationException {
        String id = a[1];
        double[] v = new double[a.length - 2];
        for (int i = 2; i < a.length; i++) v[i - 2] = Double.parseDouble(a[i]);
        switch (a[0]) {
            case "at" -> SHIPS.put(id, v);
            case "ray" -> {
                double[] out = new double[6];
                long hit = (Long) api(SHIP, "rayHit", id, v[0], v[1], v[2], v[3], v[4], v[5], 8.0, out);
                if (hit == Long.MIN_VALUE) {
                    Out.line("ship ray: miss");
                    return;
                }
                hoverShip = id;
                hoverPos = hit;
                hoverSub = (int) out[4];
                class_2338 p = class_2338.method_10092(hit);
                Out.line(String.format(java.util.Locale.ROOT, "ship ray: %s at %d %d %d sub %d face %d, distance %.3f",
                        api(SHIP, "typeIdAt", id, hit, hoverSub), p.method_10263(), p.method_10264(), p.method_10260(), hoverSub, (int) out[5], out[0]));
            }
            case "boxes" -> {
                double[] out = new double[6 * 16];
                int n = (Integer) api(SHIP, "collectBoxes", id, v[0], v[1], v[2], v[3], v[4], v[5], out);
                Out.line("ship boxes: " + n);
                for (int i = 0; i < n; i++)
                    Out.line("  " + Session.fmt(out[6 * i]) + " " + Session.fmt(out[6 * i + 1]) + " " + Session.fmt(out[6 * i + 2]) + " .. "
                            + Session.fmt(out[6 * i + 3]) + " " + Session.fmt(out[6 * i + 4]) + " " + Session.fmt(out[6 * i + 5]));
            }
            case "interact" -> api(SHIP, "sendInteract", hoverShip, hoverPos, hoverSub);
            case "break" -> api(SHIP, "sendBreak", hoverShip, hoverPos, hoverSub);
            case "pick" -> api(SHIP, "sendPick", hoverShip, hoverPos, hoverSub);
            case "place" -> Out.line("ship place: " + api(SHIP, "sendPlace", id, (int) v[0], (int) v[1], (int) v[2], (int) v[3], v[4], v[5], v[6], false));
            default -> throw new IllegalArgumentException("ship at|ray|boxes|interact|break|pick|place <id> ...");
        }
    }

    /** Calls a public static method of the mod, as another mod linked against it would (the one of that name and arity). */
    static Object api(String cls, String method, Object... args) throws ReflectiveOperationException {
        for (java.lang.reflect.Method m : Class.forName(cls, true, Session.class.getClassLoader()).getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        throw new NoSuchMethodException(cls + "." + method);
    }

    static class_2338 pos(String[] a, int from) {
        return new class_2338(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** The default state of a block id. */
    static class_2680 state(String id) {
        return class_7923.field_41175.method_10223(class_2960.method_60654(id)).method_9564();
    }
}
