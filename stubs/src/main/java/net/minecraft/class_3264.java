// Stand-in for Minecraft 1.21.1's net.minecraft.resource.ResourceType (intermediary class_3264):
// client resources (assets/) or server data (data/).
package net.minecraft;

/** Stand-in for ResourceType. */
public enum class_3264 {
    field_14188("assets"), // CLIENT_RESOURCES
    field_14190("data"); // SERVER_DATA

    private final String directory;

    class_3264(String directory) { this.directory = directory; }

    public String method_14413() { return directory; } // getDirectory
}
