/*
 * Observer registered for action code 1001 that reacts only to request code 40000, passing the
 * result code and the long_arg_1 and long_arg_2 extras (0 when absent) to onCapacityResult, whose
 * body is empty here.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;

public class CapacityObserver implements IObserver {
    @Override
    public void update(DataBridge data) {
        // 40000: user cloud capacity query
        if (data.getRequestCode() == 40000) {
            onCapacityResult(data.getResultCode(),data.getLongExtra("long_arg_1",0L),data.getLongExtra("long_arg_2",0L));
        }
    }

    @Override
    public int getActionCode() {
        return 1001;
    }
    public void onCapacityResult(int resultCode, long totalSpace, long usedSpace) {

    }
}
