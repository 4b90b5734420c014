/*
 * BaseActivity implements this and registers while a screen is in front; replies, errors and
 * connection changes all arrive through these four calls.
 */
package app.network;

/** Told by TcpClient, on the thread that created it, of the connection and of every reply. */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onResponse(Event event);

    /** Returns true when the error is handled, so that later listeners are not asked. */
    boolean onError(Event event);
}
