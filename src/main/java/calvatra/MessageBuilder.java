/*
 * Accumulates an error message from a starting text and appended parts. append returns the same
 * builder so calls chain, and toString gives the text so far.
 */
package calvatra;

/** Builds an error message piece by piece. */
public class MessageBuilder {

    private final StringBuilder text;

    private MessageBuilder(String start) {
        this.text = new StringBuilder(start);
    }

    public static MessageBuilder begin(String start) {
        return new MessageBuilder(start);
    }

    public MessageBuilder append(String part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
