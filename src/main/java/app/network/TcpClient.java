/*
 * Keeps one TCP connection to a dispatch server and sends driver commands over it strictly one at
 * a time, from its own background thread. Public methods build a Request that carries the session
 * id, usually adding the user id under field 14, and pass it to enqueueRequest. That method
 * rejects, merges or queues it depending on connection, login state and duplicates. The run loop
 * reconnects through an address supplied by LoginHelper, sends the next queued request, and
 * otherwise reads a packet and enforces a 30 second reply timeout. A reply whose id matches
 * currentRequest is parsed into an Event and posted to the Handler. On the Handler's thread,
 * handleResponse updates login and protocol state, notifies listeners and clears currentRequest,
 * which unblocks the next send. The two threads share currentRequest, the queue and several flags.
 */
package app.network;

import core.App;
import core.AppState;
import core.Choice;
import core.Dialogs;
import core.FormData;
import core.Order;
import core.UnlimitItem;
import geo.LocationStatus;
import taximeter.Tariff;
import app.model.WorkMode;
import app.protocol.PacketReader;
import app.util.HostPort;
import app.util.PluralUtils;
import app.xml.XmlWriter;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Runnable supplies the network thread's loop. The LoginHelper.Callback role lets the helper hand
 * over server addresses through setNextAddress.
 */
public class TcpClient implements Runnable, LoginHelper.Callback {

    /**
     * Written by LoginHelper and consumed by reconnectIfNeeded, which clears it, so each supplied
     * address is used for a single connection attempt.
     */
    private String nextAddress;
    /**
     * FIFO of requests waiting to be sent. Compound checks and removals lock on this Vector
     * itself, because producers run on caller threads while sendNextRequest runs on the network
     * thread.
     */
    private Vector<Request> pendingRequests = new Vector<Request>();
    private Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();

    /**
     * Time the in-flight packet went out; checkTimeout measures the 30000 ms reply limit from
     * here.
     */
    private long requestStartTime = 0;
    private SocketConnection socket;
    private Thread thread;
    private boolean stopped = false;
    /**
     * The single request awaiting a reply, set on the network thread and cleared on the handler
     * thread or by clearRequests. While it is non-null, sendNextRequest sends nothing.
     */
    private Request currentRequest = null;
    /**
     * Last status report or connect time; a value of zero makes the next requestStatusIfDue check
     * find a report due.
     */
    private static long lastActivityTime;
    /**
     * Becomes true only on a successful reply of type 2. Until then enqueueRequest lets just the
     * login-related commands through.
     */
    private boolean loggedIn = false;
    private LoginHelper loginHelper;
    /**
     * Set for error codes 50 and 201. While true, the loop sleeps 2000 ms instead of 100 ms, which
     * delays the reconnect after the requested disconnect.
     */
    private boolean reconnectPending = false;
    /**
     * Lets the handler thread ask the network thread to close the socket; run consumes it at the
     * start of its next turn.
     */
    private boolean disconnectRequested = false;
    /**
     * Derived from the server version in a type 25 reply and reset on every disconnect. It is
     * baked into each new Request and selects the XML string encoding in sendXmlCommand.
     */
    private boolean newProtocol = false;
    private boolean ready = false;

    /**
     * Message codes: 1 delivers an Event, 2 and 3 report connect and disconnect, 4 shows a text
     * and 5 builds a status report. Created without an explicit Looper, so these run on the thread
     * that constructed this client, not on the network thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    handleResponse((Event)msg.obj);
                    break;
                }
                case 2: {
                    for (ConnectionListener listener : listeners) {
                        listener.onConnected();
                    }
                    break;
                }
                case 3: {
                    for (ConnectionListener listener : listeners) {
                        listener.onDisconnected();
                    }
                    break;
                }
                case 4: {
                    App.showMessage((String)msg.obj);
                    break;
                }
                // Posted by requestStatusIfDue, so the report is assembled off the network thread.
                case 5: {
                    sendStatusReport(true);
                    break;
                }
            }
        }
    };

    public TcpClient() {
        loginHelper = new LoginHelper(this);
    }

    /**
     * Runs on whichever thread calls it: the network thread in most paths, or a caller through
     * forceDisconnect. The finally block resets session state, posts code 3 and drops all requests
     * even if closing the socket throws.
     */
    private void disconnect() {
        try {
            Dialogs.debug(this, "Do disconnect");
            loggedIn = false;
            newProtocol = false;
            if (socket != null)
                socket.close();
            socket = null;

        } catch (Exception e) {
            Dialogs.exception(this, "Disconnect error.", e);
        } finally {
            // Zeroed ids mean requests created before the next login carry session 0 and user 0.
            App.state.sessionId = 0;
            App.state.userId = 0;
            App.state.registered = false;
            loggedIn = false;

            Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
            // Also nulls currentRequest, so a late reply from the old connection cannot match and
            // a fresh connection can start sending at once.
            clearRequests();
        }
        Dialogs.debug(this, "Server disconnected");
    }

