package com.calvetec.fieldnotesv3.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the signed-in user's details in memory and mirrors each one to the FieldNotesUserPrefs
 * shared preferences file.
 */
public class User {
    private Context mContext;

    private static final String PREFS_NAME = "FieldNotesUserPrefs";
    private static final String KEY_PUSH_ALIAS = "pushAlias";

    private String mEmail;
    private String mInvitationCode;

    private String mApiKey;
    String mPushAlias; // Alias for push notifications.

    private static User mUser;

    /**
     * Loads the stored user data from the shared preferences
     */
    private User(Context context) {
        mContext = context;

        // Keys that were never saved read as null.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mEmail = sharedPreferences.getString("CurrentUserEmail", null);
        mApiKey = sharedPreferences.getString("CurrentUserApiKey", null);
        mInvitationCode = sharedPreferences.getString("CurrentInvitationCode", null);
        mPushAlias = sharedPreferences.getString(KEY_PUSH_ALIAS, null);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The context from that first
     * call is kept for all later writes, and context arguments on later calls are ignored.
     */
    public synchronized static User getInstance(Context context) {
        if (null == mUser) {
            mUser = new User(context);
        }

        return mUser;
    }


    /**
     * Clears the local stored data for this user
     */
    public void clearData() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Wipes every key in the preferences file, including the push alias.
        editor.clear();
        // commit writes before returning, so the cleared state is already stored when this method
        // ends.
        editor.commit();

        mEmail = null;
        mInvitationCode = null;
        mApiKey = null;
        mPushAlias = null;
    }

    /**
     * Gets the e-mail address of the user
     * @return the e-mail address
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Sets the e-mail address of the user
     * @param email the e-mail address to set to.
     */
    public void setEmail(String email) {
        mEmail = email;
        // The field is updated first, then only this key is written and committed.
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("CurrentUserEmail", mEmail).commit();
    }

    public String getInvitationCode() {
        return mInvitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        mInvitationCode = invitationCode;
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("CurrentInvitationCode", mInvitationCode).commit();
    }

    /**
     * Gets the API key
     * @return API key identifying the user
     */
    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;

        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("CurrentUserApiKey", mApiKey).commit();
    }

    public void setPushParameters(String alias) {
        this.mPushAlias = alias;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PUSH_ALIAS, alias);
        editor.commit();
    }

    public String getPushAlias() {
        return mPushAlias;
    }

    /**
     * Checks if this user is valid.
     * @return true if this user is valid
     */
    public boolean isValid() {
        // Only the API key decides validity. Email and invitation code may still be null.
        return mApiKey != null;
    }
}
