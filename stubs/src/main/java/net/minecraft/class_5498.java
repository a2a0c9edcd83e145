// Stand-in for Minecraft 1.21.1's net.minecraft.client.option.Perspective (intermediary class_5498):
// first person, third person from behind, third person from the front.
package net.minecraft;

/** Stand-in for Perspective. */
public enum class_5498 {
    field_26664, // FIRST_PERSON
    field_26665, // THIRD_PERSON_BACK
    field_26666; // THIRD_PERSON_FRONT

    public boolean method_31034() { return this == field_26664; } // isFirstPerson

    public boolean method_31035() { return this == field_26666; } // isFrontView
}
