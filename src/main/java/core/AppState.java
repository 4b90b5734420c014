/*
 * Holds the app-wide model as public fields that App and the screens read and write directly. The
 * constructor restores the region id and custom settings from the preferences App passes, and
 * save() writes only those two back. load() merges a server State element: each child present
 * replaces its field, while absent ones keep the old value. Some lists are rebuilt in place, some
 * replaced by a new object, and the chat and new messages are merged by id. The remaining methods
 * are lookups and derived values over those fields.
 */
package core;

import android.content.SharedPreferences;

import app.model.WorkMode;
import app.util.PluralUtils;
import app.xml.XmlWriter;
import taximeter.Tariff;
import xml.XmlUtils;

import data.NameValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * What the app knows of the driver, the orders and the server. The server's {@code <State>}
 * replies fill it through load(); the screens set the rest.
 */
public class AppState {
    private final SharedPreferences preferences;

    public boolean connected;
    public boolean connectionDisabled;
    public boolean registered;
    public int sessionId;
    public int userId;
    public String serverName;
    public String serverVersion;

    /**
     * load never changes this; screens set it.
     */
    public WorkMode workMode = WorkMode.NOT_WORKING;
    public int status;
    public int subStatus;
    public int queueNumber;
    /**
     * Not read by load; only the tariffs list is.
     */
    public Tariff tariff;
    public int filterRadius;
    public int filterFlags;
    public int filterMask;
    /**
     * A new FormData named Documents, never replaced by load.
     */
    public FormData documents = new FormData("Documents");

    /** The order proposed to the driver, shown by ProposedOrder. */
    public Order currentOrder;
    /** The proposed order App last opened ProposedOrder for, so that each is opened once. */
    public int shownOrderId;
    /**
     * load assigns a new list, so a reference to the old list held elsewhere does not see the
     * server's update.
     */
    public ArrayList<Order> orders = new ArrayList<Order>();
    public ArrayList<Order> availableOrders = new ArrayList<Order>();
    public int selectedOrderId;
    public ArrayList<Tariff> tariffs = new ArrayList<Tariff>();
    public boolean askCostOnComplete;
    public boolean cancelEnabled;
    public boolean orderActionsEnabled;
    public int qrPaymentMode;
    public boolean alwaysShortView;
    public boolean shortViewActive;
    /**
     * Kept at 5 until a reply carries DefaultWaitMinutes.
     */
    public int defaultWaitMinutes = 5;
    /** The dispatcher's phone. */
    public String phone;
    public boolean roadsideOrdersEnabled;
    public RouteRequest routeRequest;
    public String paymentUrl;
    /** The order paymentUrl was fetched for. */
    public int paymentUrlOrderId;
    /** The order the driver is taking, between ProposedOrder and Interval's reply. */
    public int pendingOrderId;
    public int countdownSeconds = 30;
    public String extraUnit = "";
    public boolean refreshPending;
    /** Minutes to arrival the driver may promise. */
    public int[] intervals = new int[0];
    public String pendingPayment;
    public String pendingPurchase;
    public boolean paymentInProgress;
    /**
     * load rebuilds these in place with every state 0, so choices made on screen are lost when a
     * reply carries AdditionalServices.
     */
    public ArrayList<Choice> additionalServices = new ArrayList<Choice>();

    public boolean configOpen;
    public CustomSettings customSettings = new CustomSettings();
    public RegionItem regionInfo;
    public int regionId;
    public boolean regionChanged;
    public boolean plannedWorkEnd;
    public int plannedWorkEndStep;

    /**
     * Shown until a reply carries Currency.
     */
    public String currency = "₽";
    public boolean transfersEnabled;
    /** The commission on a transfer: a percentage when not 0, else a fixed sum; negative if not set. */
    public int commissionPercent;
    public int commissionFixed;
    /** The unlimited plans as XML, a root holding one Unlimit element each; empty when there are none. */
    public String unlimitDescriptions;
    public Date selectedDate;

    public boolean shiftsEnabled;
    public String brigadierPhone;
    /**
     * These four stay null until assigned elsewhere; load never fills them.
     */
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

    /** The chat, oldest message first; chatUpdated is set when a reply has changed it. */
    public ArrayList<Message> chatMessages = new ArrayList<Message>();
    /**
     * Unread is this minus readChatMessageCount, clamped at 0 by getUnreadChatCount.
     */
    public int chatMessageCount;
    public int readChatMessageCount;
    public boolean chatUpdated;
    public boolean chatActive;
    public boolean chatReloadRequested;
    public ArrayList<String> chatTemplates = new ArrayList<String>();
    public ArrayList<Message> messages = new ArrayList<Message>();
    public int dispatcherMessageCount;
    /** Dispatcher messages the driver has not seen yet. */
    public ArrayList<Message> newMessages = new ArrayList<Message>();
    public boolean newMessagesShown;
    public String[] corpInfoItems;
    public String instruction;
    public ArrayList<NameValue> leaderboard = new ArrayList<NameValue>();

