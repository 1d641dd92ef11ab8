/*
 * Abstract class with no members; it can only be subclassed, never instantiated.
 */
package app.event;

public abstract class ClickRouter {
}
