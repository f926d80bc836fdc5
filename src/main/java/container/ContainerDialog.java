package container;

import android.view.View;

/** A dialog or panel that shows its content in a container view. */
public interface ContainerDialog {
    View getContainerView();
}