    /**
     * Defers the close to the network thread's next loop turn instead of closing from the handler
     * thread.
     */
    private void requestDisconnect() {
        disconnectRequested = true;
    }

    /**
     * The packet header is skipped for 5 bytes, then the request id is read as an int. Byte 9 is
     * logged as the command. A packet arriving with no request in flight is ignored, and a
     * mismatched id throws, which drops the connection. currentRequest is not cleared here; that
     * waits until handleResponse has run.
     */
    private void handlePacket(byte[] data) {
        try {
            PacketReader reader = new PacketReader(data);
            reader.skip(5);
            int requestId = reader.readInt();
            // Copied locally because the handler thread may null currentRequest at any moment.
            Request request = currentRequest;
            Dialogs.dump(this, "Receive response command=" + data[9]
                    + ", requestId=" + requestId + ", currentId =" + (request == null ? "null" : Integer.toString(request.getRequestId())), data);
            if (request == null) {
                return;
            }
            if (requestId == request.getRequestId()) {
                Event event = request.parseResponse(reader);
                Message msg = handler.obtainMessage(1, event);
                handler.sendMessage(msg);
            } else {
                throw new Exception("Unknown requestId, command=" + data[9] + ", requestId=" + requestId + ", currentId =" + Integer.toString(request.getRequestId()));
            }

        } catch (Exception e) {
            Dialogs.exception(this, "OnPacket", e);
            disconnect();
        }
    }

    /**
     * Fills in the XML body of a request; used by the XML-carrying commands below.
     */
    private interface BodyWriter {
        void write(XmlWriter writer) throws IOException;
    }

    /**
     * Returns false only when building or writing throws. It returns true even if enqueueRequest
     * then drops or rejects the request. xmlTag chooses the field holding the document: 112 for
     * address lookup, 113 for documents and 40 for the rest.
     */
    private boolean sendXmlCommand(int commandId, int xmlTag, BodyWriter writer) {
        try {
            Request request = createRequest(commandId, App.state.sessionId);
            XmlWriter xml = new XmlWriter();
            writer.write(xml);
            if (newProtocol)
                request.putString(xmlTag, xml.getXml());
            else
                request.putLegacyString(xmlTag, xml.getXml());
            request.putInt(14, App.state.userId);
            enqueueRequest(request);
            return true;
        } catch (Exception e) {
            Dialogs.error(this, String.format("Ошибка при посылке XML-команды id=%d: %s", commandId, e.getMessage()));
            return false;
        }
    }

    /**
     * Shorthand for XML commands whose body goes under field 40.
     */
    private boolean sendXmlDefault(int commandId, BodyWriter writer) {
        return sendXmlCommand(commandId, 40, writer);
    }

    /**
     * Must run before the thread starts, so the helper has the server list when reconnectIfNeeded
     * first asks for an address.
     */
    private void prepareAuth() {
        loginHelper.start(App.settings.getServerList());
    }
    
    /**
     * Only a request in flight can time out. Example: sent at t=0, a check at 29999 ms returns,
     * one at 30000 ms drops the connection, and requestStartTime is moved to now.
     */
    private void checkTimeout() {
        Request request = currentRequest;
        if (request == null) {
            return;
        }
        if (System.currentTimeMillis() - requestStartTime < 30000)
            return;

        Dialogs.error(this, "TIMEOUT!!! id = " + request.getRequestId() +
                ", command=" + request.command);
        disconnect();
        requestStartTime = System.currentTimeMillis();

        request = currentRequest;
        if (request != null && request.background) {
            Event event = request.createError("Сервер не отвечает");
            Message msg = handler.obtainMessage(1,event);
            handler.sendMessage(msg);
        }
    }

    /**
     * Fires only when logged in with a non-zero session and the configured interval, in seconds,
     * has passed. Example: an interval of 30 means 30000 ms since lastActivityTime.
     */
    private void requestStatusIfDue() {
        if (!loggedIn) {
            return;
        }
        if (App.state.sessionId == 0) {
            return;
        }
        if (System.currentTimeMillis() - lastActivityTime < App.settings.getStatusInterval() * 1000) {
            return;
        }
        // lastActivityTime is refreshed only when the handler runs the report, so loop turns
        // before that may post again. enqueueRequest drops a second command 9 while one is queued
        // or in flight.
        handler.sendMessage(handler.obtainMessage(5));
    }

    /**
     * Encoding is fixed at creation, so a request built before a type 25 reply keeps the old
     * format even if it is sent later.
     */
    private Request createRequest(int commandId, int sessionId) {
        return new Request(commandId, sessionId, newProtocol);
    }

