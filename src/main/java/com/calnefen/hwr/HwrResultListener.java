package com.calnefen.hwr;

/**
 * onException carries the cause, while onError carries no detail. A handler that wants both kinds
 * of failure must implement both.
 */
public interface HwrResultListener {
    /**
     * Executed start event
     */
    void onStart();
    /**
     * Executed when the handwriting recognition fails with an exception
     * @param error Exception
     */
    void onException(Exception error);

    /**
     * Executed result event
     * @param recognizeResult a string which is the result of recognition
     */
    void onResult(String recognizeResult);

    /**
     * Executed partial result event
     * @param partialResult
     */
    default void onPartialResult(String partialResult) {
    }

    /**
     * Executed error event
     */
    void onError();

    /**
     * Executed finish event
     */
    default void onFinish() {
    }

    /**
     * Executed when the recognition engine cannot be created (for instance its certificate is
     * refused)
     * @param error the engine's message
     */
    void onEngineCreateError(String error);

    /**
     * Executed when the recognition service is connected and ready for paths
     */
    default void onRecognitionReady() {
    }

    /**
     * Executed when the recognition service is disconnected
     */
    default void onDisconnected() {
    }
}
