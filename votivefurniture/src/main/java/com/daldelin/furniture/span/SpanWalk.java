package com.daldelin.furniture.span;

import com.daldelin.furniture.client.FurnitureCollision;
import com.daldelin.furniture.span.SpanClient.State;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.joml.Quaternionf;

/**
 * Client-side balance walking on soft spans: the player's feet follow the span, a roll angle sways like a pendulum,
 * and the view and body tilt with it. Players standing on a span load it at their foot point.
 */
public final class SpanWalk {
	/**
	 * One client tick in seconds.
	 */
	static final double DT = 0.05;
	static final double SPEED = 1.5;
	/** Roll (radians) beyond which the player falls off the line. */
	static final double FALL = 0.55;
	static final double CAM_ROLL = 0.6;
	static final double CAM_PITCH = 0.25;

	private SpanWalk() {}

	record Bal(double stiff, double noise, double ctl) {}
	static final Bal ROPE = new Bal(2.5, 0.35, 6.0);
	static final Bal CHAIN = new Bal(2.0, 0.3, 6.0);
	static final Bal RIBBON = new Bal(9.0, 1.2, 6.0);

	static private State on;
	static private long onPos;
	static private int onSub;
	static private double theta, omega, tOn;
	static private double camTheta, prevCamTheta;
	static private double sideX, sideZ;
	static private double lastX, lastZ;
	static private double stepAcc;
	static private int noLand;
	static private State noLandOn;
	static private double y0;

	// kind 1 = chain, kind 2 = ribbon, anything else = rope
	static Bal bal(int kind) { return kind == 1 ? CHAIN : kind == 2 ? RIBBON : ROPE; }

	static private final Random RNG = new Random();
	static private final IdentityHashMap<State, double[]> REMOTE = new IdentityHashMap<>();
	static private final IdentityHashMap<State, double[]> NOW = new IdentityHashMap<>();

	public static boolean active() { return on != null; }

	public static void reset() {
		on = null; prevCamTheta = 0.0; camTheta = 0.0; tOn = 0.0; omega = 0.0; theta = 0.0; noLand = 0; noLandOn = null;
		REMOTE.clear();
	}

	/**
	 * The foot height before vanilla movement; tryLand uses it as the top of this tick's fall.
	 */
	public static void beforeMove(class_746 player) { y0 = player.method_23318(); }

	/** Runs after vanilla movement. */
	public static void afterMove(class_746 player) {
		// Set before any return so the tilt interpolation always advances.
		prevCamTheta = camTheta;
		if (!(player.method_37908() instanceof class_638 client)) return;

		if (SpanClient.count() == 0) {
			if (on != null) release();
			REMOTE.clear();
			if (SpanClient.hasBound()) {
				SpanClient.tickBound(client);
				SpanClient.clampLocal(player);
			}
		} else {
			if (noLand > 0) noLand--;
			if (!canWalk(player)) {
				if (on != null) release();
			} else if (on != null) {
				stepOn(player, client);
			} else {
				tryLand(player, client);
			}
			tickRemote(client, player);
			SpanClient.tickBound(client);
			SpanClient.clampLocal(player);
		}
		// off the line the view tilt decays back to level
		camTheta = on != null ? theta : camTheta * 0.6;
		if (on == null && Math.abs(camTheta) < 0.001) camTheta = 0.0;
	}

	static boolean canWalk(class_746 player) {
		return player.method_5805() && !player.method_7325() && !player.method_31549().field_7479 && !player.method_5765()
				&& !player.method_6128() && !player.method_6113() && !player.method_5799() && !player.method_5771() && !player.method_6101();
	}

	/**
	 * Lands only while falling (not on ground, not rising): a line whose top lies between this tick's feet and 0.3 above
	 * the feet at the start of the tick catches the player.
	 */
	static void tryLand(class_746 player, class_638 world) {
		double yNow = player.method_23318();
		if (player.method_24828() || player.method_18798().field_1351 > 0.0 || yNow > y0 + 1.0E-6) return;
		double x = player.method_23317(), z = player.method_23321();
		// Box runs from 0.5 below the current feet to 0.5 above the feet at the start of the tick.
		for (State s : SpanClient.near(x - 0.3, yNow - 0.5, z - 0.3, x + 0.3, y0 + 0.5, z + 0.3)) {
			if (!s.soft() || s.nodes == null || s.removed || s.data.bound()) continue;
			if (noLand > 0 && s == noLandOn) continue;
			double lineYv = lineY(s, x, z);
			if (Double.isNaN(lineYv)) continue;
			double top = lineYv + s.radius();
			// only a line crossed by this tick's fall counts
			if (top > y0 + 0.3 || top < yNow - 1.0E-6) continue;
			double[] spot = foot(s, x, z);
			if (spot == null) continue;
			if (!placeAt(player, world, s, spot)) continue;
			land(player, s);
			load(s, spot);
			return;
		}
	}

