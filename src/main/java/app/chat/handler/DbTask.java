package app.chat.handler;

/** A unit of work run on one of the message manager's workers. */
public interface DbTask {
    void execute();
}
