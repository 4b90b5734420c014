/*
 * Plain holder of an id, a name and a state, whose label stateName gives for states 0 to 3.
 */
package core;

/** One item of a list the driver chooses from, such as an additional service. */
public class Choice {
    public int id;
    public String name;
    /**
     * Services loaded by AppState start at 0.
     */
    public int state;
    public long timestamp;

    private static final String[] STATE_NAMES = {"Не выбрано", "Выбрано", "Предпочтительно", "Исключено"};

    /** The label of a state: 0 to 3, as ChoiceAdapter cycles them. */
    public static String stateName(int state) {
        // Out-of-range states such as -1 or 4 give an empty label instead of throwing.
        return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : "";
    }
}
