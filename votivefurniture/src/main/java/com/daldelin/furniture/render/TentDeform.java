package com.daldelin.furniture.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_2960;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Conforms a JSON tent model to the ground by moving and splitting its existing quads (UV preserved).
 *
 * <p>Name dispatch (Blockbench element names):
 * <ul>
 *   <li>"roof" and long "board" → slope along X, each Z cell shifted along the slope to find a foot.</li>
 *   <li>wall/gable/drape/door_post/pole → each face is cut into columns on the 16-unit grid; each column
 *       drops to the ground under it, split into a lower strip and an upper strip. Gable columns stop at
 *       the roofline and extend out to the roof feet.</li>
 *   <li>props, pegs, guy pegs, edge pegs, ropes → independent drops/shifts.</li>
 *   <li>floor sheets (mat/rug/pelt) → planar split on the block grid + per-cell drop.</li>
 *   <li>everything else → moves rigidly with the frame lift.</li>
 * </ul>
 */
public final class TentDeform {

  private TentDeform() {}

  /**
   * Ground height under (x, z), in whole units.
   */
  public interface Ground { int at(float x, float z); }

  /** Tent deformation settings. */
  public static final class Def {
    public float[][] perimeter;           //footprint points (x,z) sampled for the ground range
    public Map<String, Integer> band;     //element name → height of the lower band (default 0)
    public float slopeSin = 0.79f;        //sine of the roof pitch, used by the fallback foot shift
    public Gable gable;                   //null = no gable
    public Guy[] guys;
    public int hbBase = -1;               //hitbox boxes [0..hbBase) stand on ground, rest float

    public static final class Gable {
      public float ridge, cx, slope, z1;
      public float[] door;                //{halfWidthAtGround, halfWidthAtShoulder, shoulderY, topY}; null = no door
    }
    public static final class Guy { public float[] top, stake; }
  }

  public record Result(FurnitureModel.Quad[] quads, float[][] boxes, float[][] outline, int lift) {}

  //piece classes by name
  private static final Set<String> FLOOR = Set.of("mat", "rug", "pelt");
  private static final Set<String> COLUMNS = Set.of("wall", "gable", "drape", "door_post", "pole");
  private static final Set<String> RIGID = Set.of("facet", "valance", "finial", "rib", "ridge_pole",
      "ridge_beam", "lantern", "lantern_top", "lantern_rope", "hook");

  // per-element foot-search margins: inward and outward probe distance
  private static final float[] FOOT_ROOF = {4f, 2f}, FOOT_BOARD = {2f, 1.5f};
  private static final float PEG_M = 3.0f;  //peg check ring distance

  private static final class Elem {
    final JsonModelFile.ElementDto el;
    final String name;
    final List<FurnitureModel.Quad> faces;
    Elem(JsonModelFile.ElementDto el, List<FurnitureModel.Quad> faces) {
      // A missing name becomes "", so name checks never see null and such elements fall through to
      // the rigid case.
      this.el = el; this.name = el.name() == null ? "" : el.name(); this.faces = faces;
    }
    float fx(int ax) { return el.from()[ax]; }
    float tx(int ax) { return el.to()[ax]; }
    Vector3f rot(float x, float y, float z) {
      Vector3f v = new Vector3f(x, y, z); JsonModelCompiler.rotatePoint(v, el.rotation()); return v;
    }
    Vector3f rot(Vector3f p) { return rot(p.x, p.y, p.z); }
    /**
     * Boards longer than 30 units along X slope like roofs; shorter boards stay rigid.
     */
    boolean longBoard() { return name.equals("board") && Math.abs(tx(0) - fx(0)) > 30f; }
  }

  /** One quad face with its UV basis: q = TL + s·(TR−TL) + t·(BL−TL). */
  private static final class F {
    final Vector3f TL, TR, BL, BR;
    final float[] uTL, uTR, uBL;
    final FurnitureModel.Quad q;

    F(FurnitureModel.Quad q) {
      FurnitureModel.Vertex[] v = q.vertices();
      this.q = q;
      // Source quad vertices are in the order TL, BL, BR, TR.
      this.TL = new Vector3f(v[0].x(), v[0].y(), v[0].z());
      this.BL = new Vector3f(v[1].x(), v[1].y(), v[1].z());
      this.BR = new Vector3f(v[2].x(), v[2].y(), v[2].z());
      this.TR = new Vector3f(v[3].x(), v[3].y(), v[3].z());
      this.uTL = new float[] {v[0].u(), v[0].v()};
      this.uBL = new float[] {v[1].u(), v[1].v()};
      this.uTR = new float[] {v[3].u(), v[3].v()};
    }

    float[] uvAt(Vector3f pt) {
      Vector3f ex = new Vector3f(TR).sub(TL), ey = new Vector3f(BL).sub(TL), d = new Vector3f(pt).sub(TL);
      // s and t project onto the TL→TR and TL→BL edges, which takes those edges as perpendicular.
      // Points outside the face extrapolate the UVs linearly. The 1e-9 floor avoids dividing by
      // zero on a degenerate edge.
      float s = d.dot(ex) / Math.max(1e-9f, ex.dot(ex)), t = d.dot(ey) / Math.max(1e-9f, ey.dot(ey));
      return new float[] {uTL[0] + s * (uTR[0] - uTL[0]) + t * (uBL[0] - uTL[0]),
          uTL[1] + s * (uTR[1] - uTL[1]) + t * (uBL[1] - uTL[1])};
    }

    /**
     * Top and bottom mean the normal is within 60 degrees of straight up or down.
     */
    boolean top() { return q.ny() > 0.5f; }
    boolean bottom() { return q.ny() < -0.5f; }
  }

  private static final class Ctx {
    final Ground g;
    final Def def;
    int L;
    Ctx(Ground g, Def def) { this.g = g; this.def = def; }
    int ground(float x, float z) { return g.at(x, z); }
    /**
     * Returns Integer.MIN_VALUE for an empty point list.
     */
    int groundMax(float[][] pts) { int m = Integer.MIN_VALUE; for (float[] p : pts) m = Math.max(m, g.at(p[0], p[1])); return m; }
    int boxGround(float x0, float z0, float x1, float z1) {
      // Corners are inset by 0.05, so a box edge lying exactly on a block line samples only the
      // blocks inside the box.
      return groundMax(new float[][] {{x0 + .05f, z0 + .05f}, {x1 - .05f, z0 + .05f}, {x0 + .05f, z1 - .05f},
          {x1 - .05f, z1 - .05f}, {(x0 + x1) / 2, (z0 + z1) / 2}});
    }
  }

