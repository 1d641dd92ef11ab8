/*
 * Value object pairing a required payload with a priority. Equality compares both fields, the hash
 * mixes both with the 1000003 multiplier, and the text form shows a fixed null code.
 */
package app.event;

public final class Event extends ClickRouter {
    public final Object payload;
    public final Priority priority;

    public Event(Object obj, Priority priority) {
        if (obj != null) {
            this.payload = obj;
            this.priority = priority;
            return;
        }
        throw new NullPointerException("Null payload");
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ClickRouter) {
            ClickRouter clickRouter = (ClickRouter) obj;
            Event event = (Event) clickRouter;
            event.getClass();
            if (this.payload.equals(event.payload) && this.priority.equals(event.priority)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // (1000003 ^ 0) * 1000003 is a constant. The payload hash is XORed with it, the result is
        // multiplied by 1000003, then XORed with the priority hash.
        return ((this.payload.hashCode() ^ ((1000003 ^ 0) * 1000003)) * 1000003) ^ this.priority.hashCode();
    }

    @Override
    public final String toString() {
        // code is printed as the literal null because this class holds no code field.
        return "Event{code=null, payload=" + this.payload + ", priority=" + this.priority + "}";
    }
}
