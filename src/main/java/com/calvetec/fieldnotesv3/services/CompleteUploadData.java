/*
 * Holds the details needed to finish an upload: the hash, size, key, content type, chunks and
 * callback URL given to the constructor.
 */
package com.calvetec.fieldnotesv3.services;

/**
 * Data used to finish an upload. It includes the file information used for the key and the
 * callback URL.
 */
public class CompleteUploadData {
  public CompleteUploadData(String sha,
                            String size,
                            String key,
                            String content_type,
                            String[] parts,
                            String[] chunks,
                            String callback_url,
                            String userId,
                            String projectId) {

    this.sha = sha;
    this.size = size;
    this.key = key;
    this.content_type = content_type;
    this.chunks = chunks;
    this.callback_url = callback_url;
  }

  private String key;
  private String size;
  private String sha;
  private String content_type;
  private String callback_url;
  private String[] chunks;

  /**
   * Nested holder pairing a user id with a project id.
   */
  private static class CallbackData {
    private String user_id;
    private String project_id;

    public CallbackData(String userId, String projectId) {
      user_id = userId;
      project_id = projectId;
    }
  }
}
