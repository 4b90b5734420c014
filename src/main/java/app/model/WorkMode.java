/*
 * Two shift states; reordering the constants changes their ordinals.
 */
package app.model;

/** Whether the driver is on shift: ordinal 0 not working, 1 working. */
public enum WorkMode {
    NOT_WORKING,
    WORKING
}
