/*
 * Supplies temporary cloud storage session credentials, built from the Sts that NoteCosManager
 * returns, whenever the base class asks for new ones.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.rydrawing.cloud.model.Sts;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

/**
 * To get the tempKey when it is expired
 */

public class SessionCredentialProvider extends BasicLifecycleCredentialProvider {

    @Override
    protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
        // expiredTime from the same Sts tells the base class when these credentials lapse.
        Sts sts = NoteCosManager.getInstance().getSts();
        return new SessionQCloudCredentials(sts.tmpSecretId, sts.tmpSecretKey,
                sts.sessionToken, sts.expiredTime);
    }

}