	static void land(class_746 player, State hit) {
		on = hit; onPos = hit.piece.pos; onSub = hit.piece.subKey();
		tOn = 0.0; omega = 0.0; stepAcc = 0.0;
		double sway = 0.03;
		if (hit.data.kind == 2) sway = 0.12;
		// start with a small lean to a random side
		theta = (RNG.nextBoolean() ? 1 : -1) * sway;
		step(player, hit, 0.5f);
	}

	static void stepOn(class_746 player, class_638 world) {
		State hit = on;
		// A removed state is looked up again by position and sub key; if none is found, the player
		// is released.
		if (hit.removed) {
			hit = SpanClient.find(onPos, onSub);
			if (hit == null || !hit.soft() || hit.nodes == null) { release(); return; }
			on = hit;
		}
		double[] endA = hit.endA(), endB = hit.endB();
		double tx = endB[0] - endA[0], tz = endB[2] - endA[2];
		double len = Math.sqrt(tx * tx + tz * tz);
		// Matches foot(), which returns null below 0.5 block of horizontal length.
		if (len < 0.5) { release(); return; }
		tx /= len; tz /= len;
		// The horizontal tangent turned a quarter turn; a positive lean is toward this side.
		double lx = tz, lz = -tx;
		sideX = lx; sideZ = lz;
		tOn += DT;

		// the player picks speed and direction along the line
		double forward = player.field_3913.field_3905;
		double strafe = player.field_3913.field_3907;
		double yaw = Math.toRadians(player.method_36454());
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		double rx = Math.cos(yaw), rz = Math.sin(yaw);
		double wx = fx * forward + rx * strafe;
		double wz = fz * forward + rz * strafe;
		double inLen = Math.sqrt(wx * wx + wz * wz);
		// Only diagonal input above length 1 is scaled down, so partial input still walks slower.
		if (inLen > 1.0) { wx /= inLen; wz /= inLen; }
		// Blocks per second along the line, up to 1.5, which is 0.075 block per tick.
		double vAlong = (wx * tx + wz * tz) * SPEED;

		// inverted pendulum: the roll pulls outward, sideways input steers it back, noise grows with walking speed
		Bal bal = bal(hit.data.kind);
		boolean wave = hit.data.kind == 2 && tOn > 0.4;
		double ctl = wave ? 0.0 : bal.ctl * (wx * lx + wz * lz);
		// Explicit Euler step with a stiffness term that grows the lean, plus sideways steering.
		// Noise is scaled by sqrt(DT) and grows with speed: at full speed 1.5 it is 1 + 3 * 1.5 =
		// 5.5 times the base.
		omega += (bal.stiff * Math.sin(theta) + ctl) * DT
				+ bal.noise * (1.0 + 3.0 * Math.abs(vAlong)) * RNG.nextGaussian() * Math.sqrt(DT);
		// Damping: omega keeps 92.5% per tick.
		omega *= Math.max(0.0, 0.925);
		// after a moment on a ribbon there is no control and the lean is pushed further the way it already goes
		if (wave) omega += 8 * (theta >= 0.0 ? 1 : -1) * DT;
		theta += omega * DT;
		// 0.55 radians is about 31.5 degrees.
		if (Math.abs(theta) > FALL) { fallOff(player); return; }
		// Jumping leaves the line and blocks landing on it for 3 ticks.
		if (player.field_3913.field_3904) { release(); noLand = 3; noLandOn = hit; return; }

		// advance along the line from the last placed foot position
		double nx = lastX + tx * vAlong * DT, nz = lastZ + tz * vAlong * DT;
		double[] spot = foot(hit, nx, nz);
		// walked off an end: keep from landing on the same line again for a few ticks
		if (spot == null) { release(); noLand = 6; noLandOn = hit; return; }
		if (!placeAt(player, world, hit, spot)) {
			// blocked: stay at the last foot position
			spot = foot(hit, lastX, lastZ);
			if (spot == null || !placeAt(player, world, hit, spot)) { release(); return; }
		} else {
			stepAcc += Math.abs(vAlong) * DT;
			// A step sound plays every 0.7 block walked.
			if (stepAcc > 0.7) { stepAcc = 0.0; step(player, hit, 0.25f); }
		}
		load(hit, spot);
	}

