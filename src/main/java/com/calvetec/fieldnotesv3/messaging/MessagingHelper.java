package com.calvetec.fieldnotesv3.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;

import io.boxcar.push.model.BXCNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MessagingHelper {

  /**
   * Only its length (6) is used: that many characters are cut from the front of a push URL before
   * it is split on '/'.
   */
  private static final String URI_PREFIX = "fnc://";
  private static final String MESSAGING_PREFERENCES = "MessagingPref";
  private static final String MESSAGING_LAST_UPDATE_KEY = "MessagingLastUpdate";
  private static final String MESSAGES_TO_MARK_LIST_KEY = "MessagesToMark";

  public static long getLastUpdateTime(Context context) {
    // Returns 0 when no update time has been stored yet.
    return context.getSharedPreferences(MESSAGING_PREFERENCES, Context.MODE_PRIVATE).getLong(MESSAGING_LAST_UPDATE_KEY, 0L);
  }

  public static void setLastUpdateTime(Context context, long lastUpdateTime) {
    SharedPreferences preferences = context.getSharedPreferences(MESSAGING_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(MESSAGING_LAST_UPDATE_KEY, lastUpdateTime);
    // apply writes to disk asynchronously, unlike the commit calls used for the id sets, which
    // write before returning.
    editor.apply();
  }

  /**
   * Read-modify-write of the pending mark-as-read set. Adding an id already present, or removing
   * one that is absent, leaves the set unchanged but still rewrites it.
   */
  public static void updateMessageToMarkAsReadList(Context context, int messageId, boolean add) {
    SharedPreferences preferences = context.getSharedPreferences(MESSAGING_PREFERENCES, Context.MODE_PRIVATE);
    Set<String> messageIdSet = getSetFromString(preferences.getString(MESSAGES_TO_MARK_LIST_KEY, ""));
    if (add) {
      messageIdSet.add(String.valueOf(messageId));
    } else {
      messageIdSet.remove(String.valueOf(messageId));
    }
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(MESSAGES_TO_MARK_LIST_KEY, getStringFromStringSet(messageIdSet));
    // commit persists synchronously, so each change is written before MarkAsReadService moves on
    // to the next id.
    editor.commit();
  }

  public static ArrayList<Integer> getMessagesToMark(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(MESSAGING_PREFERENCES, Context.MODE_PRIVATE);
    Set<String> messageIdSet = getSetFromString(preferences.getString(MESSAGES_TO_MARK_LIST_KEY, ""));
    // now convert to a list of integers
    ArrayList<Integer> result = new ArrayList<>();
    // Ids come back in HashSet order, not insertion order. A token that is not an integer, such as
    // the empty token that "1,,2" would split into, is reported to Bugsnag and skipped rather than
    // failing the whole read.
    for (String messageIdString : messageIdSet) {
      try {
        result.add(Integer.valueOf(messageIdString));
      } catch (NumberFormatException ex) {
        Bugsnag.notify(ex);
      }
    }
    return result;
  }

  /**
   * Storing the empty string makes getSetFromString read the queue back as an empty set.
   */
  public static void clearAllTasksWithMessagesToRequest(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(MESSAGING_PREFERENCES,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PENDING_MESSAGES_TO_REQUEST, "");
    editor.commit();
  }

  /**
   * Joins with commas and no trailing separator: {"3","7"} gives "3,7" or "7,3", since set order
   * is unspecified, and an empty set gives "".
   */
  private static String getStringFromStringSet(Set<String> stringSet) {
    StringBuilder sb = new StringBuilder();
    for (String s : stringSet) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * Null or "" gives an empty mutable set. Otherwise each comma-separated token is added as it is,
   * with no trimming or validation.
   */
  private static Set<String> getSetFromString(String s) {
    Set<String> set = new HashSet<>();
    if (!TextUtils.isEmpty(s)) {
      String[] strings = s.split(",");
      for (String string : strings) {
        set.add(string);
      }
    }
    return set;
  }

  /**
   * Declared after its first use in clearAllTasksWithMessagesToRequest; for a static constant that
   * order makes no difference.
   */
  private static final String PENDING_MESSAGES_TO_REQUEST = "PendingMessages";

  /**
   * Same read-modify-write as updateMessageToMarkAsReadList, but it only ever adds, and a task id
   * already queued is not duplicated.
   */
  public static void addTaskWithMessagesToRequest(Context context, int assignedTaskId) {
    SharedPreferences preferences = context.getSharedPreferences(MESSAGING_PREFERENCES,
        Context.MODE_PRIVATE);
    Set<String> taskList = getSetFromString(preferences.getString(PENDING_MESSAGES_TO_REQUEST, ""));
    taskList.add(String.valueOf((assignedTaskId)));
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PENDING_MESSAGES_TO_REQUEST, getStringFromStringSet(taskList));
    editor.commit();
  }


  /**
   * Decodes the queued task ids, reporting and dropping any token that is not an integer.
   */
  public static Set<Integer> getTasksWithMessagesToRequest(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(MESSAGING_PREFERENCES,
        Context.MODE_PRIVATE);
    Set<String> taskList = getSetFromString(preferences.getString(PENDING_MESSAGES_TO_REQUEST, ""));
    // now convert to actual assigned task ids
    Set<Integer> assignedTaskIds = new HashSet<>();
    for (String taskId : taskList) {
      try {
        assignedTaskIds.add(Integer.valueOf(taskId));
      } catch (NumberFormatException ex) {
        Bugsnag.notify(ex);
      }
    }
    return assignedTaskIds;
  }

  public static int getProjectId(String endPointPath) throws IllegalArgumentException {
    try {
      String path = endPointPath.substring(URI_PREFIX.length());
      String[] pathList = path.split("/");
      return Integer.valueOf(pathList[1]);
    } catch (Exception e) {
      Bugsnag.notify(new Exception("Invalid URL from push: " + endPointPath));
    }
    throw new IllegalArgumentException();
  }

  public static MessageInfo getMessageInfo(String endPointPath)
      throws IllegalArgumentException {
    try {
      MessageInfo messageInfo = new MessageInfo();
      String path = endPointPath.substring(URI_PREFIX.length());
      String[] pathList = path.split("/");
      // Same layout as getProjectId: segment 1 is the project and segment 3 the assigned task, so
      // the example URL gives 12 and 34. Fewer than four segments ends in
      // IllegalArgumentException.
      messageInfo.projectId = Integer.valueOf(pathList[1]);
      messageInfo.assignedTaskId = Integer.valueOf(pathList[3]);
      if (pathList.length >= 6) {
        messageInfo.messageId = Integer.valueOf(pathList[5]);
      } else {
        messageInfo.messageId = -1;
      }
      return messageInfo;
    } catch (Exception e) {
      Bugsnag.notify(new Exception("Invalid URL from push: " + endPointPath));
    }
    throw new IllegalArgumentException();
  }

  public static Intent getIntentFromMessage(Context context, String url, BXCNotification notification) {
    Intent notificationIntent = null;
    if (url != null && url.startsWith("fnc://projects/")) {
      // A substring match anywhere in the URL, not a check on a specific segment.
      if (url.contains("assignments")) {
        MessageInfo messageInfo = getMessageInfo(url);
        // confirm that we have an assignment
        AssignedTaskDbAdapter assignedTaskDbAdapter = new AssignedTaskDbAdapter();
        if (assignedTaskDbAdapter.fetchById(messageInfo.assignedTaskId) == null) {
          // if this is brand new data and didn't get downloaded then pull
          // project to view messages tied to
          notificationIntent = new Intent(context, ProjectDetailActivity.class);
          // FLAG_ACTIVITY_SINGLE_TOP makes an instance already at the top of the stack receive
          // this intent instead of a new one being created.
          notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          Project project = new ProjectDbAdapter().fetchById(messageInfo.projectId);
          notificationIntent.putExtra("Project", project);
        } else {
          Project project = new ProjectDbAdapter().fetchById(messageInfo.projectId);
          notificationIntent = new Intent(context, MessagingActivity.class);
          notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          notificationIntent.putExtra("Project", project);
          notificationIntent.putExtra(MessagingActivity.EXTRA_SHOW_GO_TO_TASK, true);
          notificationIntent.putExtra(MessagingActivity.EXTRA_SHOW_TASK_TITLE, true);
          notificationIntent.putExtra("AssignedTaskId", messageInfo.assignedTaskId);
          // Only this branch queues the task, and getTasksWithMessagesToRequest later hands it
          // back for a message request.
          addTaskWithMessagesToRequest(context, messageInfo.assignedTaskId);
        }
      } else {
        // Any project URL without "assignments" opens the project screen.
        notificationIntent = new Intent(context, ProjectDetailActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Project project = new ProjectDbAdapter().fetchById(
            getProjectId(url));
        notificationIntent.putExtra("Project", project);
      }
    }
    if ( notificationIntent != null ) {
      // Every non-null intent carries the original notification as an extra.
      notificationIntent.putExtra("notification", notification);
    }
    return notificationIntent;
  }

}
