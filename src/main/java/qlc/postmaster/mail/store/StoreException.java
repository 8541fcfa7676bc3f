/*
 * Plain checked exception carrying only a message; it is neither a MessageStoreException nor an
 * IOException.
 */
package qlc.postmaster.mail.store;

public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }
}