	static void fallOff(class_746 player) {
		double sgn = theta >= 0.0 ? 1.0 : -1.0;
		State from = on;
		release();
		noLand = 10; noLandOn = from;
		// Pushes the player out 0.22 toward the side of the lean.
		player.method_18800(sideX * sgn * 0.22, 0.05, sideZ * sgn * 0.22);
	}

	static void release() {
		State fell = on;
		on = null; tOn = 0.0; omega = 0.0; theta = 0.0;
		if (fell != null) SpanClient.setLoad(fell, null);
	}

	/** Puts the player on the foot point if the body fits there clear of blocks and furniture; stops motion and fall damage. */
	static boolean placeAt(class_746 player, class_638 world, State hit, double[] spot) {
		double x = spot[0], y = spot[1] + hit.radius(), z = spot[2];
		// Shrunk by 0.001 so merely touching a block or furniture still fits.
		class_238 box = player.method_18377(player.method_18376()).method_30231(x, y, z).method_1011(1.0E-3);
		if (!world.method_8587(player, box)) return false;
		for (class_238 other : FurnitureCollision.getBoxesInArea(box)) {
			if (other.method_994(box)) return false;
		}
		player.method_5814(x, y, z);
		player.method_18800(0.0, 0.0, 0.0);
		player.method_24830(true);
		// Clearing fall distance keeps landing on or walking the line from causing fall damage.
		player.field_6017 = 0.0f;
		lastX = x; lastZ = z;
		return true;
	}

	/** Updates the span's load point only when it has moved more than 1/32 of a block. */
	static void load(State hit, double[] spot) {
		// Stores a copy of the spot.
		if ((hit.load == null || SpanClient.dist(hit.load, spot) > 0.03125)) SpanClient.setLoad(hit, new double[] {spot[0], spot[1], spot[2]});
	}

	/** Step sound for the span's material. */
	static void step(class_746 player, State hit, float vol) {
		class_3414 sound = hit.data.kind == 1
				? class_3417.field_24064 : class_3417.field_15181;
		player.method_5783(sound, vol, 0.8f + RNG.nextFloat() * 0.3f);
	}

	/** Walking surface of the line under (x,z): highest point of its thin bands nearby, NaN when off every piece. */
	static double lineY(State hit, double x, double z) {
		double[] p = hit.nodes;
		double best = Double.NaN;
		// Squared distance: bands count within 0.25 block horizontally.
		double lim = 0.0625;
		// nodes is packed x,y,z triples, and each pass takes one pair of neighbours. Fewer than
		// two nodes leaves NaN.
		for (int k = 0; k + 5 < p.length; k += 3) {
			double ax = p[k + 0], az = p[k + 2], dx = p[k + 3] - ax, dz = p[k + 5] - az;
			double l2 = dx * dx + dz * dz;
			// A zero-length segment uses its start point.
			double t = l2 > 1.0E-9 ? ((x - ax) * dx + (z - az) * dz) / l2 : 0.0;
			t = t < 0.0 ? 0.0 : t > 1.0 ? 1.0 : t;
			double qx = ax + dx * t - x, qz = az + dz * t - z;
			if (qx * qx + qz * qz > lim) continue;
			double y = p[k + 1] + (p[k + 4] - p[k + 1]) * t;
			if (Double.isNaN(best) || y > best) best = y;
		}
		return best;
	}

	/**
	 * Foot point under (x,z): projected onto the end-to-end line, then lowered by bisection to where the ellipse through
	 * both ends with the span's length is reached. Null near the ends or when the span is too short.
	 */
	static double[] foot(State hit, double x, double z) {
		double[] endA = hit.endA(), endB = hit.endB();
		double dx = endB[0] - endA[0], dz = endB[2] - endA[2];
		double l2 = dx * dx + dz * dz;
		if (l2 < 0.25) return null;
		double t = ((x - endA[0]) * dx + (z - endA[2]) * dz) / l2;
		// The outer 3% at each end never holds a foot.
		if (t < 0.03 || t > 0.97) return null;
		double fx = endA[0] + dx * t, fz = endA[2] + dz * t;
		double yc = endA[1] + (endB[1] - endA[1]) * t;
		// Ribbons reach 25% further, so they sag deeper.
		double reach = hit.data.len * (hit.data.kind == 2 ? 1.25 : 1.0);
		// With the foot on the straight end-to-end line, ell equals the end-to-end distance; only
		// a span longer than that sags, and the foot is lowered until ell reaches the span length.
		if (ell(endA, endB, fx, yc, fz) < reach) {
			// yc - reach is a valid lower bracket: ell there is at least reach because the end
			// height difference is at most the end distance, which is below reach. 40 halvings
			// shrink the range by 2^40.
			double lo = yc - reach, hi = yc;
			for (int i = 0; i < 40; i++) {
				double mid = (lo + hi) / 2;
				if (ell(endA, endB, fx, mid, fz) > reach) lo = mid; else hi = mid;
			}
			yc = (lo + hi) / 2;
		}
		return new double[] {fx, yc, fz};
	}

