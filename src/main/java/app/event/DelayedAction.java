package app.event;

public enum DelayedAction {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
