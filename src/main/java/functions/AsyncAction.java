package functions;

/** One step of an asynchronous chain: takes the previous step's value and gives the next one. */
public abstract class AsyncAction<P, R> {
    public abstract R invoke(P p);
}
