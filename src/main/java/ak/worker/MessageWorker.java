package ak.worker;

/** A dispatcher dedicated to message work (its own thread, tasks in order). */
public class MessageWorker extends HandlerDispatcher {
}
