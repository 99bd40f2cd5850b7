package com.calvetec.fieldnotesv3.services;

import android.content.Context;
import android.util.Log;

import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.data.api.ApiMessage;
import com.calvetec.fieldnotesv3.data.api.ApiMessageResponse;
import com.calvetec.fieldnotesv3.data.api.ApiMessages;
import com.calvetec.fieldnotesv3.db.Message;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.exception.FieldNotesConnectivityException;
import com.calvetec.fieldnotesv3.exception.FieldNotesExpiredException;
import com.calvetec.fieldnotesv3.messaging.MessagingHelper;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.LoginHelper;

import java.util.HashMap;

import retrofit2.Response;

/**
 * Keeps task messages in step with the server. It downloads only what is new since the last stored
 * timestamp, sends new messages and marks messages as read.
 */
public class MessagingManager extends ApiManager {
	private Context context;
	private NetworkingModule networkingModule;

	public MessagingManager(Context context, NetworkingModule networkingModule) {
		this.context = context;
		this.networkingModule = networkingModule;
	}

	/**
	 * Downloads the messages and creates them in the local database
	 *
	 * @return true if message download and creation was successful otherwise false
	 */
	@Override
	public boolean downloadAndCreate() {

			try {
				// The server returns only messages newer than this value. createMessages moves it
				// forward after each successful download.
				long timestamp = MessagingHelper.getLastUpdateTime(context);
				User user = User.getInstance(context);
				DeviceInfo deviceInfo = new DeviceInfo();

				Response<ApiMessages> response = networkingModule.messageApi()

						.messages(String.valueOf(timestamp), user.getApiKey(), Config.sResourceLangCode,
								Config.sAppVersion, deviceInfo.getJsonString())
						.execute();

				// A failed HTTP status gives a null body here. In that case the pending-request
				// flags stay set and the method returns false.
				if (response.body() != null) {
					createMessages(response.body());
					// This is cleared only after createMessages has stored everything. If storing
					// throws, the tasks stay queued for the next sync.
					MessagingHelper.clearAllTasksWithMessagesToRequest(context);
					return true;
				}
				// The status code is passed on so an auth failure can end the session. The method
				// still returns false.
				LoginHelper.logoutOnAuthError(context, response.code());

			} catch (Exception e) {
				Log.w("FieldNotes", "Downloading messages failed", e);
				return false;
			}

		return false;

	}

	/**
	 * Will attempt to send a message to the server
	 *
	 * @param assignedTaskId Which assigned task id to attach the message to
	 * @param messageBody    The body of the message that will be sent
	 * @return Will return the Message object that was created associated with this send request
	 */
	public Message sendMessage(int assignedTaskId, String messageBody) throws FieldNotesExpiredException, FieldNotesConnectivityException {
		User user = User.getInstance(context);

		Log.i("FieldNotes", "Retrieving assigned tasks for user: " + user.getEmail());

		HashMap<String, String> params = networkingModule.getCommonParameters(user);

		params.put("message[body]", messageBody);
		Response<ApiMessageResponse> response;
		try {
			response = networkingModule.tasksApi().message(assignedTaskId, params)

                    .execute();

			if(response.isSuccessful())
			{
				ApiMessageResponse apiResponse = response.body();
				// The server's message id and timestamp come from the reply. The message is stored
				// locally only after the server has accepted it.
				Message message = new Message(-1, apiResponse.getMessageId(), apiResponse.getTimestamp(),
						assignedTaskId, messageBody, null, true);

				// save this message response to database
				MessageDbAdapter messageDbAdapter = new MessageDbAdapter();
				messageDbAdapter.createMessage(message);


				return message;
			}
			else
			{
				LoginHelper.logoutOnAuthError(context, response.code());
				// After the auth check, any non-2xx reply reaches the caller as a connectivity
				// failure.
				throw new FieldNotesConnectivityException();
			}
		} catch (FieldNotesExpiredException e) {
			throw e;
		} catch (Exception e) {
			Log.w("FieldNotes", "Authentication failed.", e);
			throw new FieldNotesConnectivityException();
		}
	}

	/**
	 * Sets a message as read on the server
	 * @return true if the message was set as read success or otherwise false
	 */
	public boolean markMessageAsRead(int serverMessageId) {
		User user = User.getInstance(context);

		Log.i("FieldNotes", "Marking message as read: " + serverMessageId);

		try {
			HashMap<String, String> params = networkingModule.getCommonParameters(user);

			Response<Void> response = networkingModule.messageApi()
					.markAsRead(serverMessageId, params)
					.execute();

			// Any exception, including a network failure, returns false. Callers cannot tell a
			// refusal from an unreachable server.
			return response.isSuccessful();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This will iterate through all messages received in this sync and create or update messages in the database.
	 */
	private boolean createMessages(ApiMessages apiMessages) {
		MessageDbAdapter messageDbAdapter= new MessageDbAdapter();

		// A missing list still counts as success; the timestamp is left as it was.
		if (apiMessages.getMessagesList() == null) {
			return true;
		}

		for (ApiMessage apiMessage : apiMessages.getMessagesList()) {
			Message message = apiMessage.createMessage();
			messageDbAdapter.createOrUpdateMessage(message);
		}

		// Advanced only once every message is stored. A zero or negative timestamp is not stored,
		// so the next download reuses the previous one.
		if (apiMessages.getTimestamp() > 0) {
			MessagingHelper.setLastUpdateTime(context, apiMessages.getTimestamp());
		}


		return true;
	}
}
