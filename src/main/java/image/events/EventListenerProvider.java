/*
 * Gives every image request the same shared EventListener.NONE instance, ignoring the request passed
 * in.
 */
package image.events;

import coil.EventListener;
import coil.request.ImageRequest;

public abstract class EventListenerProvider {
    // Touches the factory companion so it is initialized with this class.
    static {
        EventListener.Factory.Companion companion = EventListener.Factory.Companion;
    }

    public static EventListener createEventListener(ImageRequest imageRequest) {
        return EventListener.NONE;
    }
}
