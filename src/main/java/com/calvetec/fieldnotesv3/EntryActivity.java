/*
 * Routes app start to the project detail screen when the stored user is valid, or to the login
 * screen otherwise, and then closes itself.
 */
package com.calvetec.fieldnotesv3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.ui.login.LogInActivity;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;

public class EntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Check if the user is already logged in, and go to correct screen
		if (User.getInstance(this).isValid()) {
			startActivity(new Intent(this, ProjectDetailActivity.class));
			// Finishing removes this routing screen from the back stack, so Back does not return
			// to it.
			finish();
		}
		else {
			startActivity(new Intent(this, com.calvetec.fieldnotesv3.ui.login.LogInActivity.class));
			finish();
		}
	}

}
