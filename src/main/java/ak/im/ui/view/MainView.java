package ak.im.ui.view;

/** The main screen as its tabs see it. */
public interface MainView {
    /** The current tab changes from {@code oldIndex} to {@code newIndex}. */
    void doChange(int oldIndex, int newIndex);
}
