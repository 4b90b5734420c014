package core;

/** An order: proposed to the driver or taken by them. */
public class Order {
    public int id;
    public int revision;
}
