package core;

/** One item of a list the driver chooses from, such as an additional service. */
public class Choice {
    public int id;
    public String name;
    public int state;
    public long timestamp;
}
