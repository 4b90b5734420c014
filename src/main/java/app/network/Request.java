/*
 * Builds one request packet and decodes the reply to it. Each request gets a process-wide id when
 * constructed and collects tagged fields in a buffer through the put methods. toBytes() then
 * frames those fields behind the fixed header. parseResponse() turns the reply into an error
 * Event, or into an XmlMessage typed by the reply's command byte. The newProtocol flag changes
 * only how putString encodes text.
 */
package app.network;

import app.protocol.PacketReader;
import core.Message;
import xml.XmlUtils;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the dispatch server: int32 length, byte flags, int32 request id, byte command,
 * int32 session id, then tagged fields. The reply starts with the same ten bytes, then an int32
 * error code and an int32-length UTF-8 text: the error message, or the XML body.
 */
public class Request {
    /**
     * Shared by every request and atomic, so ids stay distinct across threads; the first id is 1.
     */
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);
    private static final Charset LEGACY = Charset.forName("windows-1251");

    public final int command;
    public boolean background;
    private final int requestId;
    private final int sessionId;
    private final boolean newProtocol;
    /**
     * Holds the field bytes only. toBytes reads what is here at the time it is called, so fields
     * put afterwards are not in the returned packet.
     */
    private final ByteArrayOutputStream fields = new ByteArrayOutputStream();

    public Request(int command, int sessionId, boolean newProtocol) {
        this.command = command;
        this.sessionId = sessionId;
        this.newProtocol = newProtocol;
        this.requestId = nextRequestId.getAndIncrement();
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Every field opens with two bytes, the tag and a type letter; write(int) keeps only the low
     * byte, so a tag must fit in 0 to 255.
     */
    private void tag(int tag, char type) {
        fields.write(tag);
        fields.write(type);
    }

    /**
     * Writes big-endian, one byte at a time: write keeps the low 8 bits of each shifted value, so
     * 0x01020304 becomes 01 02 03 04.
     */
    private void writeInt(int value) {
        fields.write(value >>> 24);
        fields.write(value >>> 16);
        fields.write(value >>> 8);
        fields.write(value);
    }

    public void putInt(int tag, int value) {
        tag(tag, 'I');
        writeInt(value);
    }

    public void putLong(int tag, long value) {
        tag(tag, 'L');
        // The high 32 bits go first, matching the big-endian order of writeInt.
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void putFloat(int tag, float value) {
        tag(tag, 'F');
        // Sent as the IEEE 754 bit pattern, not as text.
        writeInt(Float.floatToIntBits(value));
    }

    public void putBoolean(int tag, boolean value) {
        tag(tag, 'B');
        fields.write(value ? 1 : 0);
    }

    public void putIntArray(int tag, int[] values) {
        tag(tag, 'A');
        // The element count comes first, then each value as four bytes; an empty array is just a
        // count of 0.
        writeInt(values.length);
        for (int value : values) {
            writeInt(value);
        }
    }

    /** UTF-8 in the new protocol, windows-1251 before it. */
    public void putString(int tag, String value) {
        if (newProtocol) {
            putBytes(tag, 'S', value.getBytes(StandardCharsets.UTF_8));
        } else {
            putLegacyString(tag, value);
        }
    }

    public void putLegacyString(int tag, String value) {
        putBytes(tag, 'W', value.getBytes(LEGACY));
    }

    /**
     * The length is counted in bytes, not characters: a Cyrillic letter takes two bytes in UTF-8
     * and one in windows-1251.
     */
    private void putBytes(int tag, char type, byte[] bytes) {
        tag(tag, type);
        writeInt(bytes.length);
        fields.write(bytes, 0, bytes.length);
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(packet);
        // 14 is the header size (4 length + 1 flags + 4 request id + 1 command + 4 session id), so
        // the length covers the whole packet; with 10 field bytes it is 24.
        data.writeInt(14 + fields.size());
        // The flags byte is always 0 here.
        data.writeByte(0);
        data.writeInt(requestId);
        data.writeByte(command);
        data.writeInt(sessionId);
        fields.writeTo(data);
        return packet.toByteArray();
    }

    /** An error event for this request made here, not by the server. */
    public Event createError(String text) {
        Event event = new Event();
        event.type = command;
        // -1 is non-zero, so isError() holds and listeners treat this like an error from the
        // server.
        event.errorCode = -1;
        event.message = text;
        return event;
    }

    /** Reads the reply from its command byte on (the reader stands at byte 9). */
    public Event parseResponse(PacketReader reader) throws Exception {
        // Masking keeps command values above 127 positive.
        int type = reader.readByte() & 0xff;
        int errorCode = reader.readInt();
        String text = reader.readString();
        // For an error reply, the text is the message and a bare Event is returned without any XML
        // parsing.
        if (errorCode != 0) {
            Event event = new Event();
            event.type = type;
            event.errorCode = errorCode;
            event.message = text;
            return event;
        }
        // A blank body is not parsed and leaves root null, which is then handed to the XmlUtils
        // readers.
        Element root = text.trim().isEmpty() ? null : XmlUtils.parse(text);
        XmlMessage event;
        // The reply's command byte picks the typed subclass; any other command falls back to a
        // plain XmlMessage carrying only the text.
        switch (type) {
            case 25: {
                DriverInfoEvent info = new DriverInfoEvent();
                info.serverName = XmlUtils.getString(root, "ServerName", "");
                info.serverVersion = XmlUtils.getString(root, "ServerVersion", "");
                event = info;
                break;
            }
            case 33: {
                CostEvent cost = new CostEvent();
                cost.cost = XmlUtils.getIntOrDefault(root, "Cost", 0);
                event = cost;
                break;
            }
            case 16: {
                MenuEvent menu = new MenuEvent();
                menu.status = XmlUtils.getIntOrDefault(root, "Status", 0);
                event = menu;
                break;
            }
            case 14: {
                MessagesEvent messages = new MessagesEvent();
                for (Element e : XmlUtils.getElements(root, "Message")) {
                    messages.messages.add(Message.fromElement(e));
                }
                event = messages;
                break;
            }
            case 3: {
                BalanceMessage balance = new BalanceMessage();
                balance.balance = XmlUtils.getIntOrDefault(root, "Balance", 0);
                event = balance;
                break;
            }
            case 46: {
                DriverNameMessage name = new DriverNameMessage();
                name.driverName = XmlUtils.getString(root, "DriverName", "");
                event = name;
                break;
            }
            case 86: {
                StringListMessage list = new StringListMessage();
                for (Element e : XmlUtils.getElements(root, "S")) {
                    list.strings.add(e.getTextContent());
                }
                event = list;
                break;
            }
            default:
                event = new XmlMessage();
        }
        // Every branch ends here, so each result keeps the command and the raw XML alongside its
        // typed fields.
        event.type = type;
        event.xml = text;
        return event;
    }
}
