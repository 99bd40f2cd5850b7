/*
 * Logs in, downloads messages, opens the project screen for project 1 and follows its drawer's
 * chats button to ChatsListActivity, then to the thread for the single listed task. Opening the
 * thread must get the server to mark its message read. Sending must refuse empty text and then
 * post "On my way". A message link opened with only create must download a newly added server
 * reply, and a link to project 9 must finish the screen.
 */
package com.calvetec.fieldnotesv3.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.messaging.ChatsListActivity;
import com.calvetec.fieldnotesv3.messaging.MessagingHelper;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.MessagingManager;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.util.ProjectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void readsTheThreadMarksItReadAndSendsAMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        assertTrue(new MessagingManager(app, new NetworkingModule()).downloadAndCreate());
        ProjectHelper.setCurrentProjectId(app, 1);
        ProjectHelper.setLastRefreshTime(app, System.currentTimeMillis());
        ProjectDetailActivity projects = Robolectric.buildActivity(ProjectDetailActivity.class).setup().get();
        projects.findViewById(R.id.application_drawer_chats_button).performClick();
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class, shadowOf(projects).getNextStartedActivity()).setup().get();
        // The chats screen's list is taken as the first child of the content view, found by
        // position rather than by id.
        ListView tasks = (ListView) ((ViewGroup) chats.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, tasks.getCount());
        assertEquals("Photograph the quay (1)", tasks.getItemAtPosition(0));
        tasks.performItemClick(null, 0, 0);
        Intent open = shadowOf(chats).getNextStartedActivity();
        MessagingActivity thread = Robolectric.buildActivity(MessagingActivity.class, open).setup().get();

        WebAppStub.State server = TestFieldNotesApplication.servers.webApp.state;
        // Marking read goes through queued services, so each poll runs them and then reads the
        // stub's first message. runServices throws the checked ClassNotFoundException, which a
        // lambda returning a boolean cannot throw, so it is rethrown as an AssertionError.
        Jobs.waitFor("the message marked read", () -> {
            try {
                Jobs.runServices();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return !server.messages.get(0).unread;
        });
        // Once the server has the message as read, nothing is left on the device waiting to be
        // marked.
        assertTrue(MessagingHelper.getMessagesToMark(app).isEmpty());

        EditText write = thread.findViewById(R.id.write_message);
        // The first send has an empty field and must be refused with the text_required toast.
        write.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(thread.getString(R.string.text_required), ShadowToast.getTextOfLatestToast());
        write.setText("On my way");
        write.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The sent message counts once it is the second stored for task 11, after the one
        // downloaded earlier.
        Jobs.waitFor("the sent message", () -> new MessageDbAdapter().fetchForAssignedTask(11).length == 2);
        assertEquals("On my way", server.messages.get(1).body);
        assertEquals("", write.getText().toString());
        ListView list = thread.findViewById(R.id.activity_messaging_list);
        Jobs.waitFor("the thread shows it", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertFalse(thread.isFinishing());

        WebAppStub.Message reply = new WebAppStub.Message();
        // The reply takes the stub's next id, which the link below carries, so only a fresh
        // download can supply the third stored message.
        reply.id = server.nextId++;
        reply.taskId = 11;
        // The server's timestamps are in seconds, hence milliseconds divided by 1000.
        reply.timestamp = System.currentTimeMillis() / 1000;
        reply.body = "Seen, thanks";
        reply.from = "Coordinator";
        server.messages.add(reply);
        // Opened from a message link, the screen downloads the thread before it is first resumed.
        Robolectric.buildActivity(MessagingActivity.class, new Intent(app, MessagingActivity.class)
                .setData(Uri.parse("fnc://projects/1/assignments/11/messages/" + reply.id))).create();
        Jobs.waitFor("the linked message", () -> new MessageDbAdapter().fetchForAssignedTask(11).length == 3);
        // The link names project 9, which this test never set up, and the screen must finish
        // during create.
        assertTrue(Robolectric.buildActivity(MessagingActivity.class, new Intent(app, MessagingActivity.class)
                .setData(Uri.parse("fnc://projects/9/assignments/11"))).create().get().isFinishing());
    }
}
