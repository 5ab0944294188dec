package events;

/**
 * Posted when the remote config or a city's data changed.
 */
public class ConfigChangedEvent {
}
