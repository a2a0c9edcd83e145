// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.widget.ButtonWidget (intermediary class_4185):
// a button that runs its press action when clicked, and its builder.
package net.minecraft;

/** Stand-in for ButtonWidget. */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_4185.class_7840 method_46430(class_2561 message, class_4185.class_4241 onPress) { // builder
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25348(double mx, double my) { onPress.onPress(this); } // onClick

    /** Stand-in for ButtonWidget$PressAction. */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Stand-in for ButtonWidget$Builder: position and size default to 0,0 and 150x20. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46433(int x, int y) { // position
            this.x = x;
            this.y = y;
            return this;
        }

        public class_7840 method_46437(int width, int height) { // size
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46434(int x, int y, int width, int height) { // dimensions
            return method_46433(x, y).method_46437(width, height);
        }

        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); } // build
    }
}
