/*
 * Argument checks that throw IllegalArgumentException with the given message when false.
 */
package com.altetra.insight;

final class Preconditions {
    private Preconditions() {
    }

    static void checkArgument(boolean expression, String message) {
        if (!expression)
            throw new IllegalArgumentException(message);
    }
}