    /**
     * Offline, a foreground request produces an error event and a background one vanishes
     * silently; before login, other commands are dropped with no event. Commands 15, 81 and 84 are
     * always appended. A background request matching the in-flight command is dropped. For command
     * 35, lastActivityTime is zeroed so a status report becomes due. Otherwise a queued command 35
     * is replaced by the new one at the tail, and any other command already queued drops the
     * newcomer. Example: two status reports queued back to back keep only the first.
     */
    private void enqueueRequest(Request request) {
        if (!isConnected()) {
            if (!request.background) {
                Event event = request.createError("Отсутствует связь с сервером");
                Message msg = handler.obtainMessage(1, event);
                handler.sendMessage(msg);
            }
            return;
        }
        // before login only the login-related commands may be sent
        if (!loggedIn &&
            request.command != 2 &&
            request.command != 25 &&
            request.command != 34 &&
            request.command != 35) {
            return;
        }
        int command = request.command;
        if (command == 15 ||
            command == 81 ||
            command == 84) {
            pendingRequests.addElement(request);
            return;
        }
        Request currentRequestLocal = currentRequest;
        if (currentRequestLocal != null && currentRequestLocal.command == request.command && request.background) {
            if (request.command != 35) {
                return;
            }
            lastActivityTime = 0;
            return;
        }
        synchronized (pendingRequests) {
            if (request.command == 35) {
                // Breaking right after the removal ends the iteration before the modified Vector
                // is touched again.
                for (Request r : pendingRequests) {
                    if (r.command == 35) {
                        pendingRequests.remove(r);
                        break;
                    }
                }
            } else {
                for (Request i : pendingRequests) {
                    if (i.command == request.command) {
                        return;
                    }
                }
            }
            pendingRequests.addElement(request);
        }
    }

    /**
     * Runs on the handler thread. Errors are offered to listeners in order until one returns true.
     * Successes go to every listener. currentRequest is cleared last so the network thread can
     * send the next request. If an exception skips that line, the requested disconnect's
     * clearRequests clears it instead.
     */
    private void handleResponse(Event event) {
        try {
            if (event.isError()) {
                // 50 and 201 lead to a delayed reconnect. 12 wipes the stored login, password,
                // driver number and token, and turns off auto-login, so no automatic login is
                // attempted later.
                if (event.errorCode == 50||event.errorCode==201) {
                    reconnectPending=true;
                    requestDisconnect();
                }
                else if (event.errorCode==12) {
                    App.settings.setLogin("");
                    App.settings.setPassword("");
                    App.settings.setDriverNumber(0);
                    App.settings.setToken("");
                    App.settings.setAutoLogin(false);
                    requestDisconnect();
                }
                for (ConnectionListener listener : listeners) {
                    if (listener.onError(event))
                        break;
                }
            } else {
                switch (event.type) {
                    case 2:
                        loggedIn = true;
                        break;
                    case 25:
                        DriverInfoEvent driverInfoEvent = (DriverInfoEvent)event;
                        App.state.serverName = driverInfoEvent.serverName;
                        App.state.serverVersion = driverInfoEvent.serverVersion;
                        // newProtocol is true when compareVersions gives zero or more for the
                        // server version against this threshold.
                        int comparison = PluralUtils.compareVersions(driverInfoEvent.serverVersion, "7.0.0.2273");
                        newProtocol = comparison >= 0;

                        // Auto-login needs a non-empty server name. The login goes through
                        // App.tcpClient and is allowed before loggedIn because it is command 2.
                        if (!App.isEmpty(App.state.serverName) && App.settings.isAutoLogin()) {
                            App.tcpClient.sendLogin(App.settings.getLogin(), App.settings.getPassword(), App.settings.getToken());
                        }
                        break;
                }
                for (ConnectionListener c : listeners) {
                    c.onResponse(event);
                }
            }
            currentRequest = null;
        } catch (Exception e) {
            Dialogs.exception(this, "OnResponse", e);

            requestDisconnect();
        }
    }
    
    /**
     * A null from receive means no complete packet yet; any exception drops the connection.
     */
    private void receivePacket() {
        try {
            if (!isConnected())
                return;
            byte[] packet = socket.receive();
            if (packet != null) {
                handlePacket(packet);
            }
        } catch (Exception ex) {
            Dialogs.exception(this, "Receive unexpected error.", ex);
            disconnect();
        }
    }

    /**
     * Gives up for this turn when a connection exists, the taxi id is blank or connections are
     * disabled. Asking LoginHelper for the next address before checking the current one means
     * every turn that reaches this point queues up another address. After connecting, the auth
     * command 25 is sent, which is allowed before login.
     */
    private void reconnectIfNeeded() {
        if (isConnected()) {
            return;
        }
        Dialogs.debug(this, "Do Reconnect");
        String taxiId = App.settings.getTaxiId();
        if (taxiId == null || taxiId.trim().isEmpty()) {
            Dialogs.info(this, "Не задан идентификатор такси.");
            return;
        }
        if (App.state.connectionDisabled) {
            return;
        }

        String nextAddressLocal = nextAddress;
        nextAddress = null;
        loginHelper.requestNextAddress();
        if (nextAddressLocal == null) {
            Dialogs.debug(this, "Next address is null");
            return;
        }
        if (!connect(nextAddressLocal)) {
            return;
        }
        sendAuth();
    }

