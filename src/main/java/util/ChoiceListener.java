/*
 * Receives the index of the item picked in a ChoiceDialog.
 */
package util;

public interface ChoiceListener {
    void onChoice(int selectedIdx);
}
