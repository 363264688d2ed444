package unnamed;

/**
 * Reusable text for labels: Game.textBuffer (clear, append) and Game.scoreLabel (reset, setNumber)
 * are both of this type and are drawn by Game.drawText. A '|' in the text starts a new line.
 */
final class TextBuffer {
    private final StringBuilder text = new StringBuilder();

    void clear() {
        // setLength(0) keeps the builder's capacity, so reusing the buffer every frame does not
        // reallocate.
        text.setLength(0);
    }

    /** Same as clear(), the name the score label uses. */
    void reset() {
        text.setLength(0);
    }

    /** Replaces the text with the number. */
    void setNumber(final int number) {
        text.setLength(0);
        // For example, -42 gives "-42".
        text.append(number);
    }

    TextBuffer append(final String s) {
        text.append(s);
        return this;
    }

    TextBuffer append(final int n) {
        text.append(n);
        return this;
    }

    public String toString() {
        // A new String on each call.
        return text.toString();
    }
}
