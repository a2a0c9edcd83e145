// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.model.json.JsonUnbakedModel (intermediary class_793):
// a model read from JSON text.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Stand-in for JsonUnbakedModel. */
public class class_793 implements class_1100 {
    private final JsonObject json;

    private class_793(JsonObject json) { this.json = json; }

    public static class_793 method_3430(String text) { return new class_793(JsonParser.parseString(text).getAsJsonObject()); } // deserialize

    /** Stand-in only: the JSON it was read from. */
    public JsonObject json() { return json; }
}
