/*
 * Logs in through Jobs, opens ProjectDetailActivity under Robolectric and checks it against the
 * web-app stub's data. It checks the drawer's first two projects and the task list after switching
 * to the second. The server then drops that project and the refresh button is pressed, and the
 * test checks the removal notice, the new current project, the stored message and that the removed
 * project's data is gone. It closes with ApiAssignedTask, whose deadline and completion strings
 * that cannot be parsed must read back as 0.
 */
package com.calvetec.fieldnotesv3.ui.projectdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.ListView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.data.api.ApiAssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.util.ProjectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class ProjectDetailTest {
    @Test
    public void showsTheProjectsTasksSwitchesProjectAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        ProjectHelper.setLastRefreshTime(app, System.currentTimeMillis());
        ProjectDetailActivity screen = Robolectric.buildActivity(ProjectDetailActivity.class).setup().get();
        ListView drawer = screen.findViewById(R.id.application_drawer_project_list);
        ListView tasks = screen.findViewById(R.id.activity_project_detail_list_view);

        assertEquals("Bridge inspection", ((Project) drawer.getItemAtPosition(0)).getName());
        assertEquals("Harbour survey", ((Project) drawer.getItemAtPosition(1)).getName());
        // Clicks drawer row 1 with id 1; loading is asynchronous, so the wait below polls until
        // project 1 is current and the adapter holds its two tasks plus any header and footer
        // rows.
        drawer.performItemClick(null, 1, 1);
        Jobs.waitFor("the harbour survey's tasks", () -> ProjectHelper.getCurrentProjectId(app) == 1 && tasks.getAdapter() != null
                && tasks.getAdapter().getCount() == 2 + tasks.getHeaderViewsCount() + tasks.getFooterViewsCount());
        // Header rows come first in a ListView's positions, so the first task sits at index
        // getHeaderViewsCount().
        assertEquals("Photograph the quay", ((AssignedTask) tasks.getItemAtPosition(tasks.getHeaderViewsCount())).getTitle());

        WebAppStub.State server = TestFieldNotesApplication.servers.webApp.state;
        WebAppStub.Message message = new WebAppStub.Message();
        message.id = 77;
        message.taskId = 21;
        // Whole seconds since the epoch: 1,700,000,000,123 ms becomes 1,700,000,000.
        message.timestamp = System.currentTimeMillis() / 1000;
        message.body = "Bearings look rusty";
        message.from = "Coordinator";
        server.messages.add(message);
        // Sets the colour "2e7" on the server's second project entry; the refresh must still
        // succeed, and project 2's stored signature colour is expected to be 0 below.
        server.projects.get(1).colour = "2e7";
        // Removes the project currently shown (id 1) and its tasks on the server, so the refresh
        // below finds it gone.
        server.projects.removeIf(project -> project.id == 1);
        server.tasks.removeIf(task -> task.projectId == 1);
        screen.findViewById(R.id.activity_project_detail_refresh_button_click_area).performClick();
        Jobs.waitFor("the removed project's notice", () -> screen.getString(R.string.this_project_has_been_removed).equals(Jobs.dialogMessage()));
        // After the notice the screen has moved to project 2, and the drawer lists only that one
        // project.
        assertEquals(2, ProjectHelper.getCurrentProjectId(app));
        assertEquals(1, drawer.getCount());
        assertEquals("Bearings look rusty", new MessageDbAdapter().fetchForAssignedTask(21)[0].getText());
        assertEquals(0, new ProjectDbAdapter().fetchById(2).getSignatureColor());
        assertNull(new ProjectDbAdapter().fetchById(1));

        ApiAssignedTask unreadable = new ApiAssignedTask();
        unreadable.setDeadline("31/12/2026");
        unreadable.setCompletedAt("yesterday");
        assertEquals(0, unreadable.getDeadlineLong());
        assertEquals(0, unreadable.getCompletedAtLong());
    }
}
