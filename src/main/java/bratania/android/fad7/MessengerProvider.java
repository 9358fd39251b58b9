package bratania.android.fad7;

import android.os.Messenger;

/**
 * Provides the {@link Messenger} that a sender (usually a {@link Fad7} dialog) sends its results to.
 *
 * @param <T> the type of the sender.
 */
public interface MessengerProvider<T> {

    /**
     * Gets the messenger for given sender.
     *
     * @param sender the sender which is about to send a message.
     * @return the messenger, or {@code null} if this provider takes no messages from the sender.
     */
    Messenger getMessenger(T sender);

}//interface MessengerProvider
