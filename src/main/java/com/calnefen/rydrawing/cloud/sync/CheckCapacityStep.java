/*
 * Asks the cloud for the user's storage quota and records it locally. onStart builds a
 * CapacityObserver and registers it with the TaskManager singleton. doWork only fires
 * CloudManager.requestCloudCapacity and returns STATUS_SKIP, and the step is finished later from
 * the observer's callback. On success, the quota and used space are stored through
 * CloudManager.updateCapacity as a UserCloudCapacity.
 */
package com.calnefen.rydrawing.cloud.sync;

import android.util.Log;

import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.cloud.CapacityObserver;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.util.Logger;

public class CheckCapacityStep extends BaseCloudStep {
    CapacityObserver capacityListener;

    public CheckCapacityStep(CloudAutoMachine machine) {
        super(machine);
    }

    @Override
    public int doWork() {
        super.doWork();
        CloudManager.getInstance().requestCloudCapacity();
        // The quota is not known yet at this point; finish is called from onCapacityResult once
        // the reply arrives.
        return Status.STATUS_SKIP;
    }

    @Override
    public void onEnd() {
        super.onEnd();
        // The observer is removed here, in onError and in onCancel so it does not stay registered
        // with the TaskManager singleton after the step.
        TaskManager.getInstance().removeObserver(capacityListener);
    }

    @Override
    public void onError(int error) {
        super.onError(error);
        TaskManager.getInstance().removeObserver(capacityListener);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        TaskManager.getInstance().removeObserver(capacityListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        capacityListener = new CapacityObserver() {
            @Override
            public void onCapacityResult(int resultCode, long totalCapacity, long usedSpace) {
                // Result code 0 is success. Any other code is only logged. Both branches finish
                // with STATUS_OK, so a failed quota query ends the step the same way a good one
                // does.
                if (resultCode == 0) {
                    UserCloudCapacity capacity = new UserCloudCapacity();
                    capacity.setTotalSpace(totalCapacity);
                    capacity.setUsedSpace(usedSpace);
                    CloudManager.getInstance().updateCapacity(capacity);
                    finish(Status.STATUS_OK);
                    Logger.debug("CloudStep", "totalCapacity : " + totalCapacity + ", usedSpace : " + usedSpace);
                } else {
                    Log.e("CheckCapacity", "error code : " + resultCode);
                    finish(Status.STATUS_OK);
                }
            }
        };
        TaskManager.getInstance().addObserver(capacityListener);

    }
}
