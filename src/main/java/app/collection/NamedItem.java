/*
 * A selectable entry with a tag and position, plus an optional name and subtitle that make up its
 * display text. withSelected and setSelected both change the same flag. getNoNameLabel supplies a
 * fallback label from the controller's storage.
 */
package app.collection;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NamedItem {
    private String name;
    private String subtitle;
    private boolean selected;

    protected long position;
    protected String tag;

    public NamedItem(String tag, long position) {
        this.position = position;
        this.tag = tag;
    }

    /**
     * Looks up the string stored under the key member_no_name_set in the controller singleton's
     * storage.
     */
    public static String getNoNameLabel() {
        return Controller.getInstance().getStorage().getString("member_no_name_set");
    }

    public String getName() {
        return name;
    }

    public long getPosition() {
        return position;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Changes this instance rather than making a copy, and returns it so calls can be chained.
     */
    public NamedItem withSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Blank parts are dropped before joining with one space. For example, name "Kitchen" with
        // a blank subtitle gives "Kitchen", and adding subtitle "3 items" gives "Kitchen 3 items".
        List<String> listOfStrings = new ArrayList<>();
        if (StringUtil.isNotBlank(this.name)) {
            listOfStrings.add(this.name);
        }
        if (StringUtil.isNotBlank(this.subtitle)) {
            listOfStrings.add(this.subtitle);
        }
        return StringUtil.join(listOfStrings, " ");
    }


}
