// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.VertexFormats (intermediary class_290):
// the vertex layouts the mod's layers use.
package net.minecraft;

/** Stand-in for VertexFormats. */
public class class_290 {
    public static final class_293 field_1592 = new class_293("POSITION", 0, class_296.field_52107); // POSITION
    public static final class_293 field_1576 = new class_293("POSITION_COLOR", 0, class_296.field_52107, class_296.field_52108); // POSITION_COLOR
    public static final class_293 field_1575 = new class_293("POSITION_TEXTURE_COLOR", 0, class_296.field_52107, class_296.field_52109, class_296.field_52108); // POSITION_TEXTURE_COLOR
    public static final class_293 field_29337 = new class_293("POSITION_COLOR_NORMAL", 1, class_296.field_52107, class_296.field_52108, class_296.field_52112); // LINES
    public static final class_293 field_1590 = new class_293("BLOCK", 1, class_296.field_52107, class_296.field_52108, class_296.field_52109,
            class_296.field_52111, class_296.field_52112); // POSITION_COLOR_TEXTURE_LIGHT_NORMAL
    public static final class_293 field_1580 = new class_293("NEW_ENTITY", 1, class_296.field_52107, class_296.field_52108, class_296.field_52109,
            class_296.field_52110, class_296.field_52111, class_296.field_52112); // POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL
}
