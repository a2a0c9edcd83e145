package com.daldelin.furniture.span;

import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureTarget;
import com.daldelin.furniture.net.FurnitureTunnel;
import com.daldelin.furniture.render.FurnitureItemRenderer;
import com.daldelin.furniture.render.FurnitureModel;
import com.daldelin.furniture.render.FurnitureModels;
import com.daldelin.furniture.util.FurnitureKeys;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/** Placement state machine + packet construction for spans. */
public final class SpanPlacement {

	/**
	 * Route names passed to FurnitureTunnel.send. Every payload built in this class starts with
	 * the VER byte.
	 */
	public static final String R_BEGIN = "span_begin";
	public static final String R_PLACE = "span_place";
	public static final String R_BIND = "span_bind";
	public static final String R_LEAD = "span_lead";
	public static final String R_ATTACH = "span_lead_attach";
	public static final String R_DROP = "span_lead_drop";
	static final int VER = 1;

	private SpanPlacement() {
	}

	// ===================================================== state

	/** Furniture type id of the span item currently being placed (null = none). */
	private static String typeId;
	/**
	 * Spec of typeId's model. cancel() clears neither field; onUse overwrites both on every press
	 * that holds a span item.
	 */
	private static SpanSpec spec;
	/** First anchor (world) + its face normal. */
	private static double[] anchor, anchorNormal;
	/**
	 * Start time of the session. tick() cancels the session once it is older than 120 000 ms.
	 */
	private static long beganMs;
	/** Soft-only ghost sag percentage. */
	private static int sagPct = 35;
	/** Rigid-only twist steps (wraps at 6). */
	private static int roll;
	/**
	 * Signature of the target the ghost was last built for. 0 forces a rebuild on the next tick,
	 * and 1 marks the ghost as cleared for a null target.
	 */
	private static long ghostSig;
	/** Current pair is invalid — ghost shows blocked and the commit is denied. */
	private static boolean blocked;
	private static boolean held;   // RMB held (swallow repeats)
	/** Player targeted by the current aim for a bind, with the bound part. */
	private static UUID bindTarget;
	/**
	 * Bind part 0–4 as returned by bindOf. It has meaning only while bindTarget is non-null.
	 */
	private static int bindPart;
	/**
	 * Time the control hint was last shown; hint() waits 1500 ms between hints.
	 */
	private static long hintMs;
	/**
	 * Time of the last ghost rebuild; tick() allows at most one rebuild per 40 ms.
	 */
	private static long ghostMs;

	public static boolean active() {
		// A session runs exactly while the first anchor is set, and cancel() clears it.
		return anchor != null;
	}

	public static boolean ghostBlocked() {
		return blocked;
	}

	/** Span spec of the main-hand item, writing its type id into idOut[0]; null if not a span item. */
	static SpanSpec heldSpec(class_310 mc, String[] idOut) {
		if (mc.field_1724 == null) return null;
		String id = FurnitureItemRenderer.furnitureTypeId(mc.field_1724.method_6047());
		if (id == null) return null;
		FurnitureModel model = FurnitureModels.get(id);
		if (model != null && model.span != null) {
			// idOut is written only when a span spec is found, so read idOut[0] only after a
			// non-null return.
			if (idOut != null) idOut[0] = id;
			return model.span;
		}
		return null;
	}

	// ================================================== target resolution

