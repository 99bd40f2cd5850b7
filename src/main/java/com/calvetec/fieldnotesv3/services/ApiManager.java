/*
 * Base for classes that make blocking Field Notes API calls through NetworkingModule's Retrofit
 * services, plus the shared login requests and small XML helpers. loginEmail and logInUser each
 * build the common parameters for a User, then execute the call on the calling thread. Any failure
 * they do not rethrow becomes FieldNotesConnectivityException. A successful login comes back as
 * UserLoginInfo and the keyboard choice as KeyboardType. getRootNode parses an XML string into a
 * DOM, and getNodesFromXML returns the root's children.
 */
package com.calvetec.fieldnotesv3.services;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.api.ApiKeyboardResponse;
import com.calvetec.fieldnotesv3.data.api.ApiSessionResponse;
import com.calvetec.fieldnotesv3.db.DatabaseConnection;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.exception.FieldNotesConnectivityException;
import com.calvetec.fieldnotesv3.exception.FieldNotesExpiredException;
import com.calvetec.fieldnotesv3.network.NetworkingModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

public class ApiManager {

  private static final String TAG = "ApiManager";

  /**
   * Private, so a subclass such as AssignedTaskManager declares and uses its own module.
   */
  private NetworkingModule networkingModule = new NetworkingModule();

  public void openDatabase() {
    // Only the side effect of getInstance is wanted; the returned connection is not kept.
    DatabaseConnection.getInstance();
  }

  /**
   * Downloads this manager's data and stores it; true when both succeeded.
   */
  public boolean downloadAndCreate() {
    return false;
  }

  /**
   * Asks the server which keyboard to use for this email. "numeric" gives NUMERIC and "alphabetic"
   * gives ALPHANUMERIC. Any other value is reported to Bugsnag and falls back to ALPHANUMERIC.
   */
  public KeyboardType loginEmail(User user, String email) throws FieldNotesConnectivityException {
    try {
      HashMap<String, String> params = networkingModule.getCommonParameters(user);
      params.put("email", String.valueOf(email));

      Call<ApiKeyboardResponse> result = networkingModule.loginJsonApi().keyboard(params);
      Response<ApiKeyboardResponse> response = result.execute();
      if(response.isSuccessful()) {
        ApiKeyboardResponse apiKeyboardResponse = response.body();
        if ( apiKeyboardResponse.getKeyboard().equals("numeric")) {
          return KeyboardType.NUMERIC;
        } else if ( apiKeyboardResponse.getKeyboard().equals("alphabetic")) {
          return KeyboardType.ALPHANUMERIC;
        } else {
          Bugsnag.notify(new Exception("Invalid keyboard type returned: "
              + apiKeyboardResponse.getKeyboard()));
          return KeyboardType.ALPHANUMERIC;
        }
      } else {
        throw new FieldNotesConnectivityException();
      }
    } catch(FieldNotesExpiredException e) {
      throw  e;
    }
    catch (Exception e) {
      Log.w("FieldNotes", "Authentication failed.", e);

      throw new FieldNotesConnectivityException();
    }
  }

  /**
   * Authenticates with the Field Notes API Server. This is a blocking, synchronous call and should
   * be made from a background thread.
   * @return a UserLoginInfo object containing the user data that's been pulled.
   * @throws FieldNotesConnectivityException
   */
  public UserLoginInfo logInUser(User user) throws FieldNotesExpiredException, FieldNotesConnectivityException, UnknownHostException {
    try {
      HashMap<String, String> params = networkingModule.getCommonParameters(user);
      params.put("mobile_app_version", Config.sAppVersion);
      params.put("username", user.getEmail());
      // The invitation code is sent as the password.
      params.put("password", user.getInvitationCode());
      Call<ApiSessionResponse> result = networkingModule.loginApi().session(params);
      Response<ApiSessionResponse> response = result.execute();
      if(response.isSuccessful()) {
        ApiSessionResponse apiSessionResponse = response.body();
        return new UserLoginInfo(apiSessionResponse.apiKey,
            apiSessionResponse.getSecure(), apiSessionResponse.pushAlias);
      } else {
        throw new FieldNotesConnectivityException();
      }
    } catch(UnknownHostException uhe) {
      throw uhe;
    } catch(FieldNotesExpiredException e) {
      throw  e;
    }
    catch (Exception e) {
      Log.w("FieldNotes", "Authentication failed.", e);

      throw new FieldNotesConnectivityException();
    }
  }

  protected NodeList getNodesFromXML(String xml) throws ParserConfigurationException, SAXException,
          IOException {
    // Returns every direct child of the root element, text and comment nodes included, not only
    // elements.
    return getRootNode(xml).getChildNodes();
  }

  protected Element getRootNode(String xml) throws ParserConfigurationException, SAXException,
          IOException {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    // String.getBytes encodes with the platform default charset before the parser reads the bytes.
    Document doc = dBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
    return doc.getDocumentElement();
  }

  /**
   * Object class used for storing results when logging in the user.
   */
  public class UserLoginInfo {
    private String mApiKey;
    private boolean mSecure;
    private String mPushAlias;

    /**
     * UserLoginInfo is an inner, non-static class, so it is created through an ApiManager
     * instance, as logInUser does.
     */
    public UserLoginInfo(String apiKey, boolean secure, String pushAlias) {
      mApiKey = apiKey;
      mSecure = secure;
      mPushAlias = pushAlias;
    }

    public String getApiKey() {
      return mApiKey;
    }

    public boolean getSecure() {
      return mSecure;
    }

    public String getPushAlias() {
      return mPushAlias;
    }
  }

  /**
   * Result of loginEmail; the server value "alphabetic" maps to ALPHANUMERIC.
   */
  public enum KeyboardType {
    ALPHANUMERIC,
    NUMERIC
  }

}
