package com.daldelin.furniture.span;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Render-side pose for bound players: bends each bound arm or leg toward
 * its span end when the span is shorter than the distance to the limb tip.
 */
public final class SpanPose {

	private SpanPose() {
	}

	// ================================================ model anchors (scaled by entity scale)

	/** Shoulder / hip lateral offset, height, limb length and max bend angle. */
	private static final double ARM_LAT = 0.3125, ARM_Y = 1.375, ARM_LEN = 0.595, ARM_MAX = 2.9;
	private static final double LEG_LAT = 0.119, LEG_Y = 0.75, LEG_LEN = 0.60, LEG_MAX = 0.9;

	// ======================================================= API

	/**
	 * Rotates the bound limbs of the entity toward their span ends, bisecting
	 * the bend until the limb tip is within the span length, then copies the
	 * limbs onto the outer layers.
	 */
	public static void apply(class_591<?> model, class_1309 entity) {
		List<SpanClient.State> list = SpanClient.boundTo(entity.method_5667());
		if (list.isEmpty()) return;
		if (AnimBridge.active(entity)) return;

		// Position and body yaw are interpolated by the partial tick so the pose matches the drawn
		// frame.
		float td = class_310.method_1551().method_60646()
				.method_60637(true);
		double sc = entity.method_55693();   // scaled players scale the reach along with them
		double yaw = Math.toRadians(class_3532.method_16439(td, entity.field_6220, entity.field_6283));
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);   // forward (world)
		double lx = Math.cos(yaw), lz = Math.sin(yaw);    // lateral (world)
		double px = class_3532.method_16436(td, entity.field_6014, entity.method_23317());
		double py = class_3532.method_16436(td, entity.field_6036, entity.method_23318());
		double pz = class_3532.method_16436(td, entity.field_5969, entity.method_23321());

		for (SpanClient.State state : list) {
			int bind = state.data.bind;
			if (bind == 4 || state.hidden) continue;   // head binds leave the limbs alone
			boolean arm = bind == 2 || bind == 3, right = bind == 2 || bind == 0;
			class_630 part = arm ? (right ? model.field_3401 : model.field_27433)
					: (right ? model.field_3392 : model.field_3397);

			double lat = (arm ? ARM_LAT : LEG_LAT) * (right ? -1 : 1) * sc;
			double sy = (arm ? ARM_Y : LEG_Y) * sc, len = (arm ? ARM_LEN : LEG_LEN) * sc;
			double max = arm ? ARM_MAX : LEG_MAX;
			double sx = px + lx * lat, syw = py + sy, sz = pz + lz * lat;

			double[] at = state.endAt();
			double wx = at[0] - sx, wy = at[1] - syw, wz = at[2] - sz;
			// world → model space (y down)
			double ux = wx * lx + wz * lz, uy = -wy, uz = -(wx * fx + wz * fz);
			double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
			// An end at the shoulder or hip gives no direction to normalize.
			if (ul < 1e-6) continue;
			ux /= ul; uy /= ul; uz /= ul;
			// pulls across the body: damp the sideways part and push the limb forward
			double inward = right ? ux : -ux;
			if (inward > 0) {
				// Model z is negative forward. With inward 0.5, uz is held at or below -0.6.
				ux *= 0.4; uz = Math.min(uz, -0.8 * inward - 0.2);
				double l2 = Math.sqrt(ux * ux + uy * uy + uz * uz);
				ux /= l2; uy /= l2; uz /= l2;
			}

			double[] dir0 = dirOf(part.field_3654, part.field_3675, part.field_3674);
			double ang = Math.acos(class_3532.method_15350(dir0[0] * ux + dir0[1] * uy + dir0[2] * uz, -1, 1));

			if (ang < 1e-4) continue;

			// Caps the rotation at max radians. For example, an arm needing 3.0 rad gets reach
			// 2.9/3.0 ≈ 0.967, and a leg needing 1.8 rad gets 0.5, which is 0.9 rad.
			double reach = Math.min(1.0, max / ang), sagLen = state.data.len;
			// The bisection below needs the unbent tip to start outside the span length.
			if (distTo(at, sx, syw, sz, lx, lz, fx, fz, dir0, len) <= sagLen) continue;   // already within span length
			double lo = 0, hi = reach;
			// Bisection keeps hi on the side whose tip lies within the span, so hi converges to
			// the smallest bend that satisfies it. After 12 halvings the error is at most
			// reach/4096. If even the full reach falls short, hi stays at reach.
			for (int k = 0; k < 12; k++) {
				double mid = (lo + hi) / 2;
				if (distTo(at, sx, syw, sz, lx, lz, fx, fz,
						slerp(dir0, ux, uy, uz, ang, mid), len) > sagLen) lo = mid; else hi = mid;
			}
			double[] dir = slerp(dir0, ux, uy, uz, ang, hi);

			// Roll is zeroed so that dirOf with these angles gives back dir.
			part.field_3654 = (float) Math.acos(class_3532.method_15350(dir[1], -1, 1));
			part.field_3675 = (float) Math.atan2(dir[0], dir[2]);
			part.field_3674 = 0;
		}

		// copy the changed limbs onto the outer layers
		model.field_3484.method_17138(model.field_27433);
		model.field_3486.method_17138(model.field_3401);
		model.field_3482.method_17138(model.field_3397);
		model.field_3479.method_17138(model.field_3392);
	}

	// ===================================================== internals

	/** Unit limb direction in model space from the part's pitch, yaw and roll. */
	static double[] dirOf(float pitch, float yaw, float roll) {
		double y0 = Math.cos(pitch), z0 = Math.sin(pitch);
		double x1 = z0 * Math.sin(yaw), y1 = y0, z1 = z0 * Math.cos(yaw);
		double cr = Math.cos(roll), sr = Math.sin(roll);
		return new double[] {x1 * cr - y1 * sr, x1 * sr + y1 * cr, z1};
	}

	static double[] slerp(double[] d0, double ux, double uy, double uz, double ang, double t) {
		double sinAng = Math.sin(ang);
		// This is near zero both when the angle is tiny and when the target is opposite. The
		// unchanged start direction is returned instead of dividing by zero.
		if (sinAng < 1e-6) return d0;
		double wa = Math.sin((1 - t) * ang) / sinAng, wb = Math.sin(t * ang) / sinAng;
		return new double[] {d0[0] * wa + ux * wb, d0[1] * wa + uy * wb, d0[2] * wa + uz * wb};
	}

	/** World distance from the span end A to the tip of a limb of length len pointing along d. */
	static double distTo(double[] A, double sx, double sy, double sz, double lx, double lz,
						 double fx, double fz, double[] d, double len) {
		// Inverts the world-to-model mapping used in apply: world is x·lateral − z·forward, and y
		// is negated.
		double wx = (d[0] * lx - d[2] * fx) * len, wy = -d[1] * len, wz = (d[0] * lz - d[2] * fz) * len;
		double dx = sx + wx - A[0], dy = sy + wy - A[1], dz = sz + wz - A[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

}
