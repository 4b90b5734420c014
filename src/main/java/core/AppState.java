package core;

import app.model.WorkMode;
import taximeter.Tariff;
import xml.XmlUtils;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * What the app knows of the driver, the orders and the server. The server's {@code <State>}
 * replies fill it through load(); the screens set the rest.
 */
public class AppState {
    public boolean connected;
    public boolean connectionDisabled;
    public boolean registered;
    public int sessionId;
    public int userId;
    public String serverName;
    public String serverVersion;

    public WorkMode workMode = WorkMode.NOT_WORKING;
    public int status;
    public int subStatus;
    public int queueNumber;
    public Tariff tariff;
    public int filterRadius;
    public int filterFlags;
    public int filterMask;
    public FormData documents = new FormData("Documents");

    public Order currentOrder;
    public ArrayList<Order> orders = new ArrayList<Order>();
    public ArrayList<Choice> additionalServices = new ArrayList<Choice>();

    public boolean shiftsEnabled;
    public ArrayList<Trip> timetable;
    public ArrayList<Trip> timeTableDays;
    public ArrayList<Trip> timeTableShifts;
    public ArrayList<Trip> timeTableEntries;
    public int minSessionHours;
    public int maxAlienSessionHours;
    /** The pair of sessions the driver picked, and the one they act on. */
    public Trip firstTrip;
    public Trip secondTrip;
    public Trip currentTrip;
    public Integer selectedTripAction;
    public Trip pendingTripRequest;

    /** Reads each child of a {@code <State>} reply that is present; absent ones stay as they are. */
    public void load(Element state) {
        sessionId = XmlUtils.getIntOrDefault(state, "SessionId", sessionId);
        userId = XmlUtils.getIntOrDefault(state, "UserId", userId);
        shiftsEnabled = XmlUtils.getIntOrDefault(state, "ShiftsEnabled", shiftsEnabled ? 1 : 0) != 0;
    }

    /** The ids of the additional services the driver offers. */
    public int[] getServiceIds() {
        int[] ids = new int[additionalServices.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = additionalServices.get(i).id;
        }
        return ids;
    }

    /** Every order filter the server knows, turned on. */
    public int getAllFilterFlags() {
        return filterMask;
    }

    /** The driver's filters, of those the server knows. */
    public int getFilterMask() {
        return filterFlags & filterMask;
    }
}
