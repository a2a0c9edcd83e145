package com.daldelin.furniture.render;

import java.util.Arrays;

/** A piece's baked, client-render-ready mesh (cube or arbitrary quads plus one texture) with
 *  optional generic render and collision modifiers. */
public final class FurnitureModel {
    public static final int ANIM_NONE = 0;
    public static final int ANIM_REVEAL = 1;

    public record Vertex(float x,float y,float z,float u,float v) {}
    /** @param texture per-quad texture override, or null to use the piece's {@link #texture}.
     *  @param cullFace Minecraft-style direction index ({@link net.minecraft.class_2350}) for
     *  exact per-texture face culling when the quad lies flush on a cell face; -1 = never cull. */
    public record Quad(Vertex[] vertices,float nx,float ny,float nz,
                       net.minecraft.class_2960 texture,boolean emissive,
                       boolean tinted,int cullFace) {
        public static final int NO_CULL = -1;
        public Quad(Vertex[] vertices,float nx,float ny,float nz,net.minecraft.class_2960 texture){
            this(vertices,nx,ny,nz,texture,false,false,NO_CULL);
        }
        public Quad(Vertex[] vertices,float nx,float ny,float nz,net.minecraft.class_2960 texture,boolean emissive){
            this(vertices,nx,ny,nz,texture,emissive,false,NO_CULL);
        }
    }

    public final net.minecraft.class_2960 texture;
    public net.minecraft.class_2960 itemTexture; // item icon texture
    public net.minecraft.class_2960 itemTintMask; // optional item icon tint mask
    /** Textures to render as alpha-blended liquid. */
    public java.util.Set<net.minecraft.class_2960> liquidTextures = java.util.Set.of();
    /** Live quads; may be swapped at runtime. {@link #baseQuads} keeps the original array.
     *  Assigned in the constructor. */
    public FurnitureModel.Quad[] quads;
    public final FurnitureModel.Quad[] baseQuads;
    /** Spin-relative quads, kept separate from the static {@link #quads}. */
    public FurnitureModel.Quad[] spinQuads;
    /** Item-preview concatenation cache (static then dynamic), rebuilt only when either source
     *  array is swapped. */
    private FurnitureModel.Quad[] previewStaticSource;
    private FurnitureModel.Quad[] previewDynamicSource;
    private FurnitureModel.Quad[] previewQuads;
    /** Spin pivot; null for non-rotating models. */
    public float[] spinPivot;
    /** 0=X,1=Y,2=Z. */
    public int spinAxis;
    /** Static quads followed by spin quads; just {@link #quads} when there are no spin quads. */
    public FurnitureModel.Quad[] previewQuads(){
        // Without spin quads the live array itself is returned, not a copy, so writing into the
        // result writes into quads.
        if(spinQuads==null||spinQuads.length==0) return quads;
        // The cache is keyed by array identity. Swapping quads or spinQuads rebuilds it, but
        // editing elements of either array in place leaves a stale copy.
        if(previewQuads==null||previewStaticSource!=quads||previewDynamicSource!=spinQuads){
            // copyOf pads the tail with nulls that the next line fills. With 6 static and 2 spin
            // quads the result has 8 entries, with the spin quads at indices 6 and 7.
            previewQuads=Arrays.copyOf(quads,quads.length+spinQuads.length);
            System.arraycopy(spinQuads,0,previewQuads,quads.length,spinQuads.length);
            previewStaticSource=quads;
            previewDynamicSource=spinQuads;
        }
        return previewQuads;
    }
    public boolean interactable = true;
    public boolean stackable;
    public boolean pierceBlocks;
    public int stackGap;
    public boolean stackBase;
    public boolean stackTop;
    public boolean contentsNotFood;
    public int lightBlock;
    public boolean foliageTint;
    /** True if any current quad uses tint recoloring; memoized by the {@link #quads} array identity. */
    public boolean hasTintedQuads(){
        FurnitureModel.Quad[] q=quads;
        // Same identity rule as previewQuads: an in-place change to a quad's tint flag is not seen
        // until the array is swapped. A null quads array matches the initial null key and reports
        // false.
        if(tintedScanQuads!=q){
            boolean any=false;
            if(q!=null) for(FurnitureModel.Quad x:q) if(x.tinted()){any=true;break;}
            tintedScan=any;
            tintedScanQuads=q;
        }
        return tintedScan;
    }
    private FurnitureModel.Quad[] tintedScanQuads;
    private boolean tintedScan;
    public String cullGroup;
    public int cullClass;
    /** Cached block state to draw; null = model default. */
    public net.minecraft.class_2680 blockDrawState;
    /** Hitbox parts in 16ths; never null, may be empty. */
    public final float[][] hitbox;
    public float[][] interactionHitbox=new float[0][];
    public float[][] interactionLidHitbox=new float[0][];
    public float[][] interactionTapHitbox=new float[0][];
    public float[][] interactionBodyHitbox=new float[0][];
    /** Per-state boxes. */
    public float[][][] shape;
    /** Outline segments ({x1,y1,z1,x2,y2,z2} in 16ths) for the selection highlight. */
    public float[][] outlineLines;
    /** Terrain parameters; null = non-terrain. */
    public TentDeform.Def terrainDef;
    /** Logical multi-cell span; null for a normal one-cell piece. */
    public com.daldelin.furniture.span.SpanSpec span;
    /** Parsed model root used to rebuild terrain quads. */
    public JsonModelFile.Root terrainRoot;
    /** Boxes used to find the top surface for placing another piece; {@link #hitbox} is the
     *  fallback when null or empty. */
    public float[][] supportHitbox;
    /** Modular tileset style id; null = standalone. */
    public String modularStyle;
    /** Decor tier piece (wall lamps/sconces). */
    public boolean decor;
    /** Right-click verbs the piece answers first. */
    public java.util.Set<String> interactFirst=java.util.Set.of();
    public boolean freePlacement;
    /** Piece renders as an item sprite. */
    public boolean itemPiece;
    /** Animated-texture frame binding; {@link #animTexGen} stays -1 until bound. */
    public net.minecraft.class_2960[] animTex;
    public int animTexGen=-1;
    public long animMarkFrame=Long.MIN_VALUE;
    /** Piece faces the placer (doors/gates). */
    public boolean facePlayer;
    public boolean floorOnly;
    public boolean diagonal;
    public boolean lay;
    /** Raw place-spin ordinal. */
    public int placeSpin;
    public boolean wallOnly;
    /** Default render yaw in degrees; -1 = auto. */
    public int decorYaw=-1;
    /** Slot positions in 16ths; null when the model has none. */
    public FurnitureModel.Slot[] slots;
    public record Slot(float x,float y,float z,float maxWidth,float minWidth,String[] deny){
        public boolean denies(String typeId){
            // A null deny list or null type denies nothing; matching ignores case and skips null
            // entries.
            if(deny==null||typeId==null)return false;
            for(String d:deny)if(d!=null&&d.equalsIgnoreCase(typeId))return true;
            return false;
        }
    }
    public boolean hasSlots(){ return slots!=null&&slots.length>0; }
    public final int animType;        // ANIM_NONE or ANIM_REVEAL
    public final int animDurationMs;
    public final boolean passable;
    public final int breakTimeTicks; // nominal break time; 0 = none
    public final String breakTool;   // required tool tag ("pickaxe"/"axe"), or null
    public final net.minecraft.class_809 itemTransform; // item display transform (null = none)
    public final float[] center; // 16ths; defaults to the cell center
    public boolean hasHitbox() { return hitbox.length>0; }
    public final float floorClearancePx;
    public float[][] supportBoxes(){ return supportHitbox!=null&&supportHitbox.length>0?supportHitbox:hitbox; }
    public boolean hasSupportSurface(){
        // A box counts only if it has at least five values and its fifth value is positive.
        for(float[] hb:supportBoxes()) if(hb.length>=5&&hb[4]>0f) return true;
        return false;
    }
    public int cellFaceMask() {
        FurnitureModel.Quad[] qs = quads;
        // Memoized by array identity, like hasTintedQuads.
        if (cellFaceMaskQuads != qs) {
            cellFaceMaskBits = computeCellFaceMask(qs);
            cellFaceMaskQuads = qs;
        }
        return cellFaceMaskBits;
    }
    private FurnitureModel.Quad[] cellFaceMaskQuads;
    private int cellFaceMaskBits;
    private static final float CELL_FACE_EPS = 0.05f;

