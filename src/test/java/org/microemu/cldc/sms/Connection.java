package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only SMS service that MicroEmulator's Connector finds for "sms://". It is on the class
 * path of every test JVM, so it refuses (as a failed send) unless a test sets paid.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
    public static volatile boolean paid;
    public static volatile String lastPayload;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        if(!paid)
            throw new ConnectionNotFoundException("no SMS service: unpaid");
        return this;
    }

    public Message newMessage(String type)
    {
        return new TextMessage()
        {
            public void setPayloadText(String data)
            {
                lastPayload = data;
            }
        };
    }

    public void send(Message message)
    {
    }

    public void close()
    {
    }
}
