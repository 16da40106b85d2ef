package cordova.plugins.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * View lookups by tag for the ad layouts. Each returns the first view under root (root included)
 * that carries the tag, or null when none does.
 */
class Util {
    static View getViewByTag(View root, String tag) {
        return root.findViewWithTag(tag);
    }

    static ViewGroup getViewGroupByTag(View root, String tag) {
        return (ViewGroup) getViewByTag(root, tag);
    }

    static TextView getTextViewByTag(View root, String tag) {
        return (TextView) getViewByTag(root, tag);
    }

    static Button getButtonByTag(View root, String tag) {
        return (Button) getViewByTag(root, tag);
    }

    static ImageView getImageViewByTag(View root, String tag) {
        return (ImageView) getViewByTag(root, tag);
    }

    /**
     * Every view under the group, at any depth, that carries the tag, in layout order.
     */
    static List<View> getViewsByTag(ViewGroup group, String tag) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (tag.equals(child.getTag())) {
                views.add(child);
            }
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
        }
        return views;
    }
}
