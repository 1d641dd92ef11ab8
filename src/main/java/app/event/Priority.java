/*
 * Three event priority constants; their declared order fixes each one's ordinal.
 */
package app.event;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
