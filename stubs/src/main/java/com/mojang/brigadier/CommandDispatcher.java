// Stand-in for Mojang Brigadier's CommandDispatcher: registers command trees and parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Returns the node the root now holds under that name, which after a merge is the earlier
     * node; Brigadier returns the newly built one.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // After a merge the live node is the one already in the tree.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;

        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ARGUMENT_SEPARATOR) {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = matchLiteral(node, reader, source);
            CommandSyntaxException firstError = null;

            if (next == null) {
                // Commits to the first argument child that parses, and never goes back to other
                // children when a later token fails; Brigadier follows every relevant child and
                // keeps the best parse.
                for (CommandNode<S> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                        continue;
                    }
                    reader.setCursor(start);
                    try {
                        Object value = argument.parse(reader);
                        if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
                            throw reader.error("Expected whitespace to end one argument, but found trailing data");
                        }
                        arguments.put(argument.getName(), value);
                        next = argument;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (firstError == null) {
                            firstError = e;
                        }
                    }
                }
            }

            if (next == null) {
                if (firstError != null) {
                    throw firstError;
                }
                reader.setCursor(start);
                throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
            }
            node = next;
        }

        if (node.getCommand() == null) {
            throw reader.error("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    // Returns the usable literal child equal to the next token and moves past it, or null.
    private CommandNode<S> matchLiteral(CommandNode<S> node, StringReader reader, S source) {
        int start = reader.getCursor();
        int end = reader.getString().indexOf(ARGUMENT_SEPARATOR, start);
        String token = reader.getString().substring(start, end < 0 ? reader.getTotalLength() : end);
        CommandNode<S> child = node.getChild(token);
        if (child instanceof LiteralCommandNode<S> && child.canUse(source)) {
            reader.setCursor(start + token.length());
            return child;
        }
        return null;
    }
}