    /** Bit {@code d} is set when the quads culled to direction {@code d} together cover the whole
     *  16x16 cell face. Memoized in {@link #cellFaceMask()} by the {@link #quads} array identity. */
    private static int computeCellFaceMask(FurnitureModel.Quad[] qs) {
        if (qs == null || qs.length == 0) return 0;
        int[][] rows = new int[6][];
        for (FurnitureModel.Quad q : qs) {
            // Only the cullFace index decides which face a quad belongs to; its position along the
            // face normal is not checked.
            int d = q.cullFace();
            if (d < 0 || d > 5 || q.vertices() == null || q.vertices().length < 3) continue;
            // Directions come in pairs by d>>1: 0-1 have their normal along Y, 2-3 along Z, 4-5
            // along X.
            int normalAxis = switch (d >> 1) { case 0 -> 1; case 1 -> 2; default -> 0; };
            // The other two axes span the face; for a Y normal they are Z then X.
            int a1 = (normalAxis + 1) % 3, a2 = (normalAxis + 2) % 3;
            float min1 = Float.MAX_VALUE, max1 = -Float.MAX_VALUE, min2 = Float.MAX_VALUE, max2 = -Float.MAX_VALUE;
            for (FurnitureModel.Vertex v : q.vertices()) {
                float c1 = axis(v, a1), c2 = axis(v, a2);
                if (c1 < min1) min1 = c1;
                if (c1 > max1) max1 = c1;
                if (c2 < min2) min2 = c2;
                if (c2 > max2) max2 = c2;
            }
            // Pixel i counts as covered when the quad spans [i, i+1], and the 0.05 slack absorbs
            // float drift. A quad from 3.98 to 8.02 covers pixels 4..7, and one from 0 to 16
            // covers 0..15.
            int lo1 = (int) Math.ceil(min1 - CELL_FACE_EPS), hi1 = (int) Math.floor(max1 + CELL_FACE_EPS) - 1;
            int lo2 = (int) Math.ceil(min2 - CELL_FACE_EPS), hi2 = (int) Math.floor(max2 + CELL_FACE_EPS) - 1;
            // Clamping keeps geometry that overhangs the cell from indexing past the 16 rows or
            // shifting past bit 15.
            lo1 = Math.max(0, lo1); hi1 = Math.min(15, hi1);
            lo2 = Math.max(0, lo2); hi2 = Math.min(15, hi2);
            if (lo1 > hi1 || lo2 > hi2) continue; // degenerate (straddling) or off-cell
            // One 16-entry row table per direction, allocated on first use; each int holds one bit
            // per pixel column of that row.
            int[] r = rows[d]; if (r == null) rows[d] = r = new int[16];
            int span = 0;
            for (int i = lo2; i <= hi2; i++) span |= 1 << i;
            // Coverage is OR-ed, so overlapping quads are harmless and several partial quads can
            // add up to a full face.
            for (int i = lo1; i <= hi1; i++) r[i] |= span;
        }
        int mask = 0;
        for (int d = 0; d < 6; d++) {
            int[] r = rows[d];
            if (r == null) continue;
            boolean full = true;
            // 0xFFFF is all 16 bits; a face counts as full only when every row is.
            for (int i = 0; i < 16 && full; i++) full = r[i] == 0xFFFF;
            if (full) mask |= 1 << d;
        }
        return mask;
    }
    private static float axis(FurnitureModel.Vertex v, int a) {
        return a == 0 ? v.x() : a == 1 ? v.y() : v.z();
    }
    private float[] cachedBounds;
    public boolean hasBreakTime() { return breakTimeTicks > 0; }

