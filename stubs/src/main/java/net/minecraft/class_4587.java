// Stand-in for Minecraft 1.21.1's net.minecraft.client.util.math.MatrixStack (intermediary class_4587):
// a stack of position and normal matrices (JOML).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for MatrixStack. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.addLast(new class_4665(new Matrix4f(), new Matrix3f())); }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); } // translate

    public void method_46416(float x, float y, float z) { stack.getLast().position.translate(x, y, z); } // translate

    public void method_22905(float x, float y, float z) { // scale
        class_4665 e = stack.getLast();
        e.position.scale(x, y, z);
        // Uniform scale is tested here on the signed values, while Minecraft compares absolute
        // values and scales normals by the signs; so scale(2, -2, 2) takes the else branch in this
        // stub and scales normals by (0.5, -0.5, 0.5).
        if (x == y && y == z) {
            if (x < 0) e.normal.scale(-1);
        } else {
            e.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void method_22907(Quaternionf q) { // multiply
        class_4665 e = stack.getLast();
        e.position.rotate(q);
        e.normal.rotate(q);
    }

    public void method_34425(Matrix4f m) { // multiplyPositionMatrix
        class_4665 e = stack.getLast();
        e.position.mul(m);
        e.normal.mul(new Matrix3f(m).invert().transpose());
    }

    public void method_22903() { // push
        class_4665 e = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(e.position), new Matrix3f(e.normal)));
    }

    public void method_22909() { stack.removeLast(); } // pop

    public class_4587.class_4665 method_23760() { return stack.getLast(); } // peek

    public boolean method_22911() { return stack.size() == 1; } // isEmpty

    /** Stand-in for MatrixStack$Entry. */
    public static final class class_4665 {
        /**
         * Entry here holds only the two matrices, without the flag Minecraft's MatrixStack.Entry
         * keeps to mark when normals can skip renormalising.
         */
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        public Matrix4f method_23761() { return position; } // getPositionMatrix

        public Matrix3f method_23762() { return normal; } // getNormalMatrix
    }
}
