/*
 * Holds one captured item (text, image, video or audio) and its upload progress, field for field
 * with a row of the entries table. A new capture comes from the nine-argument constructor, which
 * stamps the current time, the placeholder entry id and the queued state. A stored one comes from
 * the Cursor constructor, which reads columns by position in EntryDbAdapter.COLUMNS order. Upload
 * progress is one int, where every value from UPLOADED_STATES_START up counts as uploaded. Shard
 * hashes live in an array sized by setNumSHAs and are stored as one newline-joined string, which
 * setShardSHA writes back at once, keyed on the row id.
 */
package com.calvetec.fieldnotesv3.db;

import android.database.Cursor;
import android.util.Log;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.util.Locale;

public class Entry {

    /**
     * Placeholder entry id given to every capture-constructed entry; isNewEntry is true until
     * setEntryId replaces it.
     */
    private static final int BLANK_ENTRY_ID = 999999;
    private static final String TAG = "Entry";

    /** Upload is currently uploading. */
    public static final int STATE_UPLOADING = 0;

    /** Upload has been queued up. */
    public static final int STATE_UPLOAD_QUEUED = 1;

    /** Upload is paused. */
        public static final int STATE_PAUSED = 2;

    /** Upload has failed. */
    public static final int STATE_FAILED = 3;

    /** Entry is not complete yet. **/
    public static final int STATE_INCOMPLETE = 4;

    /** Upload has been cancelled. */
    public static final int STATE_CANCELLED = 5;

    /** Payload sent, waiting for the server to confirm it was received. **/
    public static final int STATE_WAITING_FOR_CONFIRMATION = 100;

    /** Upload complete. */
    public static final int STATE_UPLOAD_COMPLETE = 101;

    /** Used to flag an entry as fully complete. */
    public static final int STATE_ENTRY_COMPLETE = 102;

    /** All uploaded states begin here **/
    public static final int UPLOADED_STATES_START = 100;


    /**
     * Codes kept in the media_type column and compared by isText, isImage and isVideo.
     */
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int VIDEO = 3;
    public static final int AUDIO = 4;

    /**
     * Separate from mId: starts as BLANK_ENTRY_ID and changes only through setEntryId or a stored
     * row; updateEntryStateByEntryId and fetchByEntryId select on it.
     */
    private int mEntryId;


    /**
     * Local row id from the table's AUTOINCREMENT id column, filled by EntryDbAdapter.createEntry;
     * every update by id, including setShardSHA, needs it set first.
     */
    private int mId;
    private int mAssignedTaskId;
    private long mCaptureTime;
    private String mDescription;
    private double mLatitude;
    private double mLongitude;
    private String mPreviewFilePath;
    private String mFilePath;
    private String mRemotePreviewPath;
    private String mUuid;
    private int mMediaType;
    private String mRemoteURL;
    private String mRemoteUsername;
    private String mRemotePassword;
    private String mSHA;
    /**
     * Null until setNumSHAs receives a nonzero count; when loaded from a row its length is the
     * number of newline-separated pieces stored.
     */
    private String[] mShardSHAs;
    private int mShardSize;
    private int mNumSHAs;
    private long mFileSizeInBytes;
    private long mBytesUploaded;
    private int mState;
    private int mDuration;
    // Kept around for deprecation reasons
    private String mEndpointId;
    private String mEndpointName;

    public boolean isNewEntry(){
        return mEntryId == BLANK_ENTRY_ID;   //ie. no entry ID
    }

    public boolean hasValidLocation(){
        // Only the exact point 0,0 counts as no fix; latitude 0.0 with longitude 12.5 is still
        // valid.
        return (mLatitude != 0.0 || mLongitude != 0.0);
    }

    public void setRemotePreviewPath(String pRemotePreviewPath) {
        mRemotePreviewPath = pRemotePreviewPath;
    }


    public boolean isText(){
        return mMediaType == TEXT;
    }

    public boolean isVideo() {
        return mMediaType == VIDEO;
    }

    public boolean isImage() {
        return mMediaType == IMAGE;
    }


    public int getId() {
        return  mId;
    }

    public void setId(int pId) {
        mId = pId;
    }

    public long getCaptureTime() {
        return mCaptureTime;
    }

    public int getEntryId() {
        return mEntryId;
    }

    public void setEntryId(int pEntryId){
        mEntryId = pEntryId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String pFilePath) {
        mFilePath = pFilePath;
    }

    public String getFileName() {
        // Text after the last slash, e.g. /a/b/clip.mp4 gives clip.mp4; with no slash lastIndexOf
        // is -1 and the whole path comes back.
        return mFilePath.substring(mFilePath.lastIndexOf("/") + 1);
    }

