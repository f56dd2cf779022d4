// Stand-in for no.nordicsemi.android:ble-livedata's ConnectionState (not served here): the state
// that ObservableBleManager publishes, with the reason of a disconnection.
package no.nordicsemi.android.ble.livedata.state;

public class ConnectionState {
    public enum State { CONNECTING, INITIALIZING, READY, DISCONNECTING, DISCONNECTED }

    private final State state;

    public ConnectionState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public static class Disconnected extends ConnectionState {
        private final int reason;

        public Disconnected(int reason) {
            super(State.DISCONNECTED);
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }
}
