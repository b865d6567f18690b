package app.viewer;

/**
 * A page that shows full screen: the activity reveals the bars over it on a touch and has the page
 * show or hide its own overlays with them.
 */
public interface ImmersiveFragment {
    void showBars(boolean show);
}