    /**
     * True tells run to skip reading this turn, both when offline and right after a successful
     * send. False sends run on to receivePacket and checkTimeout. The request is made current
     * before the send, so a quick reply can already be matched.
     */
    private boolean sendNextRequest() {
        try {
            if (!isConnected()) {
                return true;
            }
            Request request = currentRequest;
            if (request != null) {
                return false;
            }
            synchronized(pendingRequests) {
                if (pendingRequests.isEmpty()) {
                    return false;
                }
                request = pendingRequests.firstElement();
                pendingRequests.removeElementAt(0);
            }
            byte[] packet = request.toBytes();
            Dialogs.dump(this, "Send request command=" + request.command + ", requestId=" + request.getRequestId(), packet);
            
            currentRequest = request;
            if (!socket.send(packet)) {
                return false;
            }
            requestStartTime = System.currentTimeMillis();
            return true;
        } catch (Exception ex) {
            Dialogs.exception(this, "Send request unexpected error.", ex);
            requestDisconnect();
            return false;
        }
    }

	public void requestClientCall(int orderId) {
		Request request = this.createRequest(36, App.state.sessionId);
		request.putInt(23, orderId);
		request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	/**
	 * The timestamp comes from the first choice, so an empty list throws at value.get(0) before
	 * anything is queued.
	 */
	public void sendServiceList(ArrayList<Choice> value) {
		Request request = this.createRequest(53, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putLong(10, value.get(0).timestamp);
        int[] serviceIds = new int[value.size()];
        for (int i = 0, l = value.size(); i < l; i++) {
            Choice choice = value.get(i);
            serviceIds[i] = choice.id;
        }
        request.putIntArray(62, serviceIds);
        enqueueRequest(request);
	}

	public void sendCancelReason(Order order, String message) {
		Request request = this.createRequest(99, App.state.sessionId);
        request.putInt(14, App.state.userId);
		request.putInt(23, order.id);
        request.putString(44, message);
		enqueueRequest(request);
	}

	/**
	 * Marked background, so offline it is dropped without an error event.
	 */
	public void requestUnlimits() {
		Request request = this.createRequest(1, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.background = true;
		enqueueRequest(request);
	}

	public void changePaymentKind(int orderId, int paymentKind) {
		Request request = this.createRequest(95, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(23, orderId);
        request.putInt(151, paymentKind);
		enqueueRequest(request);
	}

	public void addStopover(int orderId, int index, boolean insertion, LocationStatus loc, int accuracy) {
		Request request = this.createRequest(88, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(23, orderId);
        request.putInt(140, index);
        request.putBoolean(21, insertion);
        request.putString(41, loc.format());
        // A negative accuracy leaves the field out.
        if (accuracy >= 0)
            request.putInt(34, accuracy);
        enqueueRequest(request);
	}

	public void changeTariffToIntercity(int orderId) {
		Request request = this.createRequest(105, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(23, orderId);
		enqueueRequest(request);
	}

    /**
     * A null services array omits AddServices, while an empty array writes an empty element. A
     * null unlimit omits Unlimit. Returns false only if building the XML fails.
     */
    public boolean startWork(final long plannedEndTime, final int[] services,
            final boolean prolongate, final UnlimitItem unlimit) {
        return sendXmlDefault(107, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                writer.startElement("StartWork");
                writer.writeLong("PlannedEndTime", plannedEndTime);
                writer.writeInt("ProlongateStatus", prolongate ? 1 : 0);
                if (services != null) {
                    writer.startElement("AddServices");
                    for (int serviceId : services) {
                        writer.startElement("S");
                        writer.writeInt("Id", serviceId);
                        writer.endElement();
                    }
                    writer.endElement();
                }
                if (unlimit != null) {
                    writer.startElement("Unlimit");
                    unlimit.write(writer);
                    writer.endElement();
                }
                writer.endElement();
                writer.endDocument();
            }
        });
	}

	public void sendChatMessage(String value) {
		Request request = this.createRequest(80, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putString(22, value);
		enqueueRequest(request);
	}

	public void sendOrderInterval(Order order, int arriving, boolean allowFree) {
		Request request = this.createRequest(11, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(23, order.id);
        request.putInt(24, arriving);
		enqueueRequest(request);
	}

	public void sendLogout() {
		Request request = this.createRequest(49, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	public void transfer(String phone, int sum) {
		Request request = this.createRequest(47, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putString(4, phone);
        request.putInt(40, sum);
		enqueueRequest(request);
	}

	public void resumeFromStopover(int orderId, int stopoverIndex) {
		Request request = this.createRequest(89, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(23, orderId);
        request.putInt(140, stopoverIndex);
		enqueueRequest(request);
	}

    /**
     * Background command 9 with user, status, work mode, services, location, speed, course and
     * filter values. lastActivityTime is stamped after enqueueing even when enqueueRequest drops
     * the request, which delays the next due report.
     */
    public void sendStatusReport(boolean initialMode) {
        AppState app = App.state;
        Tariff tariff = app.tariff;
        WorkMode work = app.workMode;
        int tariffId;
        if (tariff != null)
            tariffId = tariff.id;
        else
        	tariffId = 0;

        Request request = this.createRequest(9, app.sessionId);
        request.background = true;
        request.putInt(14, App.state.userId);
        request.putInt(12, App.state.status);
        request.putInt(13, App.state.subStatus);
        request.putInt(52, work.ordinal());
        // Field 28 is left out when there is no tariff or its id is not positive.
        if (tariffId > 0) {
            request.putInt(28, tariffId);
        }

        request.putIntArray(55, App.state.getServiceIds());
        LocationStatus loc = App.locator.getStatus();

        request.putString(41, loc.format());
        request.putFloat(131, loc.speed.floatValue());
        request.putFloat(130, loc.course.floatValue());

        request.putInt(126, App.state.filterRadius);
        request.putInt(124, App.state.filterFlags);

        // Example: activeOrderId 0 and a current order with id 17 sends 17; with neither, field 23
        // is omitted.
        if (App.activeOrderId > 0) {
            request.putInt(23, App.activeOrderId);
        } else {
            Order order = App.state.currentOrder;
            if (order != null) {
                request.putInt(23, order.id);
            }
        }
        request.putInt(161, App.state.queueNumber);

        enqueueRequest(request);
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Stores the status first, so the report carries the new value.
     */
    public void sendDriverState(int status) {
        App.state.status = status;
        sendStatusReport(false);
    }

    public void setWorkMode(boolean working) {
        App.state.workMode = working ? WorkMode.WORKING : WorkMode.NOT_WORKING;
        sendStatusReport(false);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

	public void sendStatusRequest() {
        Request request = this.createRequest(48, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	/**
	 * Same as sendOrderState with type value, zero select flags, no ids and groupOnly false.
	 */
	public void requestSync(int value) {
		this.sendOrderState(value, 0, null, false);
	}

    public boolean requestBestAddresses(final int cityId, final String partOfAddress, final String phone) {
        return sendXmlCommand(73, 112, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                writer.startElement("GetBestAddresses");
                writer.writeInt("CityId", cityId);
                writer.writeString("PartOfAddress", partOfAddress);
                writer.writeString("Phone", phone);
                writer.endElement();
                writer.endDocument();

            }
        });
	}

    /**
     * Ids go out under field 157 only when the array is non-null and non-empty.
     */
    public void sendOrderState(int type, long selectFlags, int[] ids, boolean groupOnly) {
		Request request = this.createRequest(4, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(3, type);
        request.putLong(150, selectFlags);
        request.putBoolean(160, groupOnly);
        if (ids != null && ids.length > 0) {
            request.putIntArray(157, ids);
        }
		enqueueRequest(request);
	}

	/**
	 * Fewer than 50 stored orders force the flags to 0, whichever source was chosen. Example:
	 * allTariffs true with 49 orders sends 0.
	 */
	public void requestChatMessages(boolean allTariffs) {
		Request request = this.createRequest(78, App.state.sessionId);
        request.putInt(14, App.state.userId);
		int flags;
        if (allTariffs) {
    		flags = App.state.getAllFilterFlags();
        } else {
        	flags = App.state.filterFlags;
        }
        if (App.state.orders.size() < 50) {
        	flags = 0;
        }
        request.putInt(124, flags);
		enqueueRequest(request);
	}

    /**
     * Port 4747 is passed to HostPort.parse as the default. Resetting lastActivityTime makes the
     * first status report wait a full interval after connecting. On failure, disconnect resets
     * state, and the next loop turn tries the next address.
     */
    boolean connect(String serverAddress) {
        try {
            Dialogs.debug(this, "Connecting to " + serverAddress);

            socket = new SocketConnection();
            HostPort serverHostPort = HostPort.parse(serverAddress, 4747);
            socket.connect(serverHostPort.host, serverHostPort.port);

            lastActivityTime = System.currentTimeMillis();
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);

            return true;
        } catch (Exception e) {
            disconnect();
            Dialogs.exception(this, "TcpClient Connect error.", e);
        }
        return false;
    }

	public void requestOlderChatMessages() {
		Request request = this.createRequest(79, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(124, App.state.getFilterMask());
		enqueueRequest(request);
	}

	public void requestRoadsideOrder() {
		Request request = this.createRequest(72, App.state.sessionId);
        request.putInt(14, App.state.userId);
		enqueueRequest(request);
	}

    public void requestCorpInfoSection(String section) {
        Request request = this.createRequest(86, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putString(2, section);
        enqueueRequest(request);
    }

    public void sendResume() {
    	Request request = this.createRequest(50, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
    }

	public void sendClose() {
		Request request = this.createRequest(106, App.state.sessionId);
        request.putInt(14, App.state.userId);
		enqueueRequest(request);
	}

	public void requestIncome(long timeValue) {
		Request request = this.createRequest(96, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putLong(50, timeValue);
		enqueueRequest(request);
	}

	public void findDriver(String phone) {
		Request request = this.createRequest(46, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putString(4, phone);
        enqueueRequest(request);
	}

	public void sendSyncRequest() {
        Request request = this.createRequest(52, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	public void requestTimeTable() {
		Request request = this.createRequest(100, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	public void sendAcknowledge() {
		Request request = this.createRequest(62, App.state.sessionId);
        request.background = true;
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	public void sendRefresh() {
		Request request = this.createRequest(90, App.state.sessionId);
        request.putInt(14, App.state.userId);
		enqueueRequest(request);
	}

	public void requestLeaderboard() {
		Request request = this.createRequest(45, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
	}

	public void finishOrder(int orderId) {
		Request request = this.createRequest(33, App.state.sessionId);
        request.putInt(23, orderId);
        enqueueRequest(request);
	}

	public void requestPayment(int orderId, int paymentMethod) {
		Request request = this.createRequest(94, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putInt(23, orderId);
        request.putInt(151, paymentMethod);
        enqueueRequest(request);
	}

	public void requestDetails(long sessionDate, int sessionType) {
		Request request = this.createRequest(101, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.putLong(10, sessionDate);
        request.putInt(65, sessionType);
        enqueueRequest(request);
	}

	public void sendQuery() {
		Request request = this.createRequest(93, App.state.sessionId);
        request.putInt(14, App.state.userId);
		enqueueRequest(request);
	}

    @Override
    public void setNextAddress(String address) {
        nextAddress = address;
    }

	public void sendStart() {
		Request request = this.createRequest(5, App.state.sessionId);
        request.putInt(14, App.state.userId);
        request.background = true;
		enqueueRequest(request);
	}
    
    public boolean isLoggedIn() {
        return loggedIn;
    }
    
    public void sendBreak() {
        Request request = this.createRequest(42, App.state.sessionId);
        request.putInt(14, App.state.userId);
        enqueueRequest(request);
    }

    public boolean saveDriverSession(final long date, final int type, final int startH, final int endH) {
        return sendXmlDefault(104, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                writer.startElement("DriverSessionEntry");
                writer.writeLong("SessionDate", date);
                writer.writeInt("SessionType", type);
                writer.writeInt("StartWorkH", startH);
                writer.writeInt("EndWorkH", endH);
                writer.endElement();
                writer.endDocument();
            }
        });
    }

	public void sendOrderAccept(Order order) {
		Request request = this.createRequest(67, App.state.sessionId);
        request.putInt(14, App.state.userId);
		request.putInt(23, order.id);
		enqueueRequest(request);
	}

	/**
	 * Callable from any thread; the queue is emptied under its lock and the in-flight request is
	 * forgotten.
	 */
	public void clearRequests() {
		try {
			synchronized (pendingRequests) {
				pendingRequests.removeAllElements();
			}

			currentRequest = null;
		} catch (Exception e) {
			Dialogs.exception(this, "Clear requests error.", e);
		}
	}

	public void sendStop() {
		Request request = this.createRequest(12, App.state.sessionId);
		request.background = true;
		enqueueRequest(request);
	}

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }
    
    /**
     * A non-empty token replaces the taxi id and signature fields. Command 2 passes the
     * before-login filter, and its successful reply sets loggedIn. Field 26 is true when the app
     * is not in debug mode.
     */
    public void sendLogin(String taxiId, String signature, String token) {
        Request request = this.createRequest(2, App.state.sessionId);

        if (TextUtils.isEmpty(token)) {
            request.putString(2, taxiId);
            request.putString(5, signature);
        }
        else {
            request.putString(145, token);
        }

        request.putString(29, App.language);
        request.putInt(69, 1);
        request.putString(77, Build.MODEL);

        request.putBoolean(26, !App.isDebug());
        enqueueRequest(request);
    }

	public void requestMessages() {
		Request request = this.createRequest(14, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(25, 0);
		request.putInt(26, 100); 
		enqueueRequest(request);
	}

	/**
	 * Command 15 bypasses the duplicate filter, so marks for several messages all stay queued.
	 */
	public void markMessageRead(int messageId) {
		Request request = this.createRequest(15, App.state.sessionId);
		request.background = true;
		request.putInt(14, App.state.userId);
		request.putInt(27, messageId);
		enqueueRequest(request);
	}

	/**
	 * Closes immediately on the caller's thread, unlike requestDisconnect.
	 */
	public void forceDisconnect() {
		this.disconnect();
	}

	public void sendCancelOrder(int orderId, int[] serviceIds) {
		Request request = this.createRequest(98, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(23, orderId);
		if (serviceIds != null && serviceIds.length > 0) {
			request.putIntArray(157, serviceIds);
		}
		enqueueRequest(request);
	}

	/**
	 * Passing -1 as cost and a null comment leaves both fields out of the request.
	 */
	public void changeOrderStatus(int orderId, int status) {
		this.sendOrderCost(orderId, status, -1, null);
	}

	public void sendOrderCost(int orderId, int status, int cost, String comment) {
		Request request = this.createRequest(16, App.state.sessionId);
		request.putInt(23, orderId);
		request.putInt(14, App.state.userId);
		request.putInt(3, status);
		// Only positive costs are sent; changeOrderStatus passes -1 to leave this field out.
		if (cost > 0) {
			request.putInt(34, cost);
		}
		if (!TextUtils.isEmpty(comment)) {
			request.putString(22, comment);
		}
        boolean isFastSpeed = App.locator.getStatus().speed.floatValue() > 1.3888888888888888; // 5km/h
		request.putBoolean(108, isFastSpeed);
        enqueueRequest(request);
	}

	public void sendCommandCode(int value) {
		Request request = this.createRequest(87, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(58, value);
		enqueueRequest(request);
	}

	/**
	 * Works because stop nulls the thread reference, which start checks.
	 */
	public void restart() {
		this.stop();
		this.start();
	}

	/**
	 * Sent right after connecting, while newProtocol is still false, so it always uses the old
	 * encoding. Its type 25 reply sets newProtocol and may trigger auto-login.
	 */
	public void sendAuth() {
		Request request = this.createRequest(25, App.state.sessionId);
		request.putString(5, App.settings.getTaxiId());
		request.putString(29, App.language);
		request.putString(2, Build.MODEL);
		request.putInt(69, 1);
		enqueueRequest(request);
	}

	public void complainAboutOrder(int orderId) {
		Request request = this.createRequest(77, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(23, orderId);
		enqueueRequest(request);
	}

	/**
	 * Does nothing while a thread exists; it resets the stop flag and primes LoginHelper before
	 * the loop begins.
	 */
	public void start() {
		try {
			if (thread!=null) return;

			stopped = false;
			prepareAuth();
			thread = new Thread(this);
			thread.start();
        } catch (Exception e) {
			Dialogs.exception(this, "TcpClient Start error.", e);
        }
	}

    /**
     * The body comes entirely from the documents' own writer, placed under field 113.
     */
    public boolean sendDocuments() {
        return sendXmlCommand(75, 113, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                App.state.documents.write(writer);
            }
        });
    }

    /**
     * From another thread, waits up to 3000 ms for the loop to exit, then forces the thread to
     * stop. From the network thread itself, only the flag is set and the reference dropped. Either
     * way loggedIn ends false.
     */
    public void stop() {
        try {
            stopped = true;
            if (thread != null) {
                if (thread != Thread.currentThread()) {
                    thread.join(3000);
                    if (thread.isAlive()) {
                        thread.stop();
                    }
                }
                thread = null;
            }
            Dialogs.info(this, "thread stopped");
        } catch (Exception e) {
            Dialogs.exception(this, "TcpClient Stop error.", e);
        } finally {
            loggedIn = false;
        }
    }

    public void sendFormData(final FormData form) {
        sendXmlDefault(91, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                form.write(writer);
                writer.endDocument();
            }
        });

	}

	/**
	 * Adding the same listener twice has no effect; each one is called on the handler thread.
	 */
	public void addListener(ConnectionListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.addElement(listener);
	}

	public void sendReport(String title, String text, int orderId) {
		Request request = this.createRequest(82, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putString(22, text);
		request.putString(20, title);
		request.putInt(65, orderId);
		enqueueRequest(request);
	}

	public void removeListener(ConnectionListener listener) {
		listeners.removeElement(listener);
	}

	public void requestCostClarification(int orderId, String title, String text) {
		Request request = this.createRequest(40, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putString(20, title);
		request.putString(22, text);
		enqueueRequest(request);
	}

	/**
	 * Each turn sleeps 100 ms, or 2000 ms while a reconnect is pending. A requested disconnect is
	 * handled alone in its turn. Then come reconnect, the status check, one send, and, if nothing
	 * was sent, one read plus the timeout check. Example: the alive log appears every 100 turns,
	 * about every 10 s at the normal sleep.
	 */
	@Override
	public void run() {
		Dialogs.info(this, "thread started");
		long time = 0;
		while (!stopped) {
			try {
				Thread.sleep(reconnectPending ? 2000 : 100);
                time++;
                if (time % 100 == 0 || reconnectPending) {
                    Dialogs.debug(this, "Tcp thread runing");
                }
                if (disconnectRequested) {
                    disconnectRequested = false;
                    disconnect();
                    continue;
                }
                // Cleared only after any requested disconnect was handled, so a pending reconnect
                // costs two long sleeps.
                reconnectPending = false;
                reconnectIfNeeded();
                requestStatusIfDue();
                if (sendNextRequest()) {
                    continue;
                }
                receivePacket();
                checkTimeout();
			} catch (Exception ex) {
				Dialogs.error(this, "Исключение в сетевом потоке run(): " + ex.getMessage() +" . Stack: " + ex.getStackTrace());
				// An unexpected error drops the connection, but the loop keeps running and
				// reconnects later.
				disconnect();
			}
		}
		// Leaving the loop always closes the connection and clears the queue.
		disconnect();
	}

	public void sendMessage(core.Message message) {
		Request request = this.createRequest(13, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(27, message.id);
		request.putString(20, message.title);
		request.putString(22, message.text);
		enqueueRequest(request);
	}

    /**
     * Command 81 skips duplicate filtering, so successive chunks of a photo queue in call order,
     * each with its offset and total size. The bytes are sent as Base64 text.
     */
    public void sendPhoto(final int orderId, final int photoNum, final int photoSize, final int offset, final byte[] bytes) {
        sendXmlCommand(81, 40, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                writer.startElement("Photo");
                writer.writeInt("ReportId", orderId);
                writer.writeInt("PhotoNum", photoNum);
                writer.writeInt("PhotoSize", photoSize);
                writer.writeInt("Offset", offset);
                // NO_WRAP keeps line breaks out of the chunk inside the XML text.
                writer.writeText(Base64.encodeToString(bytes, Base64.NO_WRAP));
                writer.endElement();
                writer.endDocument();
            }
            
        });
	}


	/**
	 * Shares command 83 with sendVehicleStatus, with field 40 set to 2 here and 1 there. While one
	 * is queued, a second call of either is dropped as a duplicate.
	 */
	public void sendVehicleCode(String value) {
		Request request = this.createRequest(83, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(40, 2);
		request.putString(23, value);
		enqueueRequest(request);
	}

	public void sendTaximeterCost(int orderId, int value) {
		Request request = this.createRequest(68, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(23, orderId);
		request.putInt(24, value);
		enqueueRequest(request);
	}

	public void sendVehicleStatus(int orderId, String value) {
		Request request = this.createRequest(83, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(40, 1);
		request.putInt(34, orderId);
		if (!TextUtils.isEmpty(value)) {
			request.putString(22, value);
		}
		enqueueRequest(request);
	}

	public void sendCode(int value) {
		Request request = this.createRequest(41, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(71, value);
		enqueueRequest(request);
	}

	public void sendFlag(int orderId, boolean value) {
		Request request = this.createRequest(71, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(23, orderId);
		request.putBoolean(109, value);
		enqueueRequest(request);
	}

    public boolean sendDriverSessionUpdate(final long date, final int type, final boolean isRemoved,
                                           final int startH, final int endH,
                                           final int desiredStatus, final UnlimitItem unlimit) {
        return sendXmlDefault(102, new BodyWriter() {
            @Override
            public void write(XmlWriter writer) throws IOException {
                writer.startElement("DriverSessionEntry");
                writer.writeLong("SessionDate", date);
                writer.writeInt("SessionType", type);
                writer.writeInt("IsRemoved", isRemoved ? 1 : 0);
                writer.writeInt("StartWorkH", startH);
                writer.writeInt("EndWorkH", endH);
                writer.writeInt("DesiredStatus", desiredStatus);
                if (unlimit != null) {
                    writer.startElement("Unlimit");
                    unlimit.write(writer);
                    writer.endElement();
                }
                writer.endElement();
                writer.endDocument();
            }
        });
	}

	public void requestBalance() {
		Request request = this.createRequest(3, App.state.sessionId);
		request.putInt(14, App.state.userId);
		enqueueRequest(request);
	}

	/**
	 * Unlike the status overload above, uses command 66 and includes the order's revision under
	 * field 128.
	 */
	public void sendOrderCost(Order order, int orderCost) {
		Request request = this.createRequest(66, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(23, order.id);
		request.putInt(128, order.revision);
		request.putInt(34, orderCost);
		enqueueRequest(request);
	}

	public void requestCancelInfo(Order order) {
		Request request = this.createRequest(97, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(23, order.id);
		enqueueRequest(request);
	}

	public void selectRegion(int regionId) {
		Request request = this.createRequest(6, App.state.sessionId);
		request.putInt(6, regionId);
		request.putInt(14, App.state.userId);
		enqueueRequest(request);
	}

	public void sendPrice(int orderId) {
		Request request = this.createRequest(85, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putInt(65, orderId);
		enqueueRequest(request);
	}

	public void sendOrderIds(int[] value) {
		Request request = this.createRequest(43, App.state.sessionId);
		request.putInt(14, App.state.userId);
		request.putIntArray(62, value);
		enqueueRequest(request);
	}
}