	/**
	 * Resolves the aimed endpoint as {x, y, z, nx, ny, nz}: a snapped block
	 * face, a furniture face or a point on a rigid span — or, while a
	 * shackle span is being built, the bind point of the aimed player.
	 */
	static double[] target(class_310 mc) {
		if (mc.field_1724 == null) return null;
		float td = mc.method_60646().method_60637(true);
		class_243 eye = mc.field_1724.method_5836(td);
		class_243 look = mc.field_1724.method_5828(td);
		double reach = mc.field_1724.method_55754();

		double[] best = null;
		// Distance of the nearest accepted hit. It starts at reach, so nothing beyond reach is
		// taken.
		double bestT = reach;
		class_239 hit = mc.field_1765;

		// Building a shackle span: only another player counts as a target.
		bindTarget = null;
		// bindTarget was reset just above, so a player aimed at in an earlier frame never reaches
		// onUse. With a shackle anchor down, any aim other than another player yields null, so no
		// block or furniture can end a shackle span.
		if (anchor != null && selfBindable()) {
			if (hit instanceof class_3966 eh
					&& hit.method_17783() == class_239.class_240.field_1331
					&& eh.method_17782() instanceof class_1657 pe
					&& pe != mc.field_1724) {
				int part = bindOf(pe, eh.method_17784());
				double[] p = SpanClient.bindPoint(pe, part, td);
				bindTarget = pe.method_5667();
				bindPart = part;
				// The bind point always gets an up normal.
				return new double[] {p[0], p[1], p[2], 0, 1, 0};
			}
			return null;
		}

		// block hits with a collision shape — snapped to the face
		if (hit instanceof class_3965 bh
				&& hit.method_17783() == class_239.class_240.field_1332
				&& mc.field_1687 != null) {
			double t = hit.method_17784().method_1022(eye);
			class_2338 bp = bh.method_17777();
			// The hit must lie within reach, and the shape test keeps blocks without a collision
			// shape from becoming endpoints.
			if (t <= reach && !mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp).method_1110()) {
				class_2350 sd = bh.method_17780();
				best = snapFace(hit.method_17784().field_1352, hit.method_17784().field_1351, hit.method_17784().field_1350,
						sd.method_10148(), sd.method_10164(), sd.method_10165(),
						bp.method_10263(), bp.method_10264(), bp.method_10260());
				// The furniture check below compares against this distance, so the nearer of the
				// block hit and the furniture hit wins.
				bestT = t;
			}
		}
		// furniture hits: a rigid span is raycast for a point on its beam,
		// other pieces use the hit face directly
		if (FurnitureTarget.has() && FurnitureTarget.hitFace() >= 0) {
			double hx = FurnitureTarget.hitX(),  hy = FurnitureTarget.hitY(), hz = FurnitureTarget.hitZ();
			double t = Math.sqrt(sq(hx - eye.field_1352) + sq(hy - eye.field_1351) + sq(hz - eye.field_1350));

			SpanClient.State hs = SpanClient.find(FurnitureTarget.pos(), FurnitureTarget.subKey());
			// A furniture hit replaces the block hit when it is at most 0.001 farther. A piece
			// flush on a block face therefore wins the tie.
			if (t <= bestT + 0.001) {
				// If the aimed piece is a span but the raycast misses or finds a soft span, best
				// keeps the block hit, or stays null.
				if (hs != null) {
					var h = SpanQueries.raycast(eye.field_1352, eye.field_1351, eye.field_1350,
							look.field_1352, look.field_1351, look.field_1350, reach);
					if (h != null && !h.state().soft()) {
						best = onSpan(h, eye, look);
						bestT = h.t();
					}
				} else {
					class_2350 d = class_2350.method_10143(FurnitureTarget.hitFace());
					best = new double[] {hx, hy, hz, d.method_10148(), d.method_10164(), d.method_10165()};
					bestT = t;
				}
			}
		}
		return best;
	}

	/**
	 * Snaps a block-face hit: axes along the face snap to the cell centre when
	 * near it, else to 1/16, and are clamped inside the hit block.
	 */
	static double[] snapFace(double x, double y, double z,
							 int nx, int ny, int nz, int bx, int by, int bz) {
		double[] p = {x, y, z};
		int[] n = {nx, ny, nz};
		int[] b = {bx, by, bz};
		for (int i = 0; i < 3; i++) {
			if (n[i] != 0) continue;   // face normal axis stays as hit
			double v = p[i];
			double fr = v - Math.floor(v);
			// 0.15625 is 2.5/16. A fraction within that of the centre snaps to .5; otherwise it
			// rounds to the nearest 1/16. For example, 10.40 becomes 10.5, and 10.30 becomes
			// round(164.8)/16 = 10.3125.
			if (Math.abs(fr - 0.5) < 0.15625)
				v = Math.floor(v) + 0.5;
			else
				v = Math.round(v * 16.0) / 16.0;
			// The clamp to [b, b + 1 − 1/256] stops rounding from pushing the point into the next
			// cell: 10.99 rounds to 11.0 and is held at 10.99609375.
			p[i] = Math.max(b[i], Math.min(b[i] + 1 - 0.00390625, v));
		}
		return new double[] {p[0], p[1], p[2], nx, ny, nz};
	}

	/** Can the held item bind players (shackles)? */
	static boolean selfBindable() {
		return spec != null && SpanData.isShackle(typeId);
	}

	/**
	 * Bind part from the click point on the player: the height fraction picks
	 * head / arms / legs, the yaw-relative lateral offset picks the side.
	 */
	static int bindOf(class_1657 pe, class_243 hit) {
		// Hit height as a fraction of the player's height. The 0.1 floor avoids dividing by zero.
		// For a height of 1.8, a hit 1.5 above the feet gives 0.83 (head), and a hit 0.9 above
		// gives 0.5 (arms).
		double rel = (hit.field_1351 - pe.method_23318()) / Math.max(0.1, pe.method_17682());
		double yaw = Math.toRadians(pe.field_6283);
		// Hit offset projected on the sideways axis from body yaw. A non-negative value picks the
		// even part, 0 or 2.
		double lat = -(hit.field_1352 - pe.method_23317()) * Math.cos(yaw)
				- (hit.field_1350 - pe.method_23321()) * Math.sin(yaw);
		if (rel >= 0.75) return 4;   // head
		if (rel >= 0.375) return lat >= 0 ? 2 : 3;   // arms
		return lat >= 0 ? 0 : 1;   // legs
	}

	/** Target from a rigid span hit: a 1/16-quantized point on the beam surface. */
	static double[] onSpan(SpanQueries.Hit h, class_243 eye, class_243 look) {
		SpanClient.State s = h.state();
		double px = eye.field_1352 + look.field_1352 * h.t(), py = eye.field_1351 + look.field_1351 * h.t(), pz = eye.field_1350 + look.field_1350 * h.t();
		if (!s.soft() && s.axis != null) {
			SpanMesher.BeamAxis ax = s.axis;
			double[] n = {h.nx(), h.ny(), h.nz()};
			// pick the beam side the hit normal faces most
			double[][] cand = {ax.u, neg(ax.u), ax.w, neg(ax.w)};
			double[] bestN = cand[0];
			for (double[] c : cand) if (dot(c, n) > dot(bestN, n)) bestN = c;
			// Distance of the hit point along the beam axis from its start a.
			double dot = (px - ax.a[0]) * ax.d[0] + (py - ax.a[1]) * ax.d[1] + (pz - ax.a[2]) * ax.d[2];
			// Only hits on a side are snapped; |cos| < 0.3 means the normal is more than about
			// 72.5° from the axis. Hits on an end fall through to the raw point.
			if (Math.abs(dot(n, ax.d)) < 0.3) {
				// position along the beam, quantized to 1/16 and clamped to its length
				double t = Math.max(0, Math.min(ax.len, Math.round(dot * 16.0) / 16.0));
				return new double[] {ax.a[0] + ax.d[0] * t + bestN[0] * ax.h,
						ax.a[1] + ax.d[1] * t + bestN[1] * ax.h,
						ax.a[2] + ax.d[2] * t + bestN[2] * ax.h,
						bestN[0], bestN[1], bestN[2]};
			}
		}
		// otherwise the raw hit point, normal facing the viewer
		return new double[] {px, py, pz, -look.field_1352, -look.field_1351, -look.field_1350};
	}

	static double[] neg(double[] v) { return new double[] {-v[0], -v[1], -v[2]}; }

	static double dot(double[] u, double[] v) {
		return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
	}

	static double sq(double v) { return v * v; }

	// ==================================================== item-use (start)

	/** Returns true to swallow the RMB (we own it while a span item is held). */
	public static boolean onUse(class_310 mc) {
		String[] id = new String[1];
		SpanSpec sp = heldSpec(mc, id);
		// A press without a span item also ends any session left over from an item that was
		// swapped away.
		if (sp == null) { cancel(); return false; }   // not a span item
		// held stays set until tick() sees the use key released, so one press acts only once.
		if (held) return true;   // swallow while held
		held = true;
		// cancel() keeps typeId, so this compares against the last span item used, not only the
		// current session.
		if (!id[0].equals(typeId)) cancel();   // item swap mid-session
		typeId = id[0];
		spec = sp;

		// RMB on another player with a shackle and no anchor = lead them
		if (anchor == null && selfBindable()
				&& mc.field_1765 instanceof class_3966 eh
				&& eh.method_17782() instanceof class_1657 pe
				&& pe != mc.field_1724) {
			// Leading needs no anchor and starts no session.
			sendLead(pe.method_5667(), bindOf(pe, eh.method_17784()));
			return true;
		}

		double[] t = target(mc);
		if (anchor == null) {
			if (t == null) return true;   // no surface — still swallowed
			anchor = new double[] {t[0], t[1], t[2]};
			anchorNormal = new double[] {t[3], t[4], t[5]};
			beganMs = System.currentTimeMillis();
			// Roll resets for each session, while sagPct carries over from the previous one.
			roll = 0;
			// 0 makes tick() build the ghost at once.
			ghostSig = 0;
			sendBegin();
			return true;
		}

		// second click
		if (t == null) {
			// nothing aimed: sneaking with a shackle binds your own legs
			if (mc.field_1724.method_5715() && selfBindable()) sendBind(mc.field_1724.method_5667(), 2);
			// Aiming at nothing ends the session whether or not a self-bind was sent.
			cancel();
			return true;
		}
		// target() set bindTarget just above. Aiming at a player on a shackle span binds that
		// player instead of placing.
		if (bindTarget != null) { sendBind(bindTarget, bindPart); cancel(); return true; }

		SpanData d = build(t);
		// A denied commit keeps the anchor, so the player can re-aim and click again. build()
		// refreshes blocked for the current pair.
		if (d == null || blocked) { playDeny(mc); return true; }

		// sendPlace reads the anchor, so cancel() must follow it.
		sendPlace(t, d);
		cancel();
		return true;
	}

	/**
	 * Sneak + RMB while leading someone, with an empty hand or a shackle:
	 * attaches the lead to the aimed surface, or drops it when aiming at
	 * nothing. Returns true to swallow.
	 */
	public static boolean onLeaderUse(class_310 mc) {
		if (mc.field_1724 == null || !mc.field_1724.method_5715()
				|| !SpanClient.leads(mc.field_1724.method_5667())) return false;
		class_1799 hand = mc.field_1724.method_6047();
		String[] id = new String[1];
		SpanSpec sp = heldSpec(mc, id);
		boolean shackleInHand = sp != null && SpanData.isShackle(id[0]);
		// Only an empty hand or a shackle qualifies; any other item leaves the press alone.
		if (!hand.method_7960() && !shackleInHand) return false;
		if (anchor != null) return false;   // span placement in progress owns RMB
		if (held) return true;   // swallow repeats
		held = true;
		double[] t = target(mc);
		if (t != null && bindTarget == null) {
			send(R_ATTACH, out -> {
				out.writeByte(VER);
				out.writeDouble(t[0]);
				out.writeDouble(t[1]);
				out.writeDouble(t[2]);
				writeNorm(out, new double[] {t[3], t[4], t[5]});
			});
			return true;
		}
		// something else is under the crosshair → leave it to vanilla
		if (mc.field_1765 != null
				&& mc.field_1765.method_17783() != class_239.class_240.field_1333) {
			// held is cleared again so a press handed to vanilla does not swallow the next one.
			held = false;
			return false;
		}
		// Reached when there is no hit result or the hit is of the empty kind; the lead is
		// dropped.
		send(R_DROP, out -> out.writeByte(VER));
		return true;
	}

	static void sendLead(UUID who, int part) {
		// Layout: version, type id (writeUTF), the UUID as the most and then the least significant
		// long, and the part byte. R_BIND ends with the same tail.
		send(R_LEAD, out -> {
			out.writeByte(VER);
			out.writeUTF(typeId);
			out.writeLong(who.getMostSignificantBits());
			out.writeLong(who.getLeastSignificantBits());
			out.writeByte(part);
		});
	}

	// ======================================== SHIFT + WHEEL: sag / roll

	/**
	 * Shift + wheel adjusts the placement in progress: sag for soft spans,
	 * roll for rigid ones. Returns true to swallow the scroll.
	 */
	public static boolean onScroll(class_310 mc, double vert) {
		if (mc.field_1724 == null || !mc.field_1724.method_5715() || vert == 0) return false;
		if (anchor == null || spec == null) return false;   // nothing in flight

		// Wheel up (vert > 0) lowers the sag by 5 or turns the roll back one step.
		int dir = vert > 0 ? -1 : 1;
		if (spec.soft()) {
			// Sag stays in 0..100 in steps of 5, starting from 35.
			sagPct = Math.max(0, Math.min(100, sagPct + dir * 5));
		} else {
			// floorMod keeps roll in 0..5, so stepping back from 0 gives 5.
			roll = Math.floorMod(roll + dir, 6);
		}
		ghostSig = 0;   // re-resolve next tick
		return true;
	}

	/** Per-kind control reminder, throttled to once per 1.5 s. */
	static void hint(class_310 mc) {
		long now = System.currentTimeMillis();
		if (now - hintMs < 1500) return;
		hintMs = now;
		// spec is non-null here, because tick() checks it before calling.
		mc.field_1705.method_1758(
				class_2561.method_43470(spec.soft()
						? "Шифт + колесо мыши — регулировать провисание"
						: "Шифт + колесо мыши — повернуть").method_27692(class_124.field_1080), false);
	}

	// ============================================================== ghost

	public static void cancel() {
		// Only the session is cleared. typeId, spec, sagPct and roll survive, and tick() handles
		// held.
		anchor = null;
		anchorNormal = null;
		ghostSig = 0;
		blocked = false;
		SpanClient.setGhost(null, null, null, null, false);
	}

	public static void tick(class_310 mc) {
		// This runs before the session check so held clears even when no session is open.
		if (held && !mc.field_1690.field_1904.method_1434()) held = false;
		if (anchor == null) return;

		String[] id = new String[1];
		SpanSpec sp = heldSpec(mc, id);
		// The session ends when the span item leaves the hand, changes type, or passes 120 s.
		if (sp == null || !id[0].equals(typeId)
				|| System.currentTimeMillis() - beganMs > 120_000) {
			cancel();
			return;
		}
		// cancel when walking too far from the first anchor
		if (mc.field_1724.method_33571().method_1028(anchor[0], anchor[1], anchor[2]) > 22 * 22) {
			cancel();
			return;
		}

		if (spec != null) hint(mc);
		double[] t = target(mc);
		if (t == null && mc.field_1724.method_5715() && selfBindable()) {
			// sneaking at nothing with a shackle: preview binding your own legs
			double[] p = SpanClient.bindPoint(mc.field_1724, 2, 1f);
			t = new double[] {p[0], p[1], p[2], 0, 1, 0};
		}
		if (t == null) {
			SpanClient.setGhost(null, null, null, null, false);
			// 1 marks the ghost as cleared, so the next real target rebuilds it.
			ghostSig = 1;
			return;
		}
		// Change signature of the target position, sag and roll; normals are not part of it. An
		// equal value skips the rebuild.
		long sig = Double.doubleToLongBits(t[0]) * 31 + Double.doubleToLongBits(t[1]) * 17
				+ Double.doubleToLongBits(t[2]) + sagPct * 7919L + roll * 104729L;
		if (sig == ghostSig) return;
		// throttle ghost rebuilds to one per 40 ms
		long now = System.currentTimeMillis();
		// Returning before ghostSig is stored leaves the change pending, so a later tick still
		// applies it.
		if (now - ghostMs < 40) return;
		ghostMs = now;
		ghostSig = sig;

		SpanData d = build(t);
		if (d == null) { SpanClient.setGhost(null, null, null, null, false); return; }
		ClientPiece fake = new ClientPiece(typeId, cellPos(), (byte) 0);
		SpanClient.setGhost(fake, d, spec, mc.field_1687, blocked);
	}

	// =============================================================== build

	/** Block cell of the first anchor, nudged slightly along its normal. */
	static long cellPos() {
		// A 0.01 step along the normal moves an anchor lying exactly on a face into the cell in
		// front of it. At y 64.0, an up face gives cell 64 and a down face gives cell 63.
		int cx = (int) Math.floor(anchor[0] + anchorNormal[0] * 0.01);
		int cy = (int) Math.floor(anchor[1] + anchorNormal[1] * 0.01);
		int cz = (int) Math.floor(anchor[2] + anchorNormal[2] * 0.01);
		return FurnitureKeys.packBlock(cx, cy, cz);
	}

	/** Span data for the current anchor and target; also updates {@link #blocked}. */
	static SpanData build(double[] t) {
		long cell = cellPos();
		int cx = FurnitureKeys.blockX(cell);
		int cy = FurnitureKeys.blockY(cell);
		int cz = FurnitureKeys.blockZ(cell);
		SpanData d = new SpanData();
		d.kind = spec.kind;
		// Both endpoints are stored as quantized offsets from the anchor's cell.
		d.ax = SpanData.q(anchor[0] - cx);
		d.ay = SpanData.q(anchor[1] - cy);
		d.az = SpanData.q(anchor[2] - cz);
		d.bx = SpanData.q(t[0] - cx);
		d.by = SpanData.q(t[1] - cy);
		d.bz = SpanData.q(t[2] - cz);
		d.nax = anchorNormal[0];
		d.nay = anchorNormal[1];
		d.naz = anchorNormal[2];
		d.nbx = t[3];
		d.nby = t[4];
		d.nbz = t[5];
		d.roll = roll;
		double chord = d.chord();
		// A chord outside 0.5..16 marks the pair blocked. The data is still returned so the ghost
		// can show it.
		blocked = chord > 16.0 || chord < 0.5;
		if (spec.soft()) {
			// Soft length comes from the sag over the chord between the ends pushed out along
			// their normals by endOffset. It is then clamped to minLen..maxLen.
			double off = SpanData.endOffset(spec.kind);
			double dx = d.bx + d.nbx * off - (d.ax + d.nax * off);
			double dy = d.by + d.nby * off - (d.ay + d.nay * off);
			double dz = d.bz + d.nbz * off - (d.az + d.naz * off);
			d.len = SpanData.q(Math.max(d.minLen(), Math.min(d.maxLen(), SpanPhysics.lenFromSag(dx, dy, dz, sagPct))));
		}
		// round-trip through the wire encoding so the preview matches what is sent
		SpanData q = SpanData.decode(d.encode());
		// If decoding fails, the data from before the round trip is used.
		return q != null ? q : d;
	}

	static void playDeny(class_310 mc) {
		if (mc.field_1724 != null) {
			mc.field_1724.method_5783(class_3417.field_24062, 0.4F, 0.6F);
		}
	}

	static void sendBegin() {
		send(R_BEGIN, out -> {
			out.writeByte(VER);
			out.writeUTF(typeId);
			out.writeDouble(anchor[0]);
			out.writeDouble(anchor[1]);
			out.writeDouble(anchor[2]);
			writeNorm(out, anchorNormal);
		});
	}

	static void sendPlace(double[] t, SpanData d) {
		send(R_PLACE, out -> {
			out.writeByte(VER);
			out.writeUTF(typeId);
			out.writeDouble(anchor[0]);
			out.writeDouble(anchor[1]);
			out.writeDouble(anchor[2]);
			writeNorm(out, anchorNormal);
			out.writeDouble(t[0]);
			out.writeDouble(t[1]);
			out.writeDouble(t[2]);
			writeNorm(out, new double[] {t[3], t[4], t[5]});
			out.writeFloat((float) d.len);
			out.writeByte(d.roll);
		});
	}

	/** Binds the given player's part to the span anchored at the first anchor. */
	static void sendBind(UUID who, int part) {
		send(R_BIND, out -> {
			out.writeByte(VER);
			out.writeUTF(typeId);
			out.writeDouble(anchor[0]); out.writeDouble(anchor[1]); out.writeDouble(anchor[2]);
			writeNorm(out, anchorNormal);
			out.writeLong(who.getMostSignificantBits());
			out.writeLong(who.getLeastSignificantBits());
			out.writeByte(part);
		});
	}

	/** Writes a normal as three signed bytes scaled by 127; a zero vector is sent as up. */
	static void writeNorm(DataOutputStream out, double[] n) throws IOException {
		double l = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (l < 1e-9) {
			out.writeByte(0); out.writeByte(127); out.writeByte(0);
			return;
		}
		// For example, (1, 1, 0) has length 1.414; 0.7071 × 127 = 89.8, giving bytes 90, 90, 0.
		// (0, 0, −1) gives 0, 0, −127.
		out.writeByte((int) Math.round(n[0] / l * 127));
		out.writeByte((int) Math.round(n[1] / l * 127));
		out.writeByte((int) Math.round(n[2] / l * 127));
	}

	static void send(String route, PayloadWriter w) {
		try {
			// 96 is only the starting capacity. A place payload is 62 bytes plus the UTF-encoded
			// type id, and the buffer grows as needed.
			var bytes = new ByteArrayOutputStream(96);
			try (var out = new DataOutputStream(bytes)) {
				w.write(out);
			}
			// If a writer throws, the exception skips this line and nothing is sent.
			FurnitureTunnel.send(route, bytes.toByteArray());
		} catch (IOException e) {
			// ByteArrayOutputStream never throws
		}
	}

	interface PayloadWriter {
		void write(DataOutputStream out) throws IOException;
	}

}
