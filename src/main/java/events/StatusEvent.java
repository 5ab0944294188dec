package events;

/**
 * The state of the vehicle updates: 1 loading, 200 new data, 204 no data, 408 failed, 503 refused.
 */
public class StatusEvent {
    private final int status;
    private final boolean showPlaceholder;

    public StatusEvent(int status) {
        this(status, false);
    }

    public StatusEvent(int status, boolean showPlaceholder) {
        this.status = status;
        this.showPlaceholder = showPlaceholder;
    }

    public int getStatus() {
        return status;
    }

    public boolean isShowPlaceholder() {
        return showPlaceholder;
    }
}
