/*
 * A mutable pair of a destination string and its ring-when-dialed setting;
 * RemoteDestinationManager updates the setting in place.
 */
package app.telephony2;

public class RemoteDestinationInfo
{
    public String destination;
    public boolean ringWhenDialed;

    public RemoteDestinationInfo(String destination, boolean ringWhenDialed)
    {
        this.destination = destination;
        this.ringWhenDialed = ringWhenDialed;
    }
}