    public long getFileSizeInBytes(){ return mFileSizeInBytes; }

    public long getBytesUploaded(){ return mBytesUploaded; }

    public void setBytesUploaded(long pBytesUploaded){ mBytesUploaded = pBytesUploaded; }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String pDescription){
        mDescription = pDescription;
    }

    public boolean isCancelled(){
        return mState == STATE_CANCELLED;
    }

    public boolean isUploaded(){
        // True for 100, 101 and 102, so an entry still waiting for server confirmation already
        // counts as uploaded.
        return mState >= UPLOADED_STATES_START;
    }

    public boolean isUploadComplete(){
        // Excludes 100, so waiting-for-confirmation is uploaded but not complete.
        return mState == STATE_UPLOAD_COMPLETE || mState == STATE_ENTRY_COMPLETE ;
    }

    public boolean isUploading(){
        return mState == STATE_UPLOADING;
    }

    public boolean isUploadIncomplete(){
        // Covers 0 to 4 and 100; cancelled (5) and the completed states fall outside.
        return (mState >= STATE_UPLOADING && mState <= STATE_INCOMPLETE) || mState == STATE_WAITING_FOR_CONFIRMATION;
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Six decimal places with a point, e.g. 51.5 gives "51.500000", whatever the default locale.
     */
    public String getLatitudeAsString() {
        return String.format(Locale.US, "%1.6f", mLatitude);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getLongitudeAsString() {
        return String.format(Locale.US, "%1.6f", mLongitude);
    }

    public String getLocationAsString() {
        // Both numbers use the same format as the single getters, e.g. 51.5 and -0.12 give
        // 51.500000,-0.120000.
        return String.format(Locale.US, "%1.6f,%1.6f", mLatitude, mLongitude);
    }

    public String getPreviewFilePath() {
        return mPreviewFilePath;
    }

    public void setPreviewFilePath(String pPreviewFilePath) {
        mPreviewFilePath = pPreviewFilePath;
    }

    public String getRemotePreviewPath() {
        return mRemotePreviewPath;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String pUuid) {
        mUuid = pUuid;
    }

    public int getAssignedTaskId() {
        return mAssignedTaskId;
    }

    public int getMediaType(){ return mMediaType; }

    public int getShardSize() {
        return mShardSize;
    }

    public void setShardSize(int mShardSize) {
        this.mShardSize = mShardSize;
    }

    public String getRemoteUsername() {
        return mRemoteUsername;
    }

    public void setRemoteUsername(String pRemoteUsername) {
        this.mRemoteUsername = pRemoteUsername;
    }

    public String getRemotePassword() {
        return mRemotePassword;
    }

    public void setRemotePassword(String pRemotePassword) {
        this.mRemotePassword = pRemotePassword;
    }

    public String getRemoteURL() {
        return mRemoteURL;
    }

    public void setRemoteURL(String pRemoteURL) {
        this.mRemoteURL = pRemoteURL;
    }

    public String getSHA() {
        return mSHA;
    }

    public void setSHA(String pSHA) {
        this.mSHA = pSHA;
    }

    @Deprecated
    public void setEndpointId(String pEndpointId) {
        this.mEndpointId = pEndpointId;
    }

    @Deprecated
    public String getEndpointId() {
        return mEndpointId;
    }

    @Deprecated
    public void setEndpointName(String pEndpointName) {
        this.mEndpointName = pEndpointName;
    }

    @Deprecated
    public String getEndpointName() {
        return mEndpointName;
    }

    public String getShardSHA(int i){
        // The text null is treated as missing because getShardShaString joins an unset slot as the
        // word null, and that word is what comes back from the database.
        if((mShardSHAs[i] != null) && !mShardSHAs[i].equals("null"))
        {
            return mShardSHAs[i];
        }
        else{
            return null;
        }
    }

    public void setShardSHA(int i, String sha){
        // Each call rewrites the whole joined hash string for this row, so setting n hashes costs
        // n database updates.
        mShardSHAs[i] = sha;
        EntryDbAdapter entryDbAdapter = new EntryDbAdapter();
        entryDbAdapter.updateSHAs(this, getShardShaString());
    }

    public int getNumSHAs(){
        return mNumSHAs;
    }

    public void setNumSHAs(int numSHAs){
        // Same count keeps the hashes already set; a different count replaces the array with empty
        // slots, discarding every earlier hash.
        if(mNumSHAs != numSHAs) {
            mNumSHAs = numSHAs;
            mShardSHAs = new String[mNumSHAs];
        }
    }

    public int getState() {
        return mState;
    }

    public int getDuration() {
        return  mDuration;
    }

    public void setState(int state){
        mState = state;
    }

    public String[] getShardSHAs(){
        return mShardSHAs;
    }

    public String getShardShaString(){
        // Joins the first mNumSHAs slots with newlines and no trailing one: slots a, b and an
        // unset one give a\nb\nnull; a count of zero gives an empty string.
        String shardSHAStr = "";
        for(int i=0; i<mNumSHAs; i++){
            shardSHAStr += mShardSHAs[i];
            if( i < mNumSHAs-1)
                shardSHAStr += "\n";
        }
        return shardSHAStr;
    }

    private String[] getShardSHAsFromString(String shardSHAStr){
        String[] shardSHAs;
        // Null or empty text gives zero slots; String.split also drops trailing empty pieces, so
        // blank lines at the end are lost.
        if(shardSHAStr == null || shardSHAStr.length() == 0)
            shardSHAs = new String[0];
        else
            shardSHAs = shardSHAStr.split("\n");
        return shardSHAs;
    }

    public void updateValues(String pDescription, double pLatitude, double pLongitude, String pRemotePreviewPath, String pFilePath){
        this.mDescription = pDescription;
        this.mLatitude = pLatitude;
        this.mLongitude = pLongitude;
        this.mRemotePreviewPath = pRemotePreviewPath;
        this.mFilePath = pFilePath;

        try {
            // File.length returns 0 for a missing file without throwing; the catch handles cases
            // such as a null path, where the File constructor throws.
            mFileSizeInBytes = new File(mFilePath).length();
        }catch (Exception e){
            Bugsnag.notify(e);
            mFileSizeInBytes = 0;
            Log.e(TAG, "Failed to calculate the file size for "+ mFilePath);
        }
    }

    /**
     * Recomputes the file size from the file on disk.
     */
    public void recalculateFileSize() {
        try {
            // Same size rule as updateValues, but a failure is neither reported nor logged.
            mFileSizeInBytes = new File(mFilePath).length();
        }catch (Exception e){
           mFileSizeInBytes = 0;
        }
    }

    public Entry(int pAssignedTaskId, String pDescription, double pLatitude, double pLongitude, String pPreviewFilePath, String pFilePath, String pRemotePreviewPath, int pMediaType, int pDuration){
        // mId, uuid, the remote fields and the shard data stay at their defaults until their
        // setters are called.
        mEntryId = BLANK_ENTRY_ID;
        mAssignedTaskId = pAssignedTaskId;
        mDescription = pDescription;
        mLatitude = pLatitude;
        mLongitude = pLongitude;
        mCaptureTime = System.currentTimeMillis();
        mPreviewFilePath = pPreviewFilePath;
        mFilePath = pFilePath;
        mRemotePreviewPath = pRemotePreviewPath;

        try {
            mFileSizeInBytes = new File(mFilePath).length();
        }catch (Exception e){
            mFileSizeInBytes = 0;
        }

        mMediaType = pMediaType;
        mState = STATE_UPLOAD_QUEUED;
        mDuration = pDuration;
    }

    public Entry(Cursor cursor){
        // A cursor with its columns in another order would put other columns' values into these
        // fields; index 25 is never read.
        mId = cursor.getInt(0);
        mEntryId = cursor.getInt(1);
        mCaptureTime = cursor.getLong(2);
        mFilePath = cursor.getString(3);
        mDescription = cursor.getString(4);
        mLatitude = cursor.getDouble(5);
        mLongitude = cursor.getDouble(6);

        mPreviewFilePath = cursor.getString(7);
        mRemotePreviewPath = cursor.getString(8);
        mUuid = cursor.getString(9);
        mAssignedTaskId = cursor.getInt(10);
        mMediaType = cursor.getInt(11);

        mRemoteURL = cursor.getString(12);
        mRemoteUsername = cursor.getString(13);
        mRemotePassword = cursor.getString(14);
        mSHA = cursor.getString(15);
        // The hash array takes its length from the stored string, while mNumSHAs is read
        // separately from the numSHAs column.
        mShardSHAs = getShardSHAsFromString(cursor.getString(16));
        mShardSize = cursor.getInt(17);
        mNumSHAs = cursor.getInt(18);
        mFileSizeInBytes = cursor.getLong(19);
        mBytesUploaded = cursor.getLong(20);
        mState = cursor.getInt(21);
        mDuration = cursor.getInt(22);
        mEndpointId = cursor.getString(23);
        mEndpointName = cursor.getString(24);
    }
}
