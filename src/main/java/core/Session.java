package core;

/** Whether the driver is logged in to the dispatch server. */
public class Session {
    public boolean authorized;

    /**
     * Copies the client's login state; authorized keeps its old value until update is called
     * again.
     */
    public void update() {
        authorized = App.tcpClient.isLoggedIn();
    }
}
