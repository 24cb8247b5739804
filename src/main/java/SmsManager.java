import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Buying by SMS, state 17. start(type) shows what one text message buys (type 0 activates the
 * full game, 1 hires the star DoudizhuCanvas.selectedId, 3 gives 50 coins) and that it costs 1
 * yuan. Confirm sends it on its own thread, the outcome stays until a key, then the state it came
 * from returns. Only a sent message sets sent and delivers; a failed send or cancel leaves sent false.
 * Store "sms" keeps one record of two ASCII digits: the hired star id and 1 once activated.
 */
public final class SmsManager
    implements Runnable
{
    /** Placeholder service number, not a real one. */
    private static final String SERVICE_NUMBER = "10660000";

    boolean sent;

    /** 1 while activation is due: level 2 or more and not activated. */
    byte status;

    byte hiredId;

    private boolean activated;

    private byte type;

    private byte fromState;

    /** 0 confirm screen, 1 sending, 2 outcome. */
    private byte step;

    /** Set by the sending thread: 0 still sending, 1 sent, 2 failed. */
    private volatile byte result;

    public SmsManager(DoudizhuCanvas canvas)
    {
        byte savedLevel = 0;
        try
        {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            if(store.getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);
                hiredId = (byte)(record[0] - 48);
                activated = record[1] == '1';
            }
            store.closeRecordStore();
            // The canvas loads "ddz" later; its record 1 is the level as one ASCII digit.
            store = RecordStore.openRecordStore("ddz", true);
            if(store.getNumRecords() > 0)
                savedLevel = (byte)(store.getRecord(1)[0] - 48);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            System.out.println("SmsManager record error");
            ex.printStackTrace();
        }
        setStatus(savedLevel);
        System.out.println("SmsManager hiredId==" + hiredId + " activated==" + activated + " status==" + status);
    }

    /**
     * Called when level rises.
     */
    void checkTrial()
    {
        setStatus(DoudizhuCanvas.level);
    }

    private void setStatus(int level)
    {
        if(level >= 2 && !activated)
            status = 1;
        else
            status = 0;
    }

    final void start(byte type)
    {
        this.type = type;
        fromState = DoudizhuCanvas.gameState;
        sent = false;
        step = 0;
        DoudizhuCanvas.setState((byte)17);
    }

    /**
     * The sending thread. Any failure, such as Connector.open("sms://...") throwing where there
     * is no SMS service, counts as unpaid.
     */
    public final void run()
    {
        MessageConnection connection = null;
        byte outcome = 2;
        try
        {
            connection = (MessageConnection)Connector.open("sms://" + SERVICE_NUMBER);
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText("DDZ" + type + DoudizhuCanvas.selectedId);
            connection.send(message);
            outcome = 1;
        }
        catch(Throwable ex)
        {
            System.out.println("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25: " + ex);
        }
        if(connection != null)
            try
            {
                connection.close();
            }
            catch(Exception ex)
            {
            }
        result = outcome;
    }

    final void paint(Graphics g)
    {
        g.setColor(0x392921);
        g.fillRect(0, 0, 240, 320);
        DoudizhuCanvas.drawFrame(0, 250, 240, 70, 0x6a0400);
        g.setFont(DoudizhuCanvas.font);
        g.setColor(0xffffff);
        String what;
        if(type == 0)
            what = "\u6FC0\u6D3B\u6B63\u5F0F\u7248"; // activate the full game
        else
        if(type == 1)
        {
            // Profile field 0 holds the name between ':' and '|'.
            String profile = StringTables.characterProfiles[DoudizhuCanvas.selectedId][0];
            what = "\u96C7\u4F63" + profile.substring(profile.indexOf(":") + 1, profile.indexOf("|")); // hire the star
        } else
            what = "\u8D2D\u4E7050\u91D1\u5E01"; // buy 50 coins
        g.drawString(what, 120, 80, 17);
        if(type == 0)
            g.drawString("\u8BD5\u73A9\u5DF2\u7ED3\u675F", 120, 110, 17); // the trial is over
        g.drawString("\u53D1\u9001\u4E00\u6761\u77ED\u4FE1\uFF0C\u8D44\u8D391\u5143", 120, 140, 17); // one SMS, 1 yuan
        if(step == 0)
        {
            g.drawString("\u662F\u5426\u53D1\u9001\uFF1F", 120, 270, 17); // send?
            DoudizhuCanvas.drawSoftKeys(DoudizhuCanvas.softKeyOk, DoudizhuCanvas.softKeyCancel);
            if(DoudizhuCanvas.isKeyPressed(0x10000) || DoudizhuCanvas.isKeyPressed(0x100000) || DoudizhuCanvas.isKeyPressed(0x200))
            {
                step = 1;
                result = 0;
                new Thread(this).start();
            } else
            if(DoudizhuCanvas.isKeyPressed(0x20000))
            {
                System.out.println("\u53D6\u6D88\u53D1\u9001");
                DoudizhuCanvas.setState(fromState);
            }
        } else
        if(step == 1)
        {
            g.drawString("\u6B63\u5728\u53D1\u9001...", 120, 270, 17); // sending
            if(result != 0)
            {
                step = 2;
                // Delivered here, on the game's own thread.
                if(result == 1)
                    deliver();
            }
        } else
        {
            if(sent)
                g.drawString("\u8D2D\u4E70\u6210\u529F", 120, 262, 17); // bought
            else
                g.drawString("\u53D1\u9001\u5931\u8D25\uFF0C\u672A\u8D2D\u4E70", 120, 262, 17); // send failed, nothing bought
            g.drawString("\u6309\u4EFB\u610F\u952E\u8FD4\u56DE", 120, 285, 17); // any key returns
            DoudizhuCanvas.drawSoftKeys(DoudizhuCanvas.softKeyOk, DoudizhuCanvas.softKeyNone);
            if(DoudizhuCanvas.anyKeyPressed())
                DoudizhuCanvas.setState(fromState);
        }
    }

    private void deliver()
    {
        System.out.println("\u77ED\u4FE1\u53D1\u9001\u6210\u529F type==" + type);
        sent = true;
        if(type == 0)
        {
            activated = true;
            checkTrial();
        } else
        if(type == 1)
        {
            hiredId = DoudizhuCanvas.selectedId;
        } else
        {
            DoudizhuCanvas.cardManager.money[0] += 50;
            DoudizhuCanvas.saveRecord();
        }
        if(type != 3)
            save();
    }

    private void save()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            byte[] bytes = ("" + hiredId + (activated ? 1 : 0)).getBytes();
            if(store.getNumRecords() > 0)
                store.setRecord(1, bytes, 0, bytes.length);
            else
                store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
