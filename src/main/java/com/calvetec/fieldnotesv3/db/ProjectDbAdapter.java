package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Creates an interface for the projects database table.
 */
public class ProjectDbAdapter {

    /**
     * The order must match the indexes read by Project(Cursor). project_id is the key used for
     * every update, delete and lookup.
     */
    public static final String[] COLUMNS =
            { "project_id", "name", "brand_name", "brand_logo_url", "background_picture_url", "colour", "last_updated", "assigned_task_count, project_position" };

    /**
     * Creates a new entry in the table
     * @param project the details of the project to add
     */
    public void create(Project project) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        // Unlike messages, the row key comes from the project itself rather than from the table.
        ContentValues values = getContentValues(project);

        db.insert("projects", null, values);

        db.close();

    }

    /**
     * Updates a project with the given details
     * @param project the project and details to update
     */
    public void update(Project project) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        ContentValues values = getContentValues(project);

        // The row is matched on project_id. The same id is also written into values, so it stays
        // unchanged.
        db.update("projects", values, "project_id=" + project.getId(), null);

        db.close();
    }

    /**
     * Removes a project from the database
     * @param projectId the ID of the project to remove
     */
    public void removeProjectById(int projectId) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        db.delete("projects", "project_id=" + projectId, null);

        db.close();
    }


    /**
     * Returns a set of ContentValues for the given project
     * @param project the project and details to parceliate
     * @return the ContentValues
     */
    public ContentValues getContentValues(Project project) {
        // The capacity is only an initial size. The nine values put below simply grow the map.
        ContentValues values = new ContentValues(7);
        values.put("project_id", project.getId());
        values.put("name", project.getName());
        values.put("brand_name", project.getBrandName());
        values.put("brand_logo_url", project.getBrandLogoUrl());
        values.put("background_picture_url", project.getImageUrl());
        values.put("colour", project.getSignatureColor());
        values.put("last_updated", project.getLastUpdated());
        values.put("assigned_task_count", project.getAssignedTaskCount());
        values.put("project_position", project.getPosition());
        return values;
    }

    /**
     * Gets an array list of all project ids
     * @return a list of ids
     */
    public ArrayList<Integer> fetchAllIds() {
        DatabaseConnection db = DatabaseConnection.getInstance();

        Cursor cursor = db.query("projects", new String[]{"project_id"}, null, null);

        // Presized to the row count. An empty table yields an empty list.
        ArrayList<Integer> ids = new ArrayList<Integer>(cursor.getCount());

        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }

        cursor.close();
        db.close();

        return ids;
    }

    /**
     * Fetch a project by its ID
     * @param projectId the ID of the project in question
     * @return the project matching the given ID
     */
    public Project fetchById(int projectId) {
        return fetchOne("project_id=" + projectId);
    }

    /**
     * Only the first row is read, so where is expected to match a single project; null when none
     * does.
     */
    private Project fetchOne(String where) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        Cursor cursor = db.query("projects", COLUMNS, where, null);
        Project project = cursor.moveToNext() ? new Project(cursor) : null;
        cursor.close();
        db.close();

        return project;
    }

    /**
     * The where and order strings go straight into the query, so callers must quote any text
     * values themselves.
     */
    public Project[] fetchAll(String where, String order) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        Cursor cursor = db.query("projects", COLUMNS, where, order);
        Project[] projects = new Project[cursor.getCount()];

        int i=0;
        while (cursor.moveToNext()) {
            projects[i] = new Project(cursor);
            i++;
        }
        cursor.close();

        db.close();

        return projects;
    }
}
