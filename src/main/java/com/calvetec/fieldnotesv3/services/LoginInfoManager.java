/*
 * Fetches login information for one assignment from the server and returns it. The current User
 * supplies the common request parameters, and the assignment id is added to them. The login API
 * call then runs synchronously, and a non-2xx reply becomes a FieldNotesConnectivityException.
 */
package com.calvetec.fieldnotesv3.services;

import android.content.Context;

import com.calvetec.fieldnotesv3.data.api.ApiLoginInformation;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.exception.FieldNotesConnectivityException;
import com.calvetec.fieldnotesv3.network.NetworkingModule;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class LoginInfoManager extends ApiManager {

    private NetworkingModule networkingModule = new NetworkingModule();
    private Context mContext;

    public LoginInfoManager(Context context) {
        mContext = context;
    }

    public ApiLoginInformation getLoginInformation(int assignmentId) throws FieldNotesConnectivityException, IOException {
        User user = User.getInstance(mContext);
        HashMap<String, String> params = networkingModule.getCommonParameters(user);
        params.put("assignment_id", String.valueOf(assignmentId));

        Call<ApiLoginInformation> loginInfoCall = networkingModule.loginApi().generateLoginInformation(params);
        // execute() blocks until the reply arrives and throws IOException on network failure, so
        // callers must stay off the Android main thread.
        Response<ApiLoginInformation> response = loginInfoCall.execute();

        if (!response.isSuccessful()) {
            throw new FieldNotesConnectivityException();
        } else {
            return response.body();
        }
    }

}
