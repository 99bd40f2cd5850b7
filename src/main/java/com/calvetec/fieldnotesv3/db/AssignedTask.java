/*
 * Models one assigned task and moves it between three forms: an "assigned-task" XML element, a
 * database row and this in-memory object. addValuesFromXML copies the element into ContentValues
 * keyed by column name. The Cursor constructor reads a row back by fixed column index, so it
 * depends on the column order that AssignedTaskDbAdapter queries with. Entry id lists stay as
 * space-separated strings and are parsed into integer lists only when needed, which is how
 * canBeFinished counts progress. The button-order string is turned into BUTTON_TYPE codes on
 * demand.
 */
package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssignedTask {

    public static final String TASK_TYPE_MOBILE = "mobile";
    public static final String TASK_TYPE_BLOGGING = "blogging";
    public static final String TASK_TYPE_STIM = "stim";

    /**
     * Codes accepted by getMediaStorageFile; video and audio both get the mp4 extension there.
     */
    public static final int MEDIA_TYPE_PHOTO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;

    /**
     * Distinct powers of two, so each code is a separate bit; getButtonsOrder returns them in the
     * order the words appear in the stored string.
     */
    public static final int BUTTON_TYPE_VIDEO = 1;
    public static final int BUTTON_TYPE_PHOTO = 2;
    public static final int BUTTON_TYPE_TEXT = 4;
    public static final int BUTTON_TYPE_AUDIO = 8;

    /**
     * Does nothing unless the node is an Element named "assigned-task". Numeric fields that do not
     * parse as integers fall back to 0 instead of aborting the whole import.
     */
    public static void addValuesFromXML(Node xmlNode, ContentValues values) {
        if (!(xmlNode instanceof Element)) {
            return;
        }

        int id;
        long deadline;

        if (xmlNode.getNodeName().equals("assigned-task")) {
            // A missing state attribute is stored as an empty string, so the state value is a
            // string rather than absent.
            String xmlId = xmlNode.getAttributes().getNamedItem("id").getNodeValue();
            // need to check for node
            Node state = xmlNode.getAttributes().getNamedItem("state");
            if (state != null)
                values.put("state", state.getNodeValue());
            else
                values.put("state", "");
            // A non-numeric id is stored as task_id 0.
            try {
                id = Integer.parseInt(xmlId);
            } catch (NumberFormatException e) {
                id = 0;
            }
            values.put("task_id", id);

            //set upload button order
            String uploadButtons = xmlNode.getAttributes().getNamedItem("upload_buttons").getNodeValue();
            // An empty upload_buttons value falls back to all four buttons in the default order.
            if(TextUtils.isEmpty(uploadButtons))
                uploadButtons = "video photo text audio";

            values.put("buttonsOrder", uploadButtons);

            String xmlTaskPosition = xmlNode.getAttributes().getNamedItem("position").getNodeValue();
            int taskPosition;
            try {
                taskPosition = Integer.parseInt(xmlTaskPosition);
            } catch (NumberFormatException e) {
                taskPosition = 0;
            }

            values.put("task_position", taskPosition);

            // Boolean.valueOf is true only for "true" in any letter case; any other text,
            // including empty, is stored as false.
            String xmlNodeValue = xmlNode.getAttributes().getNamedItem("has_unread_messages").getNodeValue();
            values.put("has_unread_messages", Boolean.valueOf(xmlNodeValue));

            // Walks the direct children and dispatches on element name; unknown names are ignored,
            // and a repeated element overwrites the earlier value because put replaces existing
            // keys.
            NodeList nodeList = xmlNode.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeName().equals("title")) {
                    values.put("title", node.getTextContent());
                } else if (node.getNodeName().equals("description")) {
                    values.put("description", node.getTextContent());
                } else if(node.getNodeName().equals("task-minimum-items")) {
                    String xmlMinimumEntries = node.getTextContent();
                    int minimumEntries;
                    try {
                        minimumEntries = Integer.parseInt(xmlMinimumEntries);
                    } catch (NumberFormatException e) {
                        minimumEntries = 0;
                    }

                    values.put("minimum_number_entries", minimumEntries);
                } else if (node.getNodeName().equals("background-image")) {
                    // Only the href of nested "media" elements is used; if several are present,
                    // the last one with an href wins.
                    NodeList imageNodeList = node.getChildNodes();
                    for (int j = 0; j < imageNodeList.getLength(); j++) {
                        Node imageNode = imageNodeList.item(j);
                        if (imageNode.getNodeName().equals("media")) {
                            Node urlAttribute = imageNode.getAttributes().getNamedItem("href");
                            if (urlAttribute != null) {
                                values.put("picture_url",
                                        urlAttribute.getNodeValue());
                            }
                        }
                    }
                } else if (node.getNodeName().equals("video-brief")) {
                    NodeList videoNodeList = node.getChildNodes();
                    for (int j = 0; j < videoNodeList.getLength(); j++) {
                        Node videoNode = videoNodeList.item(j);
                        if (videoNode.getNodeName().equals("media")) {
                            Node urlAttribute = videoNode.getAttributes().getNamedItem("href");
                            if (urlAttribute != null) {
                                values.put("video_brief_url",
                                        urlAttribute.getNodeValue());
                            }
                        }
                    }
                } else if (node.getNodeName().equals("reward")) {
                    values.put("reward", node.getTextContent());
                } else if (node.getNodeName().equals("reward-criteria")) {
                    values.put("criteria", node.getTextContent());
                } else if (node.getNodeName().equals("deadline")) {
                    // DateUtils parses the text in the HTTP date formats. The expired flag is
                    // fixed against the clock at import time: a deadline already in the past
                    // stores 1. If parsing fails, the error is reported and neither deadline nor
                    // expired is set.
                    try {
                        Date date = DateUtils.parseDate(node.getTextContent());
                        deadline = date.getTime();

                        values.put("deadline", deadline);
                        values.put("expired",
                                System.currentTimeMillis() > deadline ? 1 : 0);
                    } catch (DateParseException e) {
                        Bugsnag.notify(e);
                    }
                } else if (node.getNodeName().equals("entries-optimized")) {
                    // The ids attribute is kept as the raw space-separated list; getEntryIds
                    // parses it later.
                    values.put("entries_completed",
                            node.getAttributes().getNamedItem("ids").getNodeValue());
                } else if (node.getNodeName().equals("entries-failed")) {
                    values.put("entries_failed",
                            node.getAttributes().getNamedItem("ids").getNodeValue());
                } else if (node.getNodeName().equals("entries-read-only")) {
                    values.put("entries_read_only",
                            node.getAttributes().getNamedItem("ids").getNodeValue());
                } else if(node.getNodeName().equals("completed")) {
                    // Stores 1 only when the text parses as true (case-insensitive), otherwise 0.
                    values.put("completed",
                            Boolean.parseBoolean(node.getTextContent()) ? 1 : 0);
                } else if(node.getNodeName().equals("completed-at")) {
                    try {
                        // Empty completed-at text means no completion and is stored as 0 rather
                        // than treated as a parse error.
                        if(TextUtils.isEmpty(node.getTextContent())) {
                            values.put("completion_timestamp", 0);
                        } else {
                            Date date = DateUtils.parseDate(node.getTextContent());
                            values.put("completion_timestamp", date.getTime());
                        }
                    } catch (DateParseException e) {
                        Bugsnag.notify(e);
                    }
                }else if(node.getNodeName().equals("task-type")) {

                    values.put("task_type", node.getTextContent());
                }
            }
        }
    }

    private int mId;
    private int mProjectId;
    private String mTitle;
    private String mPictureUrl;
    private String mDescription;
    private long mDeadline;
    private boolean mCompleted;
    private String mVideoBriefUrl;
    private String mCriteria;
    private String mReward;
    /**
     * The three mEntries lists and mEntriesReadOnly hold space-separated integer ids, for example
     * "12 7 30".
     */
    private String mEntriesCompleted;
    private String mEntriesFailed;
    private boolean mHasBeenViewed;
    private int mMinimumNumberEntries;
    private long mCompletedTimeStamp;
    private String mEntriesReadOnly;
    private int mTaskPosition;
    private boolean mExpired;
    private boolean mHasUnreadMessages;
    private String mTaskType;
    private String mState;
    private String mButtonsOrder;

    /**
     * Reads the row the cursor is currently positioned on. Indices 0 to 21 must match the query's
     * column order, for example index 12 is viewed and index 18 is entries_read_only. Integer flag
     * columns become true for any nonzero value.
     */
    public AssignedTask(Cursor cursor) {
        mId = cursor.getInt(0);
        mProjectId = cursor.getInt(1);
        mTitle = cursor.getString(2);
        mPictureUrl = cursor.getString(3);
        mDescription = cursor.getString(4);
        mDeadline = cursor.getLong(5);
        mCompleted = cursor.getInt(6) != 0;
        mVideoBriefUrl = cursor.getString(7);
        mCriteria = cursor.getString(8);
        mReward = cursor.getString(9);
        mEntriesCompleted = cursor.getString(10);
        mEntriesFailed = cursor.getString(11);
        mHasBeenViewed = cursor.getInt(12) != 0;
        mMinimumNumberEntries = cursor.getInt(13);
        mCompletedTimeStamp = cursor.getLong(14);
        mTaskPosition = cursor.getInt(15);
        mExpired = cursor.getInt(16) != 0;
        mHasUnreadMessages = cursor.getInt(17) != 0;
        mEntriesReadOnly = cursor.getString(18);
        mTaskType = cursor.getString(19);
        mState = cursor.getString(20);
        mButtonsOrder = cursor.getString(21);
    }

    /**
     * Builds a task that has not come from the database: viewed starts false and state starts
     * empty. Expired is worked out from the deadline against the current time, and an empty
     * buttonsOrder gets the default of all four buttons.
     */
    public AssignedTask(int id, int projectId, String title, String pictureUrl, String description,
                        long deadline, boolean completed, String videoBriefUrl, String criteria,
                        String reward, String entriesCompleted, String entriesFailed,
                        int minimumNumberEntries, long completedTimestamp, int taskPosition,
                        boolean unreadMessages, String entriesReadOnly, String taskType,
                        String buttonsOrder) {
        mId = id;
        mProjectId = projectId;
        mTitle = title;
        mPictureUrl = pictureUrl;
        mDescription = description;
        mDeadline = deadline;
        mCompleted = completed;
        mVideoBriefUrl = videoBriefUrl;
        mCriteria = criteria;
        mReward = reward;
        mEntriesCompleted = entriesCompleted;
        mEntriesFailed = entriesFailed;
        mHasBeenViewed = false;
        mMinimumNumberEntries = minimumNumberEntries;
        mCompletedTimeStamp = completedTimestamp;
        mTaskPosition = taskPosition;
        mExpired = System.currentTimeMillis() > deadline;
        mHasUnreadMessages = unreadMessages;
        mEntriesReadOnly = entriesReadOnly;
        mTaskType = taskType;
        mState = "";
        mButtonsOrder = TextUtils.isEmpty(buttonsOrder) ? "video photo text audio" : buttonsOrder;
    }

    /**
     * Splits on single spaces. Empty pieces left by leading or doubled spaces are skipped, and a
     * non-numeric token is reported and dropped without stopping the loop. For example " 12  7 x"
     * gives [12, 7]. Null or empty input gives an empty list.
     */
    private List<Integer> getEntryIds(String idsString) {
        List<Integer> ids = new ArrayList<Integer>();

        if (!TextUtils.isEmpty(idsString)) {
            String[] parts = idsString.split(" ");
            for (String part : parts) {
                try {
                    if (!TextUtils.isEmpty(part)) {
                        ids.add(Integer.valueOf(part));
                    }
                } catch (NumberFormatException e) {
                    Bugsnag.notify(e);
                }
            }
        }

        return ids;
    }

    public int getId() {
        return mId;
    }

    public int getProjectId() {
        return mProjectId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getDeadline() {
        return mDeadline;
    }

    public boolean hasBeenCompleted() {
        return mCompleted;
    }

    public void setHasBeenCompleted(boolean completed) {
        mCompleted = completed;
    }

    public String getVideoBriefUrl() {
        return mVideoBriefUrl;
    }

    public String getCriteria() {
        return mCriteria;
    }

    public String getReward() {
        return mReward;
    }

    public String getEntriesCompletedAsString() {
        return mEntriesCompleted;
    }

    public String getEntriesFailedAsString() {
        return mEntriesFailed;
    }

    public List<Integer> getEntriesCompleted() {
        return getEntryIds(mEntriesCompleted);
    }

    /**
     * Appends with a leading space so the list stays space-separated; an id already present is not
     * added again.
     */
    public void addCompletedEntry(int id) {
        String idString = id + "";
        // compare whole ids, not substrings of the space separated list
        if (!getEntriesCompleted().contains(id))
            mEntriesCompleted += " " + idString;
    }

    private int getNumEntriesCompleted() {
        return getEntriesCompleted().size();
    }

    public List<Integer> getEntriesFailed() {
        return getEntryIds(mEntriesFailed);
    }

    public List<Integer> getReadOnlyIds() {
        return getEntryIds(mEntriesReadOnly);
    }

    public String getEntriesReadOnlyAsString() {
        return mEntriesReadOnly;
    }

    public boolean hasBeenViewed() {
        return mHasBeenViewed;
    }

    public void setHasBeenViewed(boolean viewed) {
        mHasBeenViewed = viewed;
    }

    /**
     * Only builds an absolute path; no file is created. The name is the sanitized title, the
     * current time in milliseconds, an optional "_p" suffix and the extension. For example, title
     * "Day 1" as a photo copy gives "Day_1_<millis>_p.jpg". An unrecognized mediaType leaves the
     * extension empty, so the name ends with a dot.
     */
    public String getMediaStorageFile(File mediaStorageDir, int mediaType, boolean copyFile) {
        String extension = "";
        switch (mediaType) {
            case MEDIA_TYPE_PHOTO:
                extension = "jpg";
                break;
            case MEDIA_TYPE_VIDEO:
            case MEDIA_TYPE_AUDIO:
                extension = "mp4";
                break;
        }

        Date date = new Date();

        String copySuffix = "";
        if (copyFile)
            copySuffix = "_p";

        String fileName = String.format("%s_%d%s.%s", getSafeTitle(), date.getTime(), copySuffix, extension);
        File mediaFile = new File(mediaStorageDir, fileName);
        return mediaFile.getAbsolutePath();
    }

    private String getSafeTitle() {
        // Spaces become underscores first so they survive the filter, then every character other
        // than a word character or hyphen is removed. For example "Store #3: Aisle" becomes
        // "Store_#3:_Aisle" and then "Store_3_Aisle". Java's default \w is ASCII-only, so accented
        // letters are dropped too.
        return mTitle.replaceAll(" ", "_").replaceAll("[^\\w0-9_\\-]", "");
    }

    public String getFormattedDeadline() {
        Date deadlineDate = new Date(mDeadline);

        // Uses the device locale: medium date style with short time style.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(deadlineDate);
    }

    /**
     * Checked live against the clock on every call, unlike getExpired, which returns the flag
     * stored at import or construction.
     */
    public boolean hasExpired() {
        return System.currentTimeMillis() > mDeadline;
    }

    public boolean hasVideoBrief() {
        return !TextUtils.isEmpty(mVideoBriefUrl);
    }

    public int getMinimumNumberOfEntries() {
        return mMinimumNumberEntries;
    }

    /**
     * Counts parsed completed ids, so unparseable tokens do not count; with a minimum of 0 this is
     * always true.
     */
    public boolean canBeFinished() {
        return getNumEntriesCompleted() >= mMinimumNumberEntries;
    }

    public long getCompletionTimestamp() {
        return mCompletedTimeStamp;
    }

    public void setCompletionTimestamp(long timestamp) {
        mCompletedTimeStamp = timestamp;
    }

    public String getFormatedCompletionDate() {
        Date completedDate = new Date(mCompletedTimeStamp);

        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(completedDate);
    }

    public int getTaskPosition() {
        return mTaskPosition;
    }

    public boolean getExpired() {
        return mExpired;
    }

    public boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public void setUnreadMessages(boolean hasUnreadMessages) {
        mHasUnreadMessages = hasUnreadMessages;
    }

    public String getTaskType() {
        return mTaskType;
    }

    public String getState() {
        return mState;
    }

    public boolean isHidden() {
        // Exact, case-sensitive match on the state string.
        return mState.equals("hidden");
    }

    public String getButtonsOrderString() {
        return mButtonsOrder;
    }

    /**
     * "none" means no buttons and returns an empty array. Unknown words are skipped, and if no
     * word is recognized all four buttons are returned in the default order. For example "photo
     * audio" gives {2, 8}, and "foo" gives {1, 2, 4, 8}.
     */
    public int[] getButtonsOrder() {
        if (mButtonsOrder.equals("none")) return new int[0];
        List<Integer> buttons = new ArrayList<>();
        for (String buttonIndex : mButtonsOrder.split(" ")) {
            if (buttonIndex.equals("video")) buttons.add(BUTTON_TYPE_VIDEO);
            if (buttonIndex.equals("photo")) buttons.add(BUTTON_TYPE_PHOTO);
            if (buttonIndex.equals("text")) buttons.add(BUTTON_TYPE_TEXT);
            if (buttonIndex.equals("audio")) buttons.add(BUTTON_TYPE_AUDIO);
        }

        int[] buttonsOrder = new int[buttons.size()];
        for(int i = 0; i < buttons.size(); i++)
                buttonsOrder[i] = buttons.get(i);
        if (buttonsOrder.length > 0) return buttonsOrder;
        else return new int[]{BUTTON_TYPE_VIDEO, BUTTON_TYPE_PHOTO, BUTTON_TYPE_TEXT, BUTTON_TYPE_AUDIO};
    }

    }
