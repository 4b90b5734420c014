package app.network;

/** A reply whose body is XML text (possibly empty); the typed replies add what they parse from it. */
public class XmlMessage extends Event {
    public String xml;
}
