/*
 * Checks the assigned-task screen against the stub web app. Running the queued services first
 * downloads the server's entries. The screen then lists the task description row followed by the
 * entries, reports the task as viewed, and opens the video brief and how-to-login screens from the
 * description row. Marking the task finished is sent to the server, or refused with a dialog when
 * the task has too little content. A later refresh service run picks up a changed task title.
 */
package com.calvetec.fieldnotesv3.ui.assignedtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.ui.login.HowToLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the task screen for the given task in project 1, with the same extras its callers
     * use.
     */
    private AssignedTaskDetailActivity open(int taskId) {
        Intent intent = new Intent(app, AssignedTaskDetailActivity.class)
                .putExtra("Project", new ProjectDbAdapter().fetchById(1)).putExtra("taskId", taskId);
        return Robolectric.buildActivity(AssignedTaskDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheServersEntriesMarksViewedFinishesOrRefusesAndRefreshes() throws Exception {
        Jobs.logIn(app);
        // runServices returns the names of the services it ran. The entry downloader must be among
        // them for entry 501 to exist locally.
        List<String> ran = Jobs.runServices();
        assertTrue(ran.contains("EntryDownloader"));
        Entry downloaded = new EntryDbAdapter().fetchByEntryId(501);
        assertEquals("The quay at dawn", downloaded.getDescription());
        assertEquals(Entry.STATE_ENTRY_COMPLETE, downloaded.getState());

        AssignedTaskDetailActivity task = open(11);
        ListView list = task.findViewById(R.id.activity_assigned_task_detail_item_list);
        WebAppStub.State server = TestFieldNotesApplication.servers.webApp.state;
        // Opening the screen marks the first stub task as viewed on the server, possibly after a
        // delay, so the check waits for it.
        Jobs.waitFor("the task marked viewed", () -> server.tasks.get(0).viewed);
        // The first row after the list headers is the description row. getView builds it so its
        // views can be read and clicked.
        View description = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Photograph the quay", ((TextView) description.findViewById(R.id.assigned_task_description_row_task_name)).getText().toString());
        // The row after the description holds the entry downloaded from the server.
        assertEquals(downloaded.getId(), ((Entry) list.getItemAtPosition(list.getHeaderViewsCount() + 1)).getId());

        description.findViewById(R.id.assigned_task_description_video_brief_container).performClick();
        Intent brief = shadowOf(task).getNextStartedActivity();
        // The brief container starts a view intent on the brief's URL.
        assertEquals("http://localhost/briefs/quay.mp4", brief.getDataString());

        description.findViewById(R.id.assigned_task_description_how_to_login_button).performClick();
        assertEquals(HowToLoginActivity.class.getName(), shadowOf(task).getNextStartedActivity().getComponent().getClassName());

        task.findViewById(R.id.assigned_task_detail_list_footer_mark_finished_button).performClick();
        // Finishing is sent to the server asynchronously, so the test waits for the first stub
        // task to show it completed.
        Jobs.waitFor("the task marked finished", () -> server.tasks.get(0).completed);

        // Task 12 gets only a single text entry, which the finish button refuses with the
        // not-enough-content dialog.
        Entry pending = new Entry(12, "One answer", 0, 0, null, null, null, Entry.TEXT, 0);
        new EntryDbAdapter().createEntry(pending);
        AssignedTaskDetailActivity interview = open(12);
        interview.findViewById(R.id.assigned_task_detail_list_footer_mark_finished_button).performClick();
        assertEquals(task.getString(R.string.not_enough_content), Jobs.dialogMessage());

        // The second stub task's title changes on the server only, so the local title changes only
        // if the refresh service downloads it.
        server.tasks.get(1).title = "Interview the harbour master again";
        assertTrue(Jobs.runServices().contains("RefreshProjectsAndAssignedTaskService"));
        assertEquals("Interview the harbour master again", new com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter().fetchById(12).getTitle());
    }
}
