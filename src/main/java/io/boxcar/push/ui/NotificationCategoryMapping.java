/*
 * Pairs a category string with a list of ActionBuilder objects. The constructor starts with an
 * empty list so that addActionBuilder can append at once. setActionBuilders swaps the list
 * reference, so later additions go into whatever list was passed in last.
 */
package io.boxcar.push.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class for category mapping
 *
 */
public class NotificationCategoryMapping {
    public String category;
    public List<ActionBuilder> actionBuilders;

    public NotificationCategoryMapping(String category) {
        this.setCategory(category);
        this.setActionBuilders(new ArrayList<ActionBuilder>());
    }

    public void addActionBuilder(ActionBuilder builder){
        this.actionBuilders.add(builder);
    }

    public List<ActionBuilder> getActionBuilders() {
        return actionBuilders;
    }

    public String getCategory() {
        return category;
    }

    public void setActionBuilders(List<ActionBuilder> actionBuilders) {
        this.actionBuilders = actionBuilders;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
