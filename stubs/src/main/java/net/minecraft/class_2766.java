// Stand-in for Minecraft 1.21.1's net.minecraft.block.enums.NoteBlockInstrument (intermediary class_2766):
// the note block instruments.
package net.minecraft;

/** Stand-in for NoteBlockInstrument. */
public enum class_2766 implements class_3542 {
    field_12648, // HARP
    field_12653, // BASEDRUM
    field_12643, // SNARE
    field_12645, // HAT
    field_12651, // BASS
    field_12650, // FLUTE
    field_12644, // BELL
    field_12654, // GUITAR
    field_12647, // CHIME
    field_12655, // XYLOPHONE
    field_18284, // IRON_XYLOPHONE
    field_18285, // COW_BELL
    field_18286, // DIDGERIDOO
    field_18287, // BIT
    field_18288, // BANJO
    field_18289; // PLING

    private static final String[] NAMES = {"harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar", "chime",
            "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling"};

    @Override
    public String method_15434() { return NAMES[ordinal()]; } // asString
}
