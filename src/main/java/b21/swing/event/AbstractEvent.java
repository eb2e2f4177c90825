package b21.swing.event;

import java.util.EventObject;

/**
 * A named event with an optional payload. Listeners tell events apart by the command string
 * and cast the data as that command implies; a listener that has handled the event may consume
 * it so that the firer stops passing it on.
 */
public class AbstractEvent extends EventObject {
    protected String command;
    protected Object data;
    protected boolean consumed = false;

    public AbstractEvent(Object source, String command) {
        this(source, command, null);
    }

    public AbstractEvent(Object source, String command, Object data) {
        super(source);
        this.command = command;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public Object getData() {
        return data;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
