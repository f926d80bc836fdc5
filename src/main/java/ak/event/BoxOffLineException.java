package ak.event;

/** Posted when the enterprise server (the box) is off line. */
public class BoxOffLineException {
}
