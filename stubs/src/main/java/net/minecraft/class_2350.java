// Stand-in for Minecraft 1.21.1's net.minecraft.util.math.Direction (intermediary class_2350):
// the six directions with their ids, offsets and axes.
package net.minecraft;

/** Stand-in for Direction. */
public enum class_2350 implements class_3542 {
    field_11033(0, 1, 0, -1, 0, "down"), // DOWN
    field_11036(1, 0, 0, 1, 0, "up"), // UP
    field_11043(2, 3, 0, 0, -1, "north"), // NORTH
    field_11035(3, 2, 0, 0, 1, "south"), // SOUTH
    field_11039(4, 5, -1, 0, 0, "west"), // WEST
    field_11034(5, 4, 1, 0, 0, "east"); // EAST

    private final int id;
    private final int opposite;
    private final class_2382 vector;
    private final String name;

    class_2350(int id, int opposite, int dx, int dy, int dz, String name) {
        this.id = id;
        this.opposite = opposite;
        this.vector = new class_2382(dx, dy, dz);
        this.name = name;
    }

    public static class_2350 method_10143(int id) { return values()[Math.floorMod(id, 6)]; } // byId

    public int method_10146() { return id; } // getId

    public int method_10148() { return vector.method_10263(); } // getOffsetX

    public int method_10164() { return vector.method_10264(); } // getOffsetY

    public int method_10165() { return vector.method_10260(); } // getOffsetZ

    public class_2382 method_10163() { return vector; } // getVector

    public class_2350 method_10153() { return values()[opposite]; } // getOpposite

    public class_2350 method_10170() { // rotateYClockwise
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public class_2350 method_10160() { // rotateYCounterclockwise
        return switch (this) {
            case field_11043 -> field_11039;
            case field_11039 -> field_11035;
            case field_11035 -> field_11034;
            case field_11034 -> field_11043;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public class_2350.class_2351 method_10166() { // getAxis
        return id < 2 ? class_2351.field_11052 : id < 4 ? class_2351.field_11051 : class_2351.field_11048;
    }

    @Override
    public String method_15434() { return name; } // asString

    /** Stand-in for Direction$Axis. */
    public enum class_2351 implements class_3542 {
        field_11048, // X
        field_11052, // Y
        field_11051; // Z

        public boolean method_10179() { return this != field_11052; } // isHorizontal

        @Override
        public String method_15434() { return this == field_11048 ? "x" : this == field_11052 ? "y" : "z"; } // asString
    }
}
