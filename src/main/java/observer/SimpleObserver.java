package observer;

/** A {@link BaseObserver} for callers that only care about the values (errors are logged). */
public abstract class SimpleObserver<T> extends BaseObserver<T> {
}
