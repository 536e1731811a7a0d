package sync.kony.com.syncv2library.Android.Exceptions;

import java.util.HashMap;

/**
 * An offline-objects error: a code, a domain, a message and the user info and sync errors handed to the caller.
 */
public class OfflineObjectsException extends Exception {
    private final int errorCode;
    private final String domain;
    private HashMap<String, Object> userInfo;
    private HashMap syncErrors;

    public OfflineObjectsException(int errorCode, String domain, String message) {
        this(errorCode, domain, message, null);
    }

    public OfflineObjectsException(int errorCode, String domain, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.domain = domain;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getDomain() {
        return domain;
    }

    public final HashMap<String, Object> getUserInfo() {
        return userInfo;
    }

    public final void setUserInfo(HashMap<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    public final HashMap getSyncErrors() {
        return syncErrors;
    }

    public final void setSyncErrors(HashMap syncErrors) {
        this.syncErrors = syncErrors;
    }

    /**
     * @return the same error without its cause, for the caller
     */
    public final OfflineObjectsException nullifyCause() {
        OfflineObjectsException copy = new OfflineObjectsException(errorCode, domain, getMessage());
        copy.userInfo = userInfo;
        copy.syncErrors = syncErrors;
        return copy;
    }
}
