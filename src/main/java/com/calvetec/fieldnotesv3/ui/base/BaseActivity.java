/*
 * Base activity that keeps a static foreground flag and, while resumed, listens on the app's Otto
 * event bus for upgrade-required and new-message events, showing a dialog for each. onResume
 * registers a new listener object and onPause unregisters it, so only the currently resumed
 * activity reacts to events. It also records when instance state has been saved and drops Back
 * presses from then until the next onResume.
 */
package com.calvetec.fieldnotesv3.ui.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.event.ForegroundMessageEvent;
import com.calvetec.fieldnotesv3.util.EventBus;
import com.calvetec.fieldnotesv3.util.UpgradeRequiredEvent;
import com.squareup.otto.Subscribe;

public class BaseActivity extends AppCompatActivity {

    /**
     * Shared by every subclass: true after any of them resumes and false after any of them pauses.
     */
    public static boolean sIsInForeground;

    protected Object busEventListener;

    private boolean mIsDestroyed = false;

    private boolean mHasSavedInstanceState = false;

    public static boolean isInForeground() {
        return sIsInForeground;
    }

    @Override
    protected void onPause() {
        sIsInForeground = false;
        EventBus.getInstance().unregister(busEventListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sIsInForeground = true;
        // The activity can take Back presses again once it is resumed.
        mHasSavedInstanceState = false;

        // A new anonymous object on each resume; its handlers call back into this activity's
        // dialog methods.
        busEventListener = new Object() {
            @Subscribe
            public void onUpgradeRequired(UpgradeRequiredEvent event) {
                displayUpgradeDialog();
            }

            @Subscribe
            public void onNewMessageAvailable(ForegroundMessageEvent e) {
                displayNewMailDialog(e.intent, e.text);
            }
        };
        EventBus.getInstance().register(busEventListener);
    }

    @Override
    protected void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Set before the superclass saves state, so onBackPressed ignores Back from this point on.
        mHasSavedInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A Back press that arrives after state was saved and before the next onResume is dropped.
        if (!mHasSavedInstanceState) super.onBackPressed();
    }

    /**
     * True if either finish() has been called or the activity is already destroyed.
     */
    protected boolean isDestroyedOrFinishing(){
        return isFinishing() || isDestroyed();
    }

	private void displayUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message's format placeholder is filled with Config.sAppVersion.
		builder.setMessage(String.format(getString(R.string.update_required_message), Config.sAppVersion));
		builder.setTitle(R.string.update_required_title);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String packageName = BaseActivity.this.getPackageName();
				// Tries the store app's market: URI first; if no activity can handle it, opens the
				// web store page for the same package.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		});
		// Not cancelable, so Back and outside touches leave it open and only OK closes it.
		builder.setCancelable(false);
		builder.create().show();
	}

    protected void displayNewMailDialog(final Intent openMessageIntent, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.new_message);
        builder.setPositiveButton(R.string.read, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null intent, Read just closes the dialog.
                if(openMessageIntent != null){
                    startActivity(openMessageIntent);
                }
            }
        });
        builder.setNegativeButton(R.string.not_now,null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Only outside touches are blocked; Back still cancels this dialog.
        dialog.setCanceledOnTouchOutside(false);
    }
}
