package api;

/**
 * Told, on the JavaFX thread, the answer of a vendor web service call.
 */
public interface ApiListener {

    /**
     * action names the call that answered; callers check the type of result.
     */
    void onApiResult(String action, Object result);

    void onApiError(String action, Object error);
}
