// Stand-in for Mojang Brigadier's CommandSyntaxException: a refused command line with reason and position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT_AMOUNT = 10;

    private final String reason;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String reason) {
        this(reason, null, -1);
    }

    public CommandSyntaxException(String reason, String input, int cursor) {
        // No stack trace is recorded, while Brigadier records one unless its
        // ENABLE_COMMAND_STACK_TRACES switch is off.
        super(reason, null, false, false);
        this.reason = reason;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? reason : reason + " at position " + cursor + ": " + context;
    }

    public String getRawMessage() {
        return reason;
    }

    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder sb = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            sb.append("...");
        }
        sb.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        sb.append("<--[HERE]");
        return sb.toString();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
