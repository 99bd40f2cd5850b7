/*
 * Shows a plain list of the project's assigned tasks that have at least one message, each labelled
 * with its title and, when any are unread, the unread count. The list is rebuilt in onResume, so
 * counts refresh when the user returns from a thread. A tap opens MessagingActivity for that task.
 */
package com.calvetec.fieldnotesv3.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tasks of the project (extra "Project") that have messages; a tap opens the task's
 * messages.
 */
public class ChatsListActivity extends BaseActivity {
    private final List<AssignedTask> mTasks = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private Project mProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chat_title);
        // The caller must supply this extra; onResume reads its id.
        mProject = getIntent().getParcelableExtra("Project");
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, MessagingActivity.class);
            // mTasks and the adapter are filled in the same order, so the row position indexes the
            // matching task.
            intent.putExtra("taskId", mTasks.get(position).getId());
            intent.putExtra("Project", mProject);
            intent.putExtra(MessagingActivity.EXTRA_SHOW_TASK_TITLE, true);
            intent.putExtra(MessagingActivity.EXTRA_SHOW_GO_TO_TASK, true);
            startActivity(intent);
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessageDbAdapter messageDbAdapter = new MessageDbAdapter();
        // Both lists are cleared before the rebuild so repeated resumes do not duplicate rows.
        mTasks.clear();
        mAdapter.clear();
        for (AssignedTask task : new AssignedTaskDbAdapter().fetchByProjectId(mProject.getId())) {
            if (messageDbAdapter.fetchForAssignedTask(task.getId()).length > 0) {
                int unread = messageDbAdapter.fetchUnreadForTask(task.getId()).length;
                mTasks.add(task);
                // E.g. a task titled Survey with 3 unread messages shows as "Survey (3)"; with
                // none unread, just "Survey".
                mAdapter.add(unread > 0 ? task.getTitle() + " (" + unread + ")" : task.getTitle());
            }
        }
    }
}
