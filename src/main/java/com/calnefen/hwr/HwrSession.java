/*
 * Stores, looks up, updates and removes recognition results by note uid.
 */
package com.calnefen.hwr;

import com.calnefen.rydrawing.model.RecoResult;

public interface HwrSession {
    void addResult(RecoResult result);

    RecoResult getResult(String noteuid);

    void updateResult(RecoResult result);

    void removeResult(String noteuid);
}