    /** Restores what save() kept: the region and the custom settings. */
    public AppState(SharedPreferences preferences) {
        this.preferences = preferences;
        // 0 when no region has been saved.
        regionId = preferences.getInt("regionId", 0);
        try {
            String saved = preferences.getString("customSettings", "");
            // An empty saved string is skipped. A parse failure is reported and leaves the custom
            // settings empty.
            if (!saved.isEmpty()) {
                readCustomSettings(XmlUtils.parse(saved));
            }
        } catch (Exception e) {
            Dialogs.exception(this, "Saved custom settings", e);
        }
    }

    /** A child element per value: its name and its text. */
    private void readCustomSettings(Element settings) {
        // Cleared first so names missing from the new element do not linger. Text and comment
        // nodes are skipped, and a repeated name keeps its last value: A=1 then A=2 gives A=2.
        customSettings.values.clear();
        for (Node n = settings.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                customSettings.values.put(n.getNodeName(), n.getTextContent());
            }
        }
    }

    public void save() {
        XmlWriter writer = new XmlWriter();
        customSettings.write(writer);
        // apply() writes in the background. A regionId set by load is only kept once save() is
        // called.
        preferences.edit().putInt("regionId", regionId).putString("customSettings", writer.getXml()).apply();
    }

    /** The driver status of one on line and free for orders. */
    public int getFreeStatus() {
        // Always 1.
        return 1;
    }

    /** Reads each child of a {@code <State>} reply that is present; absent ones stay as they are. */
    public void load(Element state) throws Exception {
        // The current value is passed as the default, so an absent child leaves the field
        // unchanged.
        sessionId = XmlUtils.getIntOrDefault(state, "SessionId", sessionId);
        userId = XmlUtils.getIntOrDefault(state, "UserId", userId);
        shiftsEnabled = readFlag(state, "ShiftsEnabled", shiftsEnabled);
        brigadierPhone = XmlUtils.getString(state, "BrigadierPhone", brigadierPhone);
        currency = XmlUtils.getString(state, "Currency", currency);
        transfersEnabled = readFlag(state, "TransfersEnabled", transfersEnabled);
        commissionPercent = XmlUtils.getIntOrDefault(state, "CommissionPercent", commissionPercent);
        commissionFixed = XmlUtils.getIntOrDefault(state, "CommissionFixed", commissionFixed);
        Element unlimits = XmlUtils.getElement(state, "UnlimitDescriptions");
        if (unlimits != null) {
            // An UnlimitDescriptions element with no Unlimit child sets "" instead of keeping the
            // old plans.
            unlimitDescriptions = XmlUtils.getElements(unlimits, "Unlimit").isEmpty() ? "" : XmlUtils.toXml(unlimits);
        }
        status = XmlUtils.getIntOrDefault(state, "Status", status);
        Element taken = XmlUtils.getElement(state, "Orders");
        if (taken != null) {
            orders = readOrders(taken);
        }
        Element tariffList = XmlUtils.getElement(state, "Tariffs");
        if (tariffList != null) {
            // Cleared in place, unlike orders, so holders of this list see the new tariffs.
            tariffs.clear();
            for (Element e : XmlUtils.getElements(tariffList, "Tariff")) {
                tariffs.add(Tariff.fromElement(e));
            }
        }
        askCostOnComplete = readFlag(state, "AskCostOnComplete", askCostOnComplete);
        cancelEnabled = readFlag(state, "CancelEnabled", cancelEnabled);
        orderActionsEnabled = readFlag(state, "OrderActionsEnabled", orderActionsEnabled);
        qrPaymentMode = XmlUtils.getIntOrDefault(state, "QrPaymentMode", qrPaymentMode);
        alwaysShortView = readFlag(state, "AlwaysShortView", alwaysShortView);
        defaultWaitMinutes = XmlUtils.getIntOrDefault(state, "DefaultWaitMinutes", defaultWaitMinutes);
        phone = XmlUtils.getString(state, "Phone", phone);
        roadsideOrdersEnabled = readFlag(state, "RoadsideOrdersEnabled", roadsideOrdersEnabled);
        Element services = XmlUtils.getElement(state, "AdditionalServices");
        if (services != null) {
            additionalServices.clear();
            for (Element e : XmlUtils.getElements(services, "Service")) {
                Choice service = new Choice();
                // The service's state is left at 0 by the new Choice.
                service.id = XmlUtils.getInt(e, "Id");
                service.name = XmlUtils.getString(e, "Name", "");
                additionalServices.add(service);
            }
        }
        Element proposed = XmlUtils.getElement(state, "CurrentOrder");
        if (proposed != null) {
            // A CurrentOrder without an Order child clears the proposal; an absent CurrentOrder
            // keeps it.
            currentOrder = XmlUtils.getElement(proposed, "Order") == null ? null : Order.fromElement(XmlUtils.getElement(proposed, "Order"));
        }
        Element available = XmlUtils.getElement(state, "AvailableOrders");
        if (available != null) {
            availableOrders = readOrders(available);
        }
        countdownSeconds = XmlUtils.getIntOrDefault(state, "CountdownSeconds", countdownSeconds);
        extraUnit = XmlUtils.getString(state, "ExtraUnit", extraUnit);
        Element minutes = XmlUtils.getElement(state, "Intervals");
        if (minutes != null) {
            List<Element> values = XmlUtils.getElements(minutes, "I");
            intervals = new int[values.size()];
            for (int i = 0; i < intervals.length; i++) {
                // Text that is not a number throws NumberFormatException and aborts load with the
                // earlier fields applied. Children 5 and 10 give {5, 10}.
                intervals[i] = Integer.parseInt(values.get(i).getTextContent().trim());
            }
        }
        Element region = XmlUtils.getElement(state, "RegionInfo");
        if (region != null) {
            regionInfo = RegionItem.fromElement(region);
        }
        regionId = XmlUtils.getIntOrDefault(state, "RegionId", regionId);
        Element custom = XmlUtils.getElement(state, "CustomSettings");
        if (custom != null) {
            readCustomSettings(custom);
        }
        plannedWorkEnd = readFlag(state, "PlannedWorkEnd", plannedWorkEnd);

        // Say ids 3 and 4 "a" are held and the reply has 4 "a" and 5 "b". Message 4 matches
        // exactly, so it is removed and re-added without setting the flag. Message 5 matches
        // nothing, so the flag is set and it is added. A same id with new text replaces the old
        // one and sets the flag too. Messages absent from a reply stay.
        Element chat = XmlUtils.getElement(state, "ChatMessages");
        if (chat != null) {
            for (Message message : readMessages(chat)) {
                // A message already held with the same text leaves chatUpdated as it is.
                if (!chatMessages.removeIf(m -> m.id == message.id && m.text.equals(message.text))) {
                    chatMessages.removeIf(m -> m.id == message.id);
                    chatUpdated = true;
                }
                chatMessages.add(message);
            }
            // Re-added messages go to the end, so sorting by id restores oldest first: 3, 4, 5.
            chatMessages.sort(Comparator.comparingInt(m -> m.id));
        }
        chatMessageCount = XmlUtils.getIntOrDefault(state, "ChatMessageCount", chatMessageCount);
        chatActive = readFlag(state, "ChatActive", chatActive);
        Element templates = XmlUtils.getElement(state, "ChatTemplates");
        if (templates != null) {
            chatTemplates = readStrings(templates);
        }
        Element messageList = XmlUtils.getElement(state, "Messages");
        if (messageList != null) {
            messages = readMessages(messageList);
        }
        dispatcherMessageCount = XmlUtils.getIntOrDefault(state, "DispatcherMessageCount", dispatcherMessageCount);
        Element fresh = XmlUtils.getElement(state, "NewMessages");
        if (fresh != null) {
            for (Message message : readMessages(fresh)) {
                // Appended only when the id is new. This never removes any; already-known ids are
                // ignored even if their content changed.
                if (newMessages.stream().noneMatch(m -> m.id == message.id)) {
                    newMessages.add(message);
                }
            }
        }
        Element corpInfo = XmlUtils.getElement(state, "CorpInfoItems");
        if (corpInfo != null) {
            corpInfoItems = readStrings(corpInfo).toArray(new String[0]);
        }
        instruction = XmlUtils.getString(state, "Instruction", instruction);
        Element board = XmlUtils.getElement(state, "Leaderboard");
        if (board != null) {
            // Cleared in place, then refilled with empty strings for a missing Name or Value.
            leaderboard.clear();
            for (Element item : XmlUtils.getElements(board, "Item")) {
                leaderboard.add(new NameValue(XmlUtils.getString(item, "Name", ""), XmlUtils.getString(item, "Value", "")));
            }
        }
    }

    /** A 0/1 child as a flag; the current value when the child is absent. */
    private static boolean readFlag(Element state, String name, boolean current) {
        // An absent child with current true defaults to 1 and gives true. Any non-zero value, such
        // as 2, also gives true.
        return XmlUtils.getIntOrDefault(state, name, current ? 1 : 0) != 0;
    }

    private static ArrayList<Message> readMessages(Element list) {
        ArrayList<Message> result = new ArrayList<Message>();
        for (Element e : XmlUtils.getElements(list, "Message")) {
            result.add(Message.fromElement(e));
        }
        return result;
    }

    private static ArrayList<Order> readOrders(Element list) {
        ArrayList<Order> result = new ArrayList<Order>();
        for (Element e : XmlUtils.getElements(list, "Order")) {
            result.add(Order.fromElement(e));
        }
        return result;
    }

    private static ArrayList<String> readStrings(Element list) {
        ArrayList<String> result = new ArrayList<String>();
        for (Element e : XmlUtils.getElements(list, "S")) {
            result.add(e.getTextContent());
        }
        return result;
    }

    /** One of the driver's orders, or null. */
    public Order findOrder(int id) {
        for (Order order : orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    /** Another of the driver's orders than the one named, or null. */
    public Order findSecondOrder(int id) {
        // The first order in list order whose id differs. With id 0 this is simply the first
        // order.
        for (Order order : orders) {
            if (order.id != id) {
                return order;
            }
        }
        return null;
    }

    /** Leaving the orders: none is selected or reported as active any more. */
    public void resetCurrentOrders() {
        selectedOrderId = 0;
        // Also clears the static active id on App.
        App.activeOrderId = 0;
    }

    /** The order on the way with the taximeter (meter mode 0, or 1 when enabled), or null. */
    public Order getTaximeterOrder() {
        for (Order order : orders) {
            // && binds tighter than ||, so this means status 3 and either meter mode 0 or mode 1
            // with the meter enabled. The first match in list order wins.
            if (order.status == 3 && (order.meterMode == 0 || order.meterMode == 1 && order.isMeterEnabled())) {
                return order;
            }
        }
        return null;
    }

    /** The driver's position as a route point. */
    public RouteInfo.RoutePoint getCurrentPoint() {
        RouteInfo.RoutePoint point = new RouteInfo.RoutePoint();
        point.name = "Текущее местоположение";
        // The location is whatever LocationMonitor.getStatus returns at this call.
        point.location = App.locator.getStatus();
        return point;
    }

    public long millisUntil(long time) {
        // Negative once the time has passed, which App.formatTimer shows with a minus.
        return time - System.currentTimeMillis();
    }

    /** Asks the server for a fresh state. */
    public void refresh() {
        // The reply reaches load through App's connection listener, not through this method.
        App.tcpClient.sendStatusReport(false);
    }

    public void setCurrentOrder(Order order) {
        currentOrder = order;
    }

    /** The order pendingOrderId names: an available one, or the proposed one; null if neither. */
    public Order getTmpOrder() {
        // Available orders are searched first, so an id present in both lists returns the
        // available one.
        for (Order order : availableOrders) {
            if (order.id == pendingOrderId) {
                return order;
            }
        }
        return currentOrder != null && currentOrder.id == pendingOrderId ? currentOrder : null;
    }

    public void removeOrder(int id, List<Order> list) {
        // Works on whichever list is passed, and does nothing when no order has that id.
        list.removeIf(order -> order.id == id);
    }

    /** A title per interval: "5 мин". */
    public String[] getIntervalTitles() {
        // Intervals {5, 10} give {"5 мин", "10 мин"}.
        String[] titles = new String[intervals.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = intervals[i] + " мин";
        }
        return titles;
    }

    public void setPendingPurchase(String purchase) {
        pendingPurchase = purchase;
    }

    /** Whether the server's version is v or later. */
    public boolean supportsVersion(String v) {
        // The result rests on PluralUtils.compareVersions. load never sets serverVersion.
        return PluralUtils.compareVersions(serverVersion, v) >= 0;
    }

    /** The id of the oldest chat message loaded, or -1 with none. */
    public int getFirstChatMessageId() {
        // Since load keeps the chat sorted by id, this is the smallest id held.
        return chatMessages.isEmpty() ? -1 : chatMessages.get(0).id;
    }

    public int getUnreadChatCount() {
        // Counts of 12 read against 10 received give 0, not -2.
        return Math.max(0, chatMessageCount - readChatMessageCount);
    }

    public void setNewMessagesShown(boolean shown) {
        newMessagesShown = shown;
    }

    /** The ids of the additional services the driver offers. */
    public int[] getServiceIds() {
        // Every service regardless of its state, unlike the state 1 or 2 filter used when
        // cancelling.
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
        // Flags outside the server's mask are dropped: flags 1011 with mask 0011 give 0011.
        return filterFlags & filterMask;
    }
}
