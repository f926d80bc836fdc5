package event;

/** Posted to restart the camera preview of the scanner. */
public class RestartPreviewEvent {
}
