package com.talsatra.documentunderstanding.google;

import java.util.Map;

/**
 * Thrown when a processor id cannot be resolved. The type tells which step failed; any error data
 * Google returned is kept in the message.
 */
public class ProcessorIdResolutionException extends Exception {

    public enum Type {
        IO,
        LIST_PROCESSORS,
        CREATE_PROCESSOR
    }

    private final Type type;

    public ProcessorIdResolutionException(Throwable cause, Type type) {
        this(cause, type, null);
    }

    public ProcessorIdResolutionException(Throwable cause, Type type, Map<String, Object> errorData) {
        super(buildMessage(cause, type, errorData), cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    private static String buildMessage(Throwable cause, Type type, Map<String, Object> errorData) {
        StringBuilder message = new StringBuilder("Unable to resolve the Google processor (").append(type).append(")");
        if (cause != null && cause.getMessage() != null) {
            message.append(": ").append(cause.getMessage());
        }
        if (errorData != null && !errorData.isEmpty()) {
            message.append(" ").append(errorData);
        }
        return message.toString();
    }
}