	/**
	 * Sum of distances to both ends; the points where it equals the span length form the ellipse
	 * the slack span hangs on.
	 */
	static double ell(double[] a, double[] b, double x, double y, double z) {
		return Math.sqrt(sq(x - a[0]) + sq(y - a[1]) + sq(z - a[2])) + Math.sqrt(sq(x - b[0]) + sq(y - b[1]) + sq(z - b[2]));
	}

	static double sq(double v) { return v * v; }

	/**
	 * Other nearby players standing on a span load it at their foot point; spans they have left are unloaded.
	 */
	static void tickRemote(class_638 world, class_746 self) {
		NOW.clear();
		for (class_742 p : world.method_18456()) {
			// 64 blocks, compared squared.
			if (p == self || p.method_7325() || p.method_5765() || p.method_5858(self) > 64.0 * 64.0) continue;
			double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
			if (!SpanClient.anyAt(x, z)) continue;
			for (State s : SpanClient.near(x - 0.3, y - 1.0, z - 0.3, x + 0.3, y + 0.3, z + 0.3)) {
				if (!s.soft() || s == on || s.removed || s.data.bound() || NOW.containsKey(s)) continue;
				double[] spot = foot(s, x, z);
				// Counts only when the player's feet are within 0.2 of the span top.
				if (spot != null && Math.abs(spot[1] + s.radius() - y) <= 0.2) {
					NOW.put(s, spot);
					// Each remote player loads at most one span.
					break;
				}
			}
		}
		for (Map.Entry<State, double[]> e : NOW.entrySet()) load(e.getKey(), e.getValue());
		// Spans loaded by others last tick but not now are unloaded; the local player's own span
		// is left alone.
		for (State s : REMOTE.keySet()) {
			if (!NOW.containsKey(s) && s != on && s.load != null) SpanClient.setLoad(s, null);
		}
		REMOTE.clear();
		REMOTE.putAll(NOW);
	}

	/** Rolls the local player's model by the current balance tilt. */
	public static void tiltBody(class_1309 entity, class_4587 matrices, float tickDelta) {
		if (camTheta == 0.0 && prevCamTheta == 0.0) return;
		// only the local player's body is tilted
		if (entity != class_310.method_1551().field_1724) return;
		double th = prevCamTheta + (camTheta - prevCamTheta) * tickDelta;
		// The axis (-sideZ, 0, sideX) is the line's direction, so the body rolls about the line
		// itself.
		matrices.method_22907(new Quaternionf().rotationAxis((float) -th, (float) -sideZ, 0.0f, (float) sideX));
	}

	/** First person only: rolls and pitches the view by the tilt, split by how the side axis lines up with the view. */
	public static void applyCamera(class_4587 matrices, float tickDelta) {
		double th = prevCamTheta + (camTheta - prevCamTheta) * tickDelta;
		if (th == 0.0) return;
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || !mc.field_1690.method_31044().method_31034()) return;
		double yaw = Math.toRadians(mc.field_1724.method_5705(tickDelta));
		// view right and forward flattened horizontally
		double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		double deg = Math.toDegrees(th);
		// Roll is scaled by how well the side axis matches view right and pitch by how well it
		// matches view forward. Looking along the line gives full roll (0.6 of the angle) and no
		// pitch. Looking across it gives pitch only.
		matrices.method_22907(class_7833.field_40718.rotationDegrees((float) (deg * CAM_ROLL * (sideX * rx + sideZ * rz))));
		matrices.method_22907(class_7833.field_40714.rotationDegrees((float) (deg * CAM_PITCH * (sideX * fx + sideZ * fz))));
	}
}
