// Stands in for the phone's WMA (JSR 120), which no registry serves: only what SmsManager calls.
package javax.wireless.messaging;

public interface Message
{
}
