/*
 * Copies a list of third-party account bindings into the default settings store, one group of
 * three keys per provider. Each binding's source code picks the group: 1, 3, 4 and 5 each map to
 * their own keys, and any other code is skipped. For a matched source the status is written as 2,
 * together with the binding's uid and nickname. Keys of providers missing from the list are left
 * as they were, so a call adds or overwrites bindings but never clears one.
 */
package com.calnefen.rydrawing.account.util;

import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;

import java.util.ArrayList;

public class ThirdPartBindingSaver {

    private ThirdPartBindingSaver(){}

    public static void saveBindings(ArrayList<ThirdPartBindingInfo> thirdPartBindingInfoList) {
        for(ThirdPartBindingInfo thirdPartBindingInfo : thirdPartBindingInfoList) {
            switch (thirdPartBindingInfo.getSource()) {
                case 1:
                    SettingsManager.getDefault().putInt("status_of_bind_wechat", 2, true);
                    SettingsManager.getDefault().putString("uid_of_wechat",
                            thirdPartBindingInfo.getUid(), true);
                    SettingsManager.getDefault().putString("nickname_of_bind_wechat",
                            thirdPartBindingInfo.getNickname(), true);
                    break;
                case 3:
                    SettingsManager.getDefault().putInt("status_of_bind_qq", 2, true);
                    SettingsManager.getDefault().putString("uid_of_qq",
                            thirdPartBindingInfo.getUid(), true);
                    SettingsManager.getDefault().putString("nickname_of_bind_qq",
                            thirdPartBindingInfo.getNickname(), true);
                    // Reads the status back right after writing it and logs the stored value, for
                    // source 3 only.
                    Logger.debug("status_of_bind_qq",
                            SettingsManager.getDefault().getInt("status_of_bind_qq")+"");
                    break;
                case 5:
                    SettingsManager.getDefault().putInt("status_of_bind_facebook", 2, true);
                    SettingsManager.getDefault().putString("uid_of_facebook",
                            thirdPartBindingInfo.getUid(), true);
                    SettingsManager.getDefault().putString("nickname_of_bind_facebook",
                            thirdPartBindingInfo.getNickname(), true);
                    break;
                case 4:
                    SettingsManager.getDefault().putInt("status_of_bind_google", 2, true);
                    SettingsManager.getDefault().putString("uid_of_google",
                            thirdPartBindingInfo.getUid(), true);
                    SettingsManager.getDefault().putString("nickname_of_bind_google",
                            thirdPartBindingInfo.getNickname(), true);
                    break;
                    // Unknown sources land here and write nothing.
                    default:
            }
        }
    }
}
