// Stand-in for Minecraft 1.21.1's net.minecraft.block.AbstractBlock (intermediary class_4970):
// a block's settings and its overridable shape/opacity rules.
package net.minecraft;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

/** Stand-in for AbstractBlock. */
public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) { this.settings = settings; }

    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_4970.class_2251, B> factory) { // createCodec
        return new MapCodec<>() { };
    }

    /**
     * Returns null here, whereas the game declares this abstract so that each block supplies its
     * own codec.
     */
    protected MapCodec<? extends class_2248> method_53969() { return null; } // getCodec

    protected int method_9505(class_2680 state, class_1922 world, class_2338 pos) { // getOpacity
        return state.method_26216(world, pos) ? 15 : settings.opaque ? 1 : 0;
    }

    protected boolean method_9522(class_2680 state, class_2680 stateFrom, class_2350 direction) { return false; } // isSideInvisible

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { // getOutlineShape
        return settings.air ? class_259.method_1073() : class_259.method_1077();
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { // getCollisionShape
        return settings.collidable ? state.method_26172(world, pos, context) : class_259.method_1073();
    }

    protected class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) { // getCullingShape
        return state.method_26172(world, pos, class_3726.method_16194());
    }

    protected class_2464 method_9604(class_2680 state) { return settings.air ? class_2464.field_11455 : class_2464.field_11458; } // getRenderType

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) { // onUse
        return class_1269.field_5811;
    }

    /** Stand-in for AbstractBlock$Settings. */
    public static class class_2251 {
        boolean collidable = true;
        boolean opaque = true;
        boolean replaceable;
        boolean air;
        float hardness;
        float resistance;
        class_3619 pistonBehavior = class_3619.field_15974;

        public static class_4970.class_2251 method_9637() { return new class_2251(); } // create

        public class_4970.class_2251 method_9634() { collidable = false; opaque = false; return this; } // noCollision

        public class_4970.class_2251 method_22488() { opaque = false; return this; } // nonOpaque

        public class_4970.class_2251 method_9629(float hardness, float resistance) { // strength
            this.hardness = hardness;
            this.resistance = resistance;
            return this;
        }

        /**
         * Ignored here, as is noBlockBreakParticles below. The game clears the block's loot table
         * and turns off its break particles.
         */
        public class_4970.class_2251 method_42327() { return this; } // dropsNothing

        public class_4970.class_2251 method_45477() { return this; } // noBlockBreakParticles

        public class_4970.class_2251 method_50012(class_3619 behavior) { pistonBehavior = behavior; return this; } // pistonBehavior

        public class_4970.class_2251 method_51371() { replaceable = true; return this; } // replaceable

        /**
         * Also makes the block replaceable, non-collidable and non-opaque, which the game's air()
         * leaves to separate calls.
         */
        public class_4970.class_2251 method_26250() { air = true; replaceable = true; return method_9634(); } // air
    }

    /** Stand-in for AbstractBlock$AbstractBlockState: a block with its property values. */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 owner, java.util.Map<class_2769<?>, Comparable<?>> values) { super(owner, values); }

        public class_2248 method_26204() { return owner; } // getBlock

        public boolean method_27852(class_2248 block) { return owner == block; } // isOf

        public boolean method_26215() { return owner.settings.air; } // isAir

        public boolean method_26225() { return owner.settings.opaque; } // isOpaque

        public boolean method_45474() { return owner.settings.replaceable; } // isReplaceable

        public int method_26193(class_1922 world, class_2338 pos) { return owner.method_9505((class_2680) this, world, pos); } // getOpacity

        public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) { // getOutlineShape
            return owner.method_9530((class_2680) this, world, pos, context);
        }

        public class_265 method_26220(class_1922 world, class_2338 pos) { // getCollisionShape
            return owner.method_9549((class_2680) this, world, pos, class_3726.method_16194());
        }

        public boolean method_26216(class_1922 world, class_2338 pos) { // isOpaqueFullCube
            return owner.settings.opaque && class_2248.method_9614(owner.method_9571((class_2680) this, world, pos));
        }

        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) { // isSideSolidFullSquare
            // A side counts only when a single box spans the whole face. The game tests the
            // shape's face as one, so faces covered jointly by several boxes pass there but not
            // here.
            for (class_238 b : method_26220(world, pos).method_1090()) {
                boolean covers = switch (side.method_10166()) {
                    case field_11048 -> b.field_1322 <= 0 && b.field_1325 >= 1 && b.field_1321 <= 0 && b.field_1324 >= 1
                            && (side.method_10148() > 0 ? b.field_1320 >= 1 : b.field_1323 <= 0);
                    case field_11052 -> b.field_1323 <= 0 && b.field_1320 >= 1 && b.field_1321 <= 0 && b.field_1324 >= 1
                            && (side.method_10164() > 0 ? b.field_1325 >= 1 : b.field_1322 <= 0);
                    case field_11051 -> b.field_1323 <= 0 && b.field_1320 >= 1 && b.field_1322 <= 0 && b.field_1325 >= 1
                            && (side.method_10165() > 0 ? b.field_1324 >= 1 : b.field_1321 <= 0);
                };
                if (covers) return true;
            }
            return false;
        }

        public class_2464 method_26217() { return owner.method_9604((class_2680) this); } // getRenderType

        public class_1269 method_55780(class_1937 world, class_1657 player, class_3965 hit) { // onUse
            return owner.method_55766((class_2680) this, world, hit.method_17777(), player, hit);
        }
    }
}
