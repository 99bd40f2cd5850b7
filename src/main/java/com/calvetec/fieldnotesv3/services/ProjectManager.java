package com.calvetec.fieldnotesv3.services;

import android.content.Context;
import android.util.Log;

import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.data.api.ApiProject;
import com.calvetec.fieldnotesv3.data.api.ApiProjects;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.LoginHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Mirrors the server's project list into the local database. Known ids are updated, new ones are
 * created, and ids the server no longer returns are removed.
 */
public class ProjectManager extends ApiManager {
	private Context context;
	private NetworkingModule networkingModule;
	private ArrayList<Integer> existingIds;

	public ProjectManager(Context context,NetworkingModule networkingModule) {
		this.context = context;
		this.networkingModule = networkingModule;
	}

	@Override
	public boolean downloadAndCreate() {

		ProjectDbAdapter projectDbAdapter = new ProjectDbAdapter();

		// This snapshot is taken before the request. createOrUpdateProjects uses it to choose
		// between update and create, and to work out which rows to delete.
		existingIds = projectDbAdapter.fetchAllIds();

		try {
			User user = User.getInstance(context);

			DeviceInfo deviceInfo = new DeviceInfo();

			Response<ApiProjects> projectResponse = networkingModule.projectsApi().projects(user.getApiKey(),
					Config.sResourceLangCode, Config.sAppVersion, deviceInfo.getJsonString()).execute();

			if (projectResponse.isSuccessful()) {
				// create or update the projects
				return createOrUpdateProjects(projectResponse.body());
			} else {
				LoginHelper.logoutOnAuthError(context, projectResponse.code());
				return false;
			}
		} catch (IOException e) {
			Log.w("FieldNotes", "Downloading projects failed.", e);
			return false;
		}
	}

	/**
	 * This method takes the ApiProjects response from the server and will create or update those
	 * items in the local database
	 * @param apiProjects Contains the projects from the server
	 * @return true if projects were created or updated successfully
	 */
	private boolean createOrUpdateProjects(ApiProjects apiProjects) {
		try {

			ProjectDbAdapter projectDbAdapter = new ProjectDbAdapter();

			// This is a copy, so removing ids from it leaves existingIds intact for the
			// update-or-create check.
			ArrayList<Integer> projectIdsNotFoundInResponse = new ArrayList<>(existingIds);

			// check that we have some live projects response
			List<ApiProject> apiProjectList = apiProjects.getProjectList();
			// When the list is null, every stored id stays in the removal set and all local
			// projects are deleted.
			if(apiProjectList != null)
			{

				// loop though the projects and add
				for (ApiProject apiProject : apiProjectList) {

					Project project = apiProject.createProject();

					// if the project is already in the db, then update or create new record
					if (existingIds.contains(project.getId())) {
						projectDbAdapter.update(project);
					} else {
						projectDbAdapter.create(project);
					}

					if (projectIdsNotFoundInResponse.contains(project.getId())) {
						// Integer.valueOf makes remove() match by value; remove(int) would remove
						// by position.
						projectIdsNotFoundInResponse.remove(Integer.valueOf(project.getId()));
					}
				}
			}

			// Remove projects that no longer exist in the website
			for (int id : projectIdsNotFoundInResponse) {
				projectDbAdapter.removeProjectById(id);
			}

		} catch (Exception e) {
			// A failure partway through returns false. Changes already applied stay in the
			// database.
			return false;
		}

		return true;
	}
}
