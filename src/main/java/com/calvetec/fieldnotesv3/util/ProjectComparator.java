package com.calvetec.fieldnotesv3.util;

import com.calvetec.fieldnotesv3.db.Project;

import java.util.Comparator;

/**
 * Orders projects by the position the server gives them, then by name.
 */
public class ProjectComparator implements Comparator<Project> {
    @Override
    public int compare(Project first, Project second) {
        int byPosition = Integer.compare(first.getPosition(), second.getPosition());
        return byPosition != 0 ? byPosition : String.valueOf(first.getName()).compareToIgnoreCase(String.valueOf(second.getName()));
    }
}
