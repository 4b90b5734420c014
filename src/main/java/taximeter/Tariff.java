package taximeter;

/** A tariff the fare is counted by. */
public class Tariff {
    public int id;
}