    public FurnitureModel(net.minecraft.class_2960 texture, FurnitureModel.Quad[] quads, float[][] hitbox,
                          int animType, int animDurationMs, boolean passable,
                          int breakTimeTicks, String breakTool,
                          net.minecraft.class_809 itemTransform, float[] center) {
        // baseQuads shares the constructor's array, so swapping quads later leaves it on the
        // original mesh. A null hitbox becomes empty, keeping hitbox non-null.
        this.texture = texture; this.quads = quads; this.baseQuads = quads; this.hitbox = hitbox != null ? hitbox : new float[0][];
        this.animType = animType; this.animDurationMs = animDurationMs;
        // Negative break times clamp to 0, meaning none. A blank tool becomes null, and others are
        // trimmed.
        this.passable = passable; this.breakTimeTicks = Math.max(0, breakTimeTicks);
        this.breakTool = breakTool == null || breakTool.isBlank() ? null : breakTool.trim();
        this.itemTransform = itemTransform;
        // A center of any length other than 3 falls back to the cell middle in 16ths.
        this.center = center != null && center.length == 3 ? center : new float[]{8, 8, 8};
        // Computed once from the constructor's quads; it does not follow later swaps of quads.
        this.floorClearancePx = floorClearance(quads);
    }

    public float[] bounds() {
        // Computed on the first call and never refreshed, so later swaps of quads do not change
        // the result.
        if (cachedBounds != null) return cachedBounds;
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        if (quads != null) for (FurnitureModel.Quad quad : quads) {
            if (quad == null || quad.vertices() == null) continue;
            for (FurnitureModel.Vertex v : quad.vertices()) {
                if (v == null) continue;
                minX = Math.min(minX, v.x()); maxX = Math.max(maxX, v.x());
                minY = Math.min(minY, v.y()); maxY = Math.max(maxY, v.y());
                minZ = Math.min(minZ, v.z()); maxZ = Math.max(maxZ, v.z());
            }
        }
        // If no vertex was seen, min stays above max, so a 0..1 box on each axis is returned
        // instead of infinities.
        if (minX > maxX) { minX = minY = minZ = 0f; maxX = maxY = maxZ = 1f; }
        cachedBounds = new float[]{minX, minY, minZ, maxX, maxY, maxZ};
        return cachedBounds;
    }

    private static float floorClearance(FurnitureModel.Quad[] quads) {
        if (quads == null || quads.length == 0) return 0f;
        float minY = Float.POSITIVE_INFINITY;
        for (FurnitureModel.Quad quad : quads) {
            if (quad == null || quad.vertices() == null) continue;
            for (FurnitureModel.Vertex vertex : quad.vertices()) {
                if (vertex != null) minY = Math.min(minY, vertex.y());
            }
        }
        // Only a lowest vertex from -0.5 to 0 inclusive gets clearance, lifting it to 0.1: minY 0
        // gives 0.1, and minY -0.5 gives 0.6. Meshes lower or higher than that, or with no
        // vertices, get 0.
        return minY >= -0.5f && minY <= 0f
            ? (0.1f - minY)
            : 0f;
    }
}
