/*
 * Holds the abstract transaction handle whose markSuccessful a caller invokes to record success.
 */
package storage;

public interface Transactional {
  abstract class Transaction {
    public abstract void markSuccessful();
  }
}
