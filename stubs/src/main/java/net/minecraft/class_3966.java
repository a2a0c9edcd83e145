// Stand-in for Minecraft 1.21.1's net.minecraft.util.hit.EntityHitResult (intermediary class_3966):
// a hit on an entity.
package net.minecraft;

/** Stand-in for EntityHitResult. */
public class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity) {
        super(entity.method_19538());
        this.entity = entity;
    }

    public class_3966(class_1297 entity, class_243 pos) {
        super(pos);
        this.entity = entity;
    }

    public class_1297 method_17782() { return entity; } // getEntity

    @Override
    public class_239.class_240 method_17783() { return class_240.field_1331; } // getType
}
