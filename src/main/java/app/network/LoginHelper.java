/*
 * Keeps its own copy of the address list and an index into it. start() resets to the first address
 * and hands it over at once, and each later requestNextAddress() hands over the next one, wrapping
 * around. Both methods are synchronized, so the callback runs under the lock.
 */
package app.network;

import java.util.ArrayList;
import java.util.List;

/** Hands the server addresses to the client one after another, round robin. */
public class LoginHelper {

    public interface Callback {
        void setNextAddress(String address);
    }

    private final Callback callback;
    private List<String> addresses = new ArrayList<String>();
    private int next;

    public LoginHelper(Callback callback) {
        this.callback = callback;
    }

    public synchronized void start(List<String> serverList) {
        addresses = new ArrayList<String>(serverList);
        next = 0;
        requestNextAddress();
    }

    public synchronized void requestNextAddress() {
        if (addresses.isEmpty()) {
            return;
        }
        callback.setNextAddress(addresses.get(next));
        // With three addresses, successive calls hand over indexes 0, 1, 2, 0 and so on.
        next = (next + 1) % addresses.size();
    }
}
