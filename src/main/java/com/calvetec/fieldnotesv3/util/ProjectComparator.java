package com.calvetec.fieldnotesv3.util;

import com.calvetec.fieldnotesv3.db.Project;

import java.util.Comparator;

/**
 * Projects that still have assigned tasks come first, those without after them; each group by
 * name.
 */
public class ProjectComparator implements Comparator<Project> {
    @Override
    public int compare(Project first, Project second) {
        boolean firstHasTasks = first.getAssignedTaskCount() > 0;
        boolean secondHasTasks = second.getAssignedTaskCount() > 0;
        if (firstHasTasks != secondHasTasks) {
            return firstHasTasks ? -1 : 1;
        }
        return String.valueOf(first.getName()).compareToIgnoreCase(String.valueOf(second.getName()));
    }
}
