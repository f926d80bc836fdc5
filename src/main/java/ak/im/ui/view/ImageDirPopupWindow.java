/*
 * Shows a popup list of image folders and reports the one that is tapped. The constructor fills
 * the list with one label per folder in list order, so a row's position indexes straight back into
 * folders when the item click calls the listener.
 */
package ak.im.ui.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

import ak.im.module.ImageFolder;

/** The picker's folder list: "name (count)" per folder; a tap picks the folder. */
public class ImageDirPopupWindow extends PopupWindow {

    public interface OnImageDirSelected {
        void selected(ImageFolder folder);
    }

    private OnImageDirSelected onImageDirSelected;

    public ImageDirPopupWindow(int width, int height, ArrayList<ImageFolder> folders, View contentView) {
        // The last argument makes the popup focusable; setOutsideTouchable lets touches outside
        // the popup reach it, so such a tap dismisses it.
        super(contentView, width, height, true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        // The content view must be the ListView itself or contain one with the id
        // android.R.id.list.
        ListView list = contentView instanceof ListView ? (ListView) contentView : contentView.findViewById(android.R.id.list);
        ArrayList<String> names = new ArrayList<>();
        for (ImageFolder folder : folders) {
            names.add(folder.getName() + " (" + folder.getCount() + ")");
        }
        list.setAdapter(new ArrayAdapter<>(contentView.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // With no listener set, taps are ignored.
            if (onImageDirSelected != null) onImageDirSelected.selected(folders.get(position));
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected listener) {
        onImageDirSelected = listener;
    }
}
