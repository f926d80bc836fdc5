package event;

import ak.im.module.PhotoItem;
import java.util.List;

/** The photo selection made on the preview screen. */
public class PhotoSelectEvent {
    public final List<PhotoItem> photos;

    public PhotoSelectEvent(List<PhotoItem> photos) {
        this.photos = photos;
    }
}