  //rigid-frame lift: starts at the lowest footprint ground and rises until the rigid parts clear the
  //ground. From there up to the highest footprint ground, the lift where the fewest roof cells fail to
  //find a proper foot wins; ties go to the smallest total foot shift.
  private static int frameLift(List<Elem> elems, Ctx c) {
    // The lift starts at the lowest footprint ground, so perimeter needs at least one point (see
    // valid).
    int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
    for (float[] p : c.def.perimeter) { int g = c.ground(p[0], p[1]); lo = Math.min(lo, g); hi = Math.max(hi, g); }
    float L = lo;
    for (Elem e : elems) {
      // Only rigid names and boards of 30 units or less along X set the clearance; roofs and long
      // boards slide to their feet instead.
      if (!RIGID.contains(e.name) && (!e.name.equals("board") || e.longBoard())) continue;
      float x0 = e.fx(0), y0 = e.fx(1), z0 = e.fx(2), x1 = e.tx(0), y1 = e.tx(1), z1 = e.tx(2);
      Vector3f[] corners = {new Vector3f(x0, y0, z0), new Vector3f(x1, y0, z0), new Vector3f(x0, y1, z0),
          new Vector3f(x1, y1, z0), new Vector3f(x0, y0, z1), new Vector3f(x1, y0, z1),
          new Vector3f(x0, y1, z1), new Vector3f(x1, y1, z1)};
      int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5},
          {2, 6}, {3, 7}, {0, 3}, {4, 7}, {0, 5}, {2, 7}, {0, 6}, {1, 7}};
      float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, cz = (z0 + z1) / 2;
      for (int[] ed : edges) {
        // Corners are pulled 2% toward the box centre before sampling. The last six pairs are face
        // diagonals, so every face is also sampled across its middle.
        Vector3f a = new Vector3f(corners[ed[0]]).lerp(new Vector3f(cx, cy, cz), 0.02f);
        Vector3f b = new Vector3f(corners[ed[1]]).lerp(new Vector3f(cx, cy, cz), 0.02f);
        // Samples lie at most 2 units apart: a 5-unit edge gives k = 3 and four samples.
        int k = Math.max(1, (int) Math.ceil(a.distance(b) / 2f));
        for (int j = 0; j <= k; j++) {
          Vector3f q = e.rot(new Vector3f(a).lerp(b, (float) j / k));
          // Raises L until every sample sits at least 0.5 above the ground under it.
          L = Math.max(L, c.ground(q.x, q.z) + 0.5f - q.y);
        }
      }
    }
    int Lrig = (int) Math.ceil(L);
    List<Elem> roofs = new java.util.ArrayList<>();
    for (Elem e : elems) if (e.name.equals("roof")) roofs.add(e);
    if (roofs.isEmpty()) return Lrig;
    int best = Lrig, bestFails = Integer.MAX_VALUE; long bestTotal = Long.MAX_VALUE;
    // Candidate lifts run upward from the rigid clearance to the highest footprint ground; if that
    // ground is not above Lrig, only Lrig is tried. The strict comparison keeps the lowest lift
    // among equal scores.
    for (int Lc = Lrig; Lc <= Math.max(Lrig, hi); Lc++) {
      int fails = 0; long total = 0;
      for (Elem e : roofs) {
        FootSolver sv = new FootSolver(e, c, Lc, FOOT_ROOF);
        float za = Math.min(e.fx(2), e.tx(2)), zb = Math.max(e.fx(2), e.tx(2));
        for (float z = za + 0.5f; z < zb; z += 1f) {
          Pick p = sv.pick(z);
          // A cell fails when it has no foot or only an uneven-ground (tier 2) foot; otherwise its
          // absolute shift adds to the tie-break total.
          if (p.r() == null || p.tier() > 1) fails++; else total += Math.abs(p.r());
        }
      }
      if (fails < bestFails || (fails == bestFails && total < bestTotal)) { best = Lc; bestFails = fails; bestTotal = total; }
    }
    return best;
  }

  private record Pick(Integer r, int tier) {}  //r=null ⇒ no foot

  private static final class FootSolver {
    final Elem e;
    final Ctx c;
    final int L;
    final float mIn, mOut;
    final float xg, Lr, yA, yB, y0;
    final int dir, rMax;
    final int rMin = -40;          //lowest foot shift searched
    final float[] zIn;             //inner z range of a roof; outside it the foot follows the nearest inner pick
    final Map<Integer, Pick> cache = new HashMap<>();

    FootSolver(Elem e, Ctx c, int L, float[] m) {
      this.e = e; this.c = c; this.L = L; this.mIn = m[0]; this.mOut = m[1];
      float cy = (e.fx(1) + e.tx(1)) / 2, cz = (e.fx(2) + e.tx(2)) / 2;
      Vector3f a = e.rot(e.fx(0), cy, cz), b = e.rot(e.tx(0), cy, cz);
      // The low end is picked by comparing the rotated heights of the two X ends on the centre
      // line; r counts up the slope from it, and dir gives its sign in local X.
      xg = a.y <= b.y ? e.fx(0) : e.tx(0);  //low end of the slope
      dir = xg == e.fx(0) ? 1 : -1;
      Lr = Math.abs(e.tx(0) - e.fx(0));
      yA = Math.min(e.fx(1), e.tx(1)); yB = Math.max(e.fx(1), e.tx(1));
      // Foot heights are judged relative to this low point at r = 0, then raised by L.
      y0 = low(0, cz).y;
      // One step past the foot (r = -1) gives the outward direction; ground probes step inward
      // against it.
      Vector3f p0 = at(0, cz, yA), p1 = at(-1, cz, yA);      //footprint-outward horizontal dir
      out = new Vector3f(p1.x - p0.x, 0, p1.z - p0.z).normalize();
      // The foot may move up the slope only while at least 24 units of slope remain: Lr = 60 gives
      // rMax = 36.
      rMax = (int) Math.floor(Lr) - 24;
      // Roofs only: cells within 2.5 of either Z end reuse the nearest inner pick instead of
      // searching.
      zIn = e.name.equals("roof") ? new float[] {Math.min(e.fx(2), e.tx(2)) + 2.5f, Math.max(e.fx(2), e.tx(2)) - 2.5f} : null;
    }

    /** Footprint-outward horizontal dir at the foot edge (set in ctor). */
    Vector3f out;

    Vector3f at(float r, float z, float y) { return e.rot(xg + dir * r, y, z); }   //world point
    Vector3f outer(float r, float z) { return at(r, z, yB); }
    Vector3f low(float r, float z) { Vector3f a = at(r, z, yA), b = at(r, z, yB); return a.y <= b.y ? a : b; }

    //true when the span from r+from up the slope (at most 48) lies no more than 0.45 below the ground under it
    boolean clearAt(int r, float z, int from) {
      // Checks at most 48 units up the slope, fewer near the top; both Y faces are tested at every
      // unit step.
      float lim = Math.min(48f, Lr - r);
      for (int s = from; s <= lim; s++) for (float y : new float[] {yA, yB}) {
        Vector3f q = at(r + s, z, y);
        // Ground is read 0.3 inward of the point, against out.
        if (q.y - y0 + L < c.ground(q.x - out.x * 0.3f, q.z - out.z * 0.3f) - 0.45f) return false;
      }
      return true;
    }

    /** 0 = foot not on grade or span buried; 1 = foot on grade with level ground inward and no drop
     *  outward; 2 = foot on grade but the ground around it is uneven. */
    int grade(int r, float z) {
      Vector3f p = low(r, z);
      float y = p.y - y0 + L;
      int g0 = c.ground(p.x - out.x * 0.3f, p.z - out.z * 0.3f);
      // The foot must be within 0.45 of the ground; inward probes every 0.5 up to mIn must match
      // its ground exactly, and outward probes up to mOut must not go lower.
      if (Math.abs(y - g0) > 0.45f) return 0;
      if (!clearAt(r, z, 1)) return 0;
      for (float t = 0; t <= mIn; t += 0.5f) if (c.ground(p.x - out.x * t, p.z - out.z * t) != g0) return 2;
      for (float t = 0.25f; t <= mOut; t += 0.5f) if (c.ground(p.x + out.x * t, p.z + out.z * t) < g0) return 2;
      return 1;
    }

    Pick pick(float z) {
      // The key rounds z to quarter units, so z values within the same quarter share one pick.
      int key = Math.round(z * 4);
      Pick hit = cache.get(key);
      if (hit != null) return hit;
      Pick res;
      if (zIn != null && (z < zIn[0] || z > zIn[1])) {
        //near the roof ends: reuse the nearest inner pick, moved up the slope until the span clears
        Pick base = pick(Math.min(zIn[1], Math.max(zIn[0], z)));
        // The clamped z lies inside zIn, so the recursive call takes the search branch and ends
        // after one level.
        res = base;
        // If no r up to rMax clears, the base pick is kept; a null base stays null.
        if (base.r() != null) for (int r = base.r(); r <= rMax; r++)
          if (clearAt(r, z, 0)) { res = new Pick(r, base.tier()); break; }
      } else {
        // Tier 3 with a null r means neither an ideal foot nor an uneven-ground foot was found.
        res = new Pick(null, 3);
        check: {
          Pick edge = null;   //nearest tier-2 foot, used when no ideal foot is found
          // Search order is 0, -1, 1, -2, 2, … out to ±40, clipped to [rMin, rMax]. The first
          // tier-1 foot ends it, and of -k and k the negative shift is tried first.
          for (int k = 0; k <= 40; k++) for (int r : k == 0 ? new int[] {0} : new int[] {-k, k}) {
            if (r < rMin || r > rMax) continue;
            int t = grade(r, z);
            if (t == 1) { res = new Pick(r, 1); break check; }
            if (t == 2 && edge == null) edge = new Pick(r, 2);
          }
          if (res.r() == null && edge != null) res = edge;
        }
      }
      cache.put(key, res);
      return res;
    }

    int shift(float z) {
      Pick p = pick(z);
      if (p.r() != null) return p.r();
      //no foot found: shift by the highest ground under the foot edge over the roof pitch
      List<float[]> pts = new java.util.ArrayList<>();
      for (float off : new float[] {0.30f, 2.10f}) for (float dz : new float[] {-0.45f, 0.45f}) {
        Vector3f w = e.rot(xg + dir * off, e.fx(1), z + dz);
        pts.add(new float[] {w.x, w.z});
      }
      // Turns the rise above the lift into a distance along the slope: ground 3 above L with
      // slopeSin 0.79 gives 3 / 0.79 ≈ 3.8, rounded to a shift of 4.
      return Math.round((c.groundMax(pts.toArray(new float[0][])) - L) / c.def.slopeSin);
    }
  }

  private static final class Mesher {
    final List<FurnitureModel.Quad> out;
    Mesher(List<FurnitureModel.Quad> out) { this.out = out; }

    /** Emits a local-space quad rotated into place and raised by dy, keeping the source face's winding. */
    void quad(Elem e, F f, Vector3f[] pts, float[][] uvs, float dy) {
      Vector3f src = new Vector3f(f.BL).sub(f.TL).cross(new Vector3f(f.BR).sub(f.TL));
      Vector3f mine = new Vector3f(pts[1]).sub(pts[0]).cross(new Vector3f(pts[2]).sub(pts[0]));
      // If the new points wind opposite to the source face, vertices go out as 0, 3, 2, 1 so the
      // face keeps its facing; UVs follow the same order.
      int[] order = src.dot(mine) < 0 ? new int[] {0, 3, 2, 1} : new int[] {0, 1, 2, 3};
      FurnitureModel.Vertex[] v = new FurnitureModel.Vertex[4];
      for (int i = 0; i < 4; i++) {
        int k = order[i];
        Vector3f p = e.rot(pts[k]);
        v[i] = new FurnitureModel.Vertex(p.x, p.y + dy, p.z, uvs[k][0], uvs[k][1]);
      }
      Vector3f n = new Vector3f(f.q.nx(), f.q.ny(), f.q.nz());
      JsonModelCompiler.rotateNormal(n, e.el.rotation());
      out.add(new FurnitureModel.Quad(v, n.x, n.y, n.z, f.q.texture(), false, false, -1));
    }

    void moved(Elem e, F f, float dx, float dy, float dz) {
      FurnitureModel.Vertex[] src = f.q.vertices();
      FurnitureModel.Vertex[] v = new FurnitureModel.Vertex[4];
      for (int i = 0; i < 4; i++) {
        Vector3f p = e.rot(src[i].x(), src[i].y(), src[i].z());
        v[i] = new FurnitureModel.Vertex(p.x + dx, p.y + dy, p.z + dz, src[i].u(), src[i].v());
      }
      Vector3f n = new Vector3f(f.q.nx(), f.q.ny(), f.q.nz());
      JsonModelCompiler.rotateNormal(n, e.el.rotation());
      out.add(new FurnitureModel.Quad(v, n.x, n.y, n.z, f.q.texture(), false, false, -1));
    }
  }

  public static boolean valid(Def def) { return def != null && def.perimeter != null && def.perimeter.length > 0; }

  public static Result build(JsonModelFile.Root root, Def def, float[][] hitbox, float[][] outline, Ground ground) {
    Map<String, Integer> band = def.band != null ? def.band : Map.of();
    Map<String, class_2960> texCache = new HashMap<>();
    List<Elem> elems = new java.util.ArrayList<>();
    for (JsonModelFile.ElementDto el : root.elements()) {
      // Elements without from or to are skipped and emit nothing.
      if (el.from() == null || el.to() == null) continue;
      elems.add(new Elem(el, JsonModelCompiler.localFaces(root, el, texCache)));
    }
    Ctx c = new Ctx(ground, def);
    c.L = frameLift(elems, c);   //must be set before the foot solvers and guys are placed
    int L = c.L;

    // prop groups: XZ bounds per prop name, dropped as one onto the highest ground under them
    Map<String, float[]> props = new HashMap<>();
    for (Elem e : elems) {
      if (!e.name.startsWith("prop:")) continue;
      // Bounds are the union over every element sharing one prop name, in element-local X and Z,
      // so the whole prop drops by one amount.
      float[] b = props.computeIfAbsent(e.name, k -> new float[] {1e9f, 1e9f, -1e9f, -1e9f});
      b[0] = Math.min(b[0], Math.min(e.fx(0), e.tx(0))); b[1] = Math.min(b[1], Math.min(e.fx(2), e.tx(2)));
      b[2] = Math.max(b[2], Math.max(e.fx(0), e.tx(0))); b[3] = Math.max(b[3], Math.max(e.fx(2), e.tx(2)));
    }

    Guy[] guys = new Guy[def.guys == null ? 0 : def.guys.length];
    // Guys are placed once, after the lift, so each rope and its guy peg share one stake.
    for (int i = 0; i < guys.length; i++) guys[i] = placeGuy(def.guys[i], c);

    Def.Gable gb = def.gable;

    // one foot solver per roof slope, tagged with its side of the gable centre; used for the gable
    // extensions and the edge pegs
    List<RoofSolver> roofSolvers = new java.util.ArrayList<>();
    if (gb != null) {
      for (Elem e : elems) {
        if (!e.name.equals("roof")) continue;
        FootSolver sv = new FootSolver(e, c, L, FOOT_ROOF);
        // The side is the sign of the foot's world x relative to the gable centre.
        roofSolvers.add(new RoofSolver(sv, Math.signum(sv.low(0, (e.fx(2) + e.tx(2)) / 2).x - gb.cx)));
      }
    }

    List<FurnitureModel.Quad> out = new java.util.ArrayList<>();
    Mesher M = new Mesher(out);

    for (Elem e : elems) {
      String name = e.name;
      boolean slope = name.equals("roof") || e.longBoard();

      if (name.startsWith("guy:")) {
        int gi = parseIndex(name);
        if (gi >= 0 && gi < guys.length) { rope(M, e, guys[gi]); continue; }
      }

      if (FLOOR.contains(name)) { floorElement(M, e, c); continue; }
      if (slope) { slopeElement(M, e, c, band.getOrDefault(name, 0)); continue; }
      if (COLUMNS.contains(name)) {
        Float fixedD = null;
        //posts and poles stand on the highest ground under their base
        if (name.equals("door_post") || name.equals("pole")) {
          float mnx = 1e9f, mnz = 1e9f, mxx = -1e9f, mxz = -1e9f;
          for (float[] xz : new float[][] {{e.fx(0), e.fx(2)}, {e.tx(0), e.fx(2)},
              {e.fx(0), e.tx(2)}, {e.tx(0), e.tx(2)}}) {
            Vector3f w = e.rot(xz[0], e.fx(1), xz[1]);
            mnx = Math.min(mnx, w.x); mnz = Math.min(mnz, w.z);
            mxx = Math.max(mxx, w.x); mxz = Math.max(mxz, w.z);
          }
          // One drop for the whole post: the highest ground under its rotated base rectangle, so
          // all its columns move together.
          fixedD = (float) (c.boxGround(mnx, mnz, mxx, mxz) - L);
        }
        //gable walls stop at the roofline and extend out to where the roof feet landed
        boolean gable = name.equals("gable") && gb != null;
        Ext ext = gable ? gableExt(e, gb, roofSolvers) : null;
        for (FurnitureModel.Quad q : e.faces) {
          F f = new F(q);
          if (f.bottom()) continue;   //bottom faces are dropped
          if (f.top()) { M.moved(e, f, 0, L, 0); continue; } //top faces just ride the frame lift
          columnsOfFace(M, e, f, c, band.getOrDefault(name, 0), gable ? gb : null, fixedD, ext);
        }
        continue;
      }

      //everything else moves rigidly
      float cx = (e.fx(0) + e.tx(0)) / 2, cz = (e.fx(2) + e.tx(2)) / 2;
      float dx = 0, dy = L, dz = 0;
      boolean perVertexRope = false;
      if (name.startsWith("prop:")) {
        float[] b = props.get(name);
        // Props, pegs, guy pegs and edge pegs take the absolute ground height as dy, not the frame
        // lift.
        dy = c.boxGround(b[0], b[1], b[2], b[3]);
      } else if (name.startsWith("guypeg:")) {  //moves to its guy's placed stake
        int gi = parseIndex(name);
        if (gi >= 0 && gi < guys.length) {
          Guy g = guys[gi];
          dx = g.sx - cx; dz = g.sz - cz; dy = g.g;
        }
      } else if (name.equals("edge_peg") && gb != null && !roofSolvers.isEmpty()) {
        // A peg exactly on the centre has side 0 and matches no solver, so the first is used;
        // among matches the last wins.
        float side = Math.signum(cx - gb.cx);
        RoofSolver rs = roofSolvers.get(0);
        for (RoofSolver s : roofSolvers) if (s.side == side) rs = s;
        Vector3f p = rs.sv.outer(rs.sv.shift(cz), cz);
        // The peg sits 0.9 inward from the roof's outer foot edge.
        float px = p.x - rs.sv.out.x * 0.9f, pz = p.z - rs.sv.out.z * 0.9f;
        dx = px - cx; dz = pz - cz;
        dy = c.ground(px, pz);
      } else if (name.equals("peg")) {
        //pegs drop onto the highest ground under them
        dy = c.boxGround(cx - 0.8f, cz - 0.8f, cx + 0.8f, cz + 0.8f);
      } else if (name.equals("rope")) {
        perVertexRope = true;
      }
      for (FurnitureModel.Quad q : e.faces) {
        F f = new F(q);
        if (!perVertexRope) { M.moved(e, f, dx, dy, dz); continue; }
        //rope: vertices low in the model follow the ground under them, the rest ride the frame lift
        FurnitureModel.Vertex[] src = q.vertices();
        FurnitureModel.Vertex[] v = new FurnitureModel.Vertex[4];
        for (int i = 0; i < 4; i++) {
          Vector3f p = e.rot(src[i].x(), src[i].y(), src[i].z());
          // A rotated y below 4 counts as low.
          float y = p.y < 4f ? p.y + c.ground(p.x, p.z) : p.y + L;
          v[i] = new FurnitureModel.Vertex(p.x, y, p.z, src[i].u(), src[i].v());
        }
        Vector3f n = new Vector3f(q.nx(), q.ny(), q.nz());
        JsonModelCompiler.rotateNormal(n, e.el.rotation());
        out.add(new FurnitureModel.Quad(v, n.x, n.y, n.z, q.texture(), false, false, -1));
      }
    }

    return new Result(out.toArray(new FurnitureModel.Quad[0]),
        deformBoxes(hitbox, def.hbBase, c), deformOutline(outline, c), L);
  }

  private static int parseIndex(String name) {
    // The index is whatever follows the first ':'. A missing or non-numeric index gives -1, which
    // callers treat as out of range.
    try { return Integer.parseInt(name.substring(name.indexOf(':') + 1)); } catch (RuntimeException ex) { return -1; }
  }

  private record Ext(float left, float right) {}   //how far the roof feet reach past the gable wall on each side
  private record RoofSolver(FootSolver sv, float side) {}

  private static Ext gableExt(Elem e, Def.Gable gb, List<RoofSolver> rs) {
    float zG = (e.fx(2) + e.tx(2)) / 2;
    float x0 = Math.min(e.fx(0), e.tx(0)), x1 = Math.max(e.fx(0), e.tx(0));
    float left = 0, right = 0;
    for (RoofSolver s : rs) {
      Vector3f p = s.sv.low(s.sv.shift(zG), zG);
      // When several roofs share a side, the last sets that side's reach; only reach past the wall
      // counts, never a negative one.
      if (s.side < 0) left = Math.max(0, x0 - p.x); else right = Math.max(0, p.x - x1);
    }
    return new Ext(left, right);
  }

  /**
   * With ridge 40 and slope 1, the roofline is 30 at 10 units from cx.
   */
  private static float roofLine(Def.Gable gb, float x) { return gb.ridge - Math.abs(x - gb.cx) * gb.slope; }

  /** True where the gable wall has cloth at (x, y): below the roofline and outside the front door opening. */
  private static boolean gableOpaque(Def.Gable gb, boolean front, float x, float y) {
    if (y < 0 || y > roofLine(gb, x)) return false;
    if (front && gb.door != null && gb.door.length >= 4) {
      float hg = gb.door[0], ht = gb.door[1], ty = gb.door[2], dt = gb.door[3];
      //door half-width: hg at the ground narrowing to ht at ty, then closing to zero at dt
      float hw = y < 0 || y > dt ? 0 : y <= ty ? hg - (hg - ht) * y / ty : ht * (dt - y) / (dt - ty);
      return !(Math.abs(x - gb.cx) < hw);
    }
    return true;
  }

  /**
   * Cuts a wall face into vertical columns along its length (on the 1-unit steps and the 16-unit grid).
   * Each column drops to the highest ground under it and splits into a lower strip (from the ground
   * up to the band, texture shifted with the drop) and an upper strip (up to the top, texture unshifted).
   * Gable columns stop at the roofline; over a dip, the lower strip takes its texture from the nearest
   * opaque part of the gable, or is skipped. The gable also extends out to the roof feet.
   */
  private static void columnsOfFace(Mesher M, Elem e, F f, Ctx c, int band,
                                    Def.Gable gb, Float fixedD, Ext ext) {
    float W = f.BR.distance(f.BL);
    float y0 = f.BL.y, H = f.TL.y - f.BL.y;
    // One column per unit of bottom-edge length, at least one.
    int N = Math.max(1, Math.round(W));
    // The face normal, scaled to 1.1, probes the ground 1.1 in front of and behind the face.
    Vector3f nrm = new Vector3f(f.TR).sub(f.TL).cross(new Vector3f(f.BL).sub(f.TL)).normalize().mul(1.1f);
    // Only a gable wall reaching the front edge z1 gets the door opening.
    boolean front = gb != null && Math.max(e.fx(2), e.tx(2)) >= gb.z1 - 0.01f;
    TreeSet<Float> cuts = new TreeSet<>();

    for (int i = 0; i <= N; i++) cuts.add((float) i / N);
    Vector3f wA = e.rot(f.BL), wB = e.rot(f.BR);
    for (int ax = 0; ax < 3; ax += 2) {
      float a0 = ax == 0 ? wA.x : wA.z, a1 = ax == 0 ? wB.x : wB.z;
      if (Math.abs(a1 - a0) < 1e-6f) continue;
      // Grid lines on X and on Z are found separately from the rotated bottom edge, then mapped
      // back to the face parameter t.
      for (int k = (int) Math.ceil(Math.min(a0, a1) / 16); k * 16 < Math.max(a0, a1); k++) {
        float t = (k * 16 - a0) / (a1 - a0);
        if (t > 1e-4f && t < 1 - 1e-4f) cuts.add(t);         //crossings land exactly on grid lines
      }
    }
    Float[] ts = cuts.toArray(new Float[0]);
    for (int i = 0; i + 1 < ts.length; i++) {
      Vector3f A = new Vector3f(f.BL).lerp(f.BR, ts[i]);
      Vector3f B = new Vector3f(f.BL).lerp(f.BR, ts[i + 1]);
      if (A.distance(B) < 1e-3f) continue;   //grid cut coincides with a step cut
      Vector3f mid = new Vector3f(A).lerp(B, 0.5f);
      // D is relative to the frame lift: positive where the ground rises into the wall, negative
      // over a dip.
      float D;
      if (fixedD != null) D = fixedD;
      else {
        Vector3f p0 = e.rot(mid), p1 = e.rot(new Vector3f(mid).add(nrm)), p2 = e.rot(new Vector3f(mid).sub(nrm));
        //highest ground at the column and just in front of and behind the face
        D = c.groundMax(new float[][] {{p0.x, p0.z}, {p1.x, p1.z}, {p2.x, p2.z}}) - c.L;
      }
      Vector3f wm = e.rot(mid);
      float top = Math.min(H, gb != null ? roofLine(gb, wm.x) - y0 : H);  //no column past the roofline
      // The lower strip ends band units above a raised foot; over a dip it still ends at band,
      // since the drop is not added.
      float ys = band + Math.max(D, 0);
      float sdx = 0;
      boolean skipLow = false;
      if (gb != null && D < 0) {
        //gable column over a dip: find the nearest spot toward the centre where the gable is opaque
        //over the whole dropped height and take the texture from there; transparent foot = skip
        if (gableOpaque(gb, front, mid.x, 0.5f)) {
          // The lower strip samples texture from y0 up to min(ys, top) − D above it. The gable
          // must therefore be opaque at that height, less 0.5, and at its foot.
          float need = Math.min(ys, top) - D - 0.5f;
          float dirIn = Math.signum(gb.cx - mid.x);
          if (dirIn == 0) dirIn = 1f;
          // Steps one unit at a time toward the centre; after 40 units it gives up and keeps the
          // column's own texture.
          while (!gableOpaque(gb, front, mid.x + sdx, need) || !gableOpaque(gb, front, mid.x + sdx, 0.5f)) {
            sdx += dirIn; if (Math.abs(sdx) >= 40) { sdx = 0; break; }
          }
          if (Math.abs(sdx) >= 40) sdx = 0;
        } else skipLow = true;
      }
      //1) lower strip, texture shifted down with the drop
      if (!skipLow) emitCol(M, e, f, A, B, y0, D, Math.min(ys, top), D, sdx, c.L);
      //2) upper strip up to the top, texture unshifted
      emitCol(M, e, f, A, B, y0, Math.max(ys, D), top, 0, 0, c.L);
    }

    //gable extension beyond the wall on each side, out to where the roof feet landed
    if (ext != null && gb != null && Math.abs(f.BR.z - f.BL.z) < 0.01f) for (int side = -1; side <= 1; side += 2) {
      // Extensions run only for faces whose bottom edge has constant z, i.e. faces lying along X.
      float ex = side < 0 ? ext.left() : ext.right();
      if (!(ex > 0.01f)) continue;
      float edge = side < 0 ? Math.min(f.BL.x, f.BR.x) : Math.max(f.BL.x, f.BR.x);
      float zf = f.BL.z;
      // Extension texture comes from a single column 16.5 units inside the wall edge.
      float src = edge - side * 16.5f;
      // One-unit slices out to the reach, the last one partial: a reach of 2.4 gives slices of 1,
      // 1 and 0.4.
      for (int k = 0; k < Math.ceil(ex); k++) {
        float xa = edge + side * k, xb = edge + side * Math.min(k + 1, ex);
        float xm = (xa + xb) / 2;
        float D = c.groundMax(new float[][] {{xm, zf}, {xm, zf + 1.1f}, {xm, zf - 1.1f}}) - c.L;
        float top = roofLine(gb, xm) - y0;
        if (top - D < 0.01f) continue;   //roofline below the ground here
        float ys = band + Math.max(D, 0);
        //1) lower strip, texture shifted down with the drop
        emitExt(M, e, f, xa, xb, zf, src, y0, D, Math.min(ys, top), D, c.L);
        //2) upper strip up to the roofline
        emitExt(M, e, f, xa, xb, zf, src, y0, Math.max(ys, D), top, 0, c.L);
      }
    }
  }

  /** One column strip from r0 to r1 above y0; texture sampled `shift` lower and dx to the side. */
  private static void emitCol(Mesher M, Elem e, F f, Vector3f A, Vector3f B,
      float y0, float r0, float r1, float shift, float dx, int L) {
    if (r1 - r0 < 0.01f) return;
    Vector3f[] pts = {new Vector3f(A.x, y0 + r0, A.z), new Vector3f(B.x, y0 + r0, B.z),
        new Vector3f(B.x, y0 + r1, B.z), new Vector3f(A.x, y0 + r1, A.z)};
    float[][] uvs = {f.uvAt(new Vector3f(A.x + dx, y0 + r0 - shift, A.z)),
        f.uvAt(new Vector3f(B.x + dx, y0 + r0 - shift, B.z)),
        f.uvAt(new Vector3f(B.x + dx, y0 + r1 - shift, B.z)),
        f.uvAt(new Vector3f(A.x + dx, y0 + r1 - shift, A.z))};
    M.quad(e, f, pts, uvs, L);
  }

  /** One gable extension strip from xa to xb, textured from the fixed column at x = src. */
  private static void emitExt(Mesher M, Elem e, F f, float xa, float xb, float zf, float src,
      float y0, float r0, float r1, float shift, int L) {
    if (r1 - r0 < 0.01f) return;
    Vector3f[] pts = {new Vector3f(xa, y0 + r0, zf), new Vector3f(xb, y0 + r0, zf),
        new Vector3f(xb, y0 + r1, zf), new Vector3f(xa, y0 + r1, zf)};
    float[] u0 = f.uvAt(new Vector3f(src, y0 + r0 - shift, zf)), u1 = f.uvAt(new Vector3f(src, y0 + r1 - shift, zf));
    // Both bottom corners share one UV and both top corners another, so the strip repeats one
    // texture column across its width.
    M.quad(e, f, pts, new float[][] {u0, u0, u1, u1}, L);
  }

  /**
   * Slope along X: the faces are cut into 1-unit Z cells, each shifted along the slope by its foot
   * shift. Faces along the slope split into a lower band (texture shifted with the foot) and the
   * rest (texture unshifted); end faces at the foot move with the shift.
   */
  private static void slopeElement(Mesher M, Elem e, Ctx c, int band) {
    FootSolver sv = new FootSolver(e, c, c.L, e.name.equals("board") ? FOOT_BOARD : FOOT_ROOF);
    float xg = sv.xg, Lr = sv.Lr;
    int dir = sv.dir;

    for (FurnitureModel.Quad q : e.faces) {
      F f = new F(q);
      // Faces with any X extent run along the slope; the rest are the end faces at either X end.
      boolean alongX = Math.abs(f.TR.x - f.TL.x) > 0.001f || Math.abs(f.BL.x - f.TL.x) > 0.001f;
      float zs0 = Math.min(Math.min(f.TL.z, f.TR.z), Math.min(f.BL.z, f.BR.z));
      float zs1 = Math.max(Math.max(f.TL.z, f.TR.z), Math.max(f.BL.z, f.BR.z));
      boolean flatZ = zs1 - zs0 < 0.001f;   //faces with no Z extent get a single cell
      int N = flatZ ? 1 : Math.max(1, Math.round(zs1 - zs0));

      for (int i = 0; i < N; i++) {
        float za = zs0 + (zs1 - zs0) * i / N, zb = zs0 + (zs1 - zs0) * (i + 1) / N;
        int n = sv.shift((za + zb) / 2);   //foot shift for this cell
        if (!alongX) {
          // Only the end face at the low end moves, by the cell's shift; the far end stays put.
          float sh = Math.abs(f.TL.x - xg) < 0.001f ? n : 0;
          float ya = Math.min(f.TL.y, f.BL.y), yb = Math.max(f.TL.y, f.BL.y);
          Vector3f[] qp = {new Vector3f(f.TL.x, ya, za), new Vector3f(f.TL.x, ya, zb),
              new Vector3f(f.TL.x, yb, zb), new Vector3f(f.TL.x, yb, za)};
          float[][] uvs = new float[4][];
          Vector3f[] pts = new Vector3f[4];
          for (int k = 0; k < 4; k++) { uvs[k] = f.uvAt(qp[k]); pts[k] = new Vector3f(qp[k]).add(dir * sh, 0, 0); }
          M.quad(e, f, pts, uvs, c.L);
        } else {
          float ya = Math.min(Math.min(f.TL.y, f.BL.y), f.TR.y), yb = Math.max(Math.max(f.TL.y, f.BL.y), f.TR.y);
          // The lower band starts at the foot, r = n. For a positive n it spans band units past
          // the foot; for a negative n it reaches up to band, starting beyond the old foot with
          // extrapolated texture. Both bands are capped at the slope length.
          float split = band + Math.max(n, 0);
          emitSlope(M, e, f, sv, flatZ, za, zb, ya, yb, n, Math.min(split, Lr), n, c.L);    //lower band: texture shifted
          emitSlope(M, e, f, sv, flatZ, za, zb, ya, yb, Math.max(split, n), Lr, 0, c.L);    //rest: texture unshifted
        }
      }
    }
  }

  /** One slope strip from r0 to r1 along the slope; texture sampled `shift` back toward the foot. */
  private static void emitSlope(Mesher M, Elem e, F f, FootSolver sv, boolean flatZ, float za, float zb,
      float ya, float yb, float r0, float r1, float shift, int L) {
    if (r1 - r0 < 0.01f) return;
    float xg = sv.xg; int dir = sv.dir;
    // Faces with Z extent are laid at the TL height, which takes them to be level in local Y.
    Vector3f[] pts = flatZ
        ? new Vector3f[] {new Vector3f(xg + dir * r0, ya, za), new Vector3f(xg + dir * r1, ya, za),
            new Vector3f(xg + dir * r1, yb, za), new Vector3f(xg + dir * r0, yb, za)}
        : new Vector3f[] {new Vector3f(xg + dir * r0, f.TL.y, za), new Vector3f(xg + dir * r1, f.TL.y, za),
            new Vector3f(xg + dir * r1, f.TL.y, zb), new Vector3f(xg + dir * r0, f.TL.y, zb)};
    float[][] uvs = new float[4][];
    for (int k = 0; k < 4; k++) uvs[k] = f.uvAt(new Vector3f(pts[k]).sub(dir * shift, 0, 0));
    M.quad(e, f, pts, uvs, L);
  }

  /** Floor sheets: planar split on the 16-unit grid, one ground height per cell. */
  private static void floorElement(Mesher M, Elem e, Ctx c) {
    for (FurnitureModel.Quad q : e.faces) {
      F f = new F(q);
      float x0 = Math.min(e.fx(0), e.tx(0)), x1 = Math.max(e.fx(0), e.tx(0));
      float z0 = Math.min(e.fx(2), e.tx(2)), z1 = Math.max(e.fx(2), e.tx(2));
      float y = f.TL.y;
      // Cells are aligned to multiples of 16 in local X and Z; the ground is read at each cell
      // centre.
      for (float cx = (float) Math.floor(x0 / 16) * 16; cx < x1; cx += 16)
        for (float cz = (float) Math.floor(z0 / 16) * 16; cz < z1; cz += 16) {
          float a0 = Math.max(x0, cx), a1 = Math.min(x1, cx + 16);
          float b0 = Math.max(z0, cz), b1 = Math.min(z1, cz + 16);
          if (a1 - a0 < 0.01f || b1 - b0 < 0.01f) continue;
          int g = c.ground(cx + 8f, cz + 8f);   //ground at the grid cell centre
          Vector3f[] pts = {new Vector3f(a0, y, b0), new Vector3f(a1, y, b0),
              new Vector3f(a1, y, b1), new Vector3f(a0, y, b1)};
          float[][] uvs = new float[4][];
          for (int k = 0; k < 4; k++) uvs[k] = f.uvAt(pts[k]);
          // Each piece is raised by the absolute ground height, not the frame lift.
          M.quad(e, f, pts, uvs, g);
        }
    }
  }

  // ===== guys =====

  private static final class Guy { float sx, sz; int g; Vector3f bot, top; }

  /**
   * Places a guy stake near its authored spot: the first candidate whose rope clears the ground and
   * whose peg stands on level ground wins; otherwise the first clear one, otherwise the authored spot.
   */
  private static Guy placeGuy(Def.Guy gy, Ctx c) {
    // The anchor rides the frame lift; stake holds only x and z.
    Vector3f top = new Vector3f(gy.top[0], gy.top[1] + c.L, gy.top[2]);
    float dx = gy.stake[0] - gy.top[0], dz = gy.stake[1] - gy.top[2];
    float len = (float) Math.hypot(dx, dz);
    // Unit direction from the anchor to the stake. Negative offsets move the stake toward the
    // anchor, and only that side goes past 12.
    float ux = dx / len, uz = dz / len;
    Guy best = null, clearOnly = null;
    //offsets along the rope direction, each with a few sideways offsets
    for (float off : new float[] {0, -2, 2, -4, 4, -6, 6, -8, 8, -10, 10, -12, 12, -14, -16, -18, -20}) {
     for (float lat : new float[] {0, -2, 2, -4, 4}) {
      Guy g = new Guy();
      g.sx = gy.stake[0] + ux * off - uz * lat;
      g.sz = gy.stake[1] + uz * off + ux * lat;
      g.g = c.ground(g.sx, g.sz);
      // The rope's foot is taken 2.5 above the stake's ground.
      g.bot = new Vector3f(g.sx, g.g + 2.5f, g.sz);
      g.top = top;
      int k = (int) Math.ceil(top.distance(g.bot));
      boolean clear = true;
      for (int i = 0; i <= k && clear; i++) {
        Vector3f q = new Vector3f(g.bot).lerp(top, (float) i / k);
        // Every sample along the rope, about one per unit, must stay at least 0.4 above the
        // ground.
        if (q.y < c.ground(q.x, q.z) + 0.4f) clear = false;
      }
      if (best == null) best = g;   //authored spot first, even if its rope clips the ground
      if (clear && clearOnly == null) clearOnly = g;
      if (clear && pegStable(c, g.sx, g.sz)) return g;
     }
    }
    return clearOnly != null ? clearOnly : best;   //preserve authored spot if ALL candidates clip
  }

  /** True when the ground is level all around the peg. */
  private static boolean pegStable(Ctx c, float x, float z) {
    int g = c.ground(x, z);
    // Eight probes on a square 3 units out (PEG_M), corners included; any change in height fails.
    for (int[] d : new int[][] {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}})
      if (c.ground(x + d[0] * PEG_M, z + d[1] * PEG_M) != g) return false;
    return true;
  }

  /** Stretches and turns a guy rope element so it runs from its placed stake to its anchor. */
  private static void rope(Mesher M, Elem e, Guy g) {
    JsonModelFile.RotationDto r = e.el.rotation();
    // The rope pivots on its rotation origin, or on the centre of its bottom face when there is
    // none.
    float[] o = r != null && r.origin() != null ? r.origin()
        : new float[] {(e.fx(0) + e.tx(0)) / 2, e.fx(1), (e.fx(2) + e.tx(2)) / 2};
    Vector3f P = new Vector3f(o[0], o[1], o[2]);
    // The authored rope runs along local Y; its length is the Y extent, at least 0.001.
    float Lb = Math.max(0.001f, Math.abs(e.tx(1) - e.fx(1)));
    Vector3f oldDir = e.rot(o[0], o[1] + Lb, o[2]).sub(P).normalize();
    Vector3f d = new Vector3f(g.top).sub(g.bot);
    float len = d.length();
    Quaternionf qr = new Quaternionf().rotationTo(oldDir, new Vector3f(d).div(len));
    // Stretch factor along the rope axis: authored 20 and needed 30 give k = 1.5, so a vertex 10
    // along moves to 15.
    float k = len / Lb;
    for (FurnitureModel.Quad q : e.faces) {
      FurnitureModel.Vertex[] src = q.vertices();
      FurnitureModel.Vertex[] v = new FurnitureModel.Vertex[4];
      for (int i = 0; i < 4; i++) {
        Vector3f p = e.rot(src[i].x(), src[i].y(), src[i].z()).sub(P);
        float along = p.dot(oldDir);
        // Stretching happens along the old axis only and before turning, so the rope's thickness
        // is unchanged.
        p.add(new Vector3f(oldDir).mul(along * (k - 1)));
        qr.transform(p).add(g.bot);
        v[i] = new FurnitureModel.Vertex(p.x, p.y, p.z, src[i].u(), src[i].v());
      }
      Vector3f n = new Vector3f(q.nx(), q.ny(), q.nz());
      JsonModelCompiler.rotateNormal(n, r);
      qr.transform(n);
      M.out.add(new FurnitureModel.Quad(v, n.x, n.y, n.z, q.texture(), false, false, -1));
    }
  }

  // ===== collision mirror =====
  //Boxes split at 16-unit block boundaries, each piece standing on its own block's ground.

  private static List<float[]> blockSpans(float a0, float a1) {
    List<float[]> out = new java.util.ArrayList<>();
    for (float a = a0; a < a1 - 1e-6f; ) {
      // Ends the span at the next 16-unit line above a: 10..40 gives [10,16], [16,32], [32,40].
      float b = Math.min(a1, (float) (Math.floor(a / 16 + 1e-9) + 1) * 16);
      out.add(new float[] {a, b});
      a = b;
    }
    return out;
  }

  private static float[][] deformBoxes(float[][] hitbox, int hbBase, Ctx c) {
    // A null hitbox gives no boxes; an hbBase below 0 makes every box a standing one.
    if (hitbox == null) return new float[0][];
    int base = hbBase < 0 ? hitbox.length : Math.min(hbBase, hitbox.length);
    List<float[]> out = new java.util.ArrayList<>();
    for (int i = 0; i < hitbox.length; i++) {
      float[] b = hitbox[i];
      // Boxes from hbBase on are raised by the absolute ground under them, shape unchanged.
      if (i >= base) { //floating part: lift only
        int gy = c.boxGround(b[0], b[2], b[3], b[5]);
        out.add(new float[] {b[0], b[1] + gy, b[2], b[3], b[4] + gy, b[5]});
      } else if (b[1] > 26) {
        //high boxes just ride the frame lift
        out.add(new float[] {b[0], b[1] + c.L, b[2], b[3], b[4] + c.L, b[5]});
      } else {
        // Each block piece stands on its own highest ground: D < 0 lets floor boxes reach down
        // into a dip, and D > 0 trims the piece where ground rises into it.
        for (float[] xs : blockSpans(b[0], b[3]))
          for (float[] zs : blockSpans(b[2], b[5])) {
            float D = c.boxGround(xs[0], zs[0], xs[1], zs[1]) - c.L;
            float y0 = b[1] < 0.5f ? D : Math.max(b[1], D); //boxes starting at the floor start at the ground
            float y1 = b[4];
            // Pieces 0.2 or less tall are dropped, so a block where the ground reaches the box top
            // gives nothing.
            if (y1 - y0 > 0.2f) out.add(new float[] {xs[0], y0 + c.L, zs[0], xs[1], y1 + c.L, zs[1]});
          }
      }
    }
    return out.toArray(new float[0][]);
  }

  /** Outline lines cut into pieces of at most 4 units; points at the floor follow the ground, the rest
   *  ride the frame lift but stay above the ground. */
  private static float[][] deformOutline(float[][] lines, Ctx c) {
    if (lines == null) return null;
    List<float[]> out = new java.util.ArrayList<>();
    for (float[] l : lines) {
      float len = (float) Math.sqrt((l[3] - l[0]) * (l[3] - l[0]) + (l[4] - l[1]) * (l[4] - l[1]) + (l[5] - l[2]) * (l[5] - l[2]));
      // Pieces are at most 4 units long: a 10-unit line gives three of about 3.33.
      int n = Math.max(1, (int) Math.ceil(len / 4.0f));
      for (int k = 0; k < n; k++) {
        float[] seg = new float[6];
        for (int j = 0; j < 2; j++) {
          float t = (float) (k + j) / n;
          float x = l[0] + (l[3] - l[0]) * t, y = l[1] + (l[4] - l[1]) * t, z = l[2] + (l[5] - l[2]) * t;
          int g = c.ground(x, z);
          seg[j * 3] = x;
          // Points below 0.5 keep their height above the ground under them; the rest ride L but
          // stay at least 0.3 above the ground.
          seg[j * 3 + 1] = y < 0.5f ? g + y : Math.max(y + c.L, g + 0.3f);
          seg[j * 3 + 2] = z;
        }
        out.add(seg);
      }
    }
    return out.toArray(new float[0][]);
  }
}
