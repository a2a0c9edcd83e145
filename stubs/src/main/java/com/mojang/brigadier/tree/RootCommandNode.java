// Stand-in for Mojang Brigadier's RootCommandNode: the nameless top of the command tree.
package com.mojang.brigadier.tree;

/**
 * Prints as RootCommandNode<> through the inherited toString. Brigadier's root prints <root>.
 */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, s -> true);
    }

    @Override
    public String getUsageText() {
        return "";
    }
}
