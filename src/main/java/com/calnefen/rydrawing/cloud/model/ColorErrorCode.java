/*
 * Server result codes for syncing the user's colors, plus one for exhausted space.
 */
package com.calnefen.rydrawing.cloud.model;

import com.calnefen.rydrawing.cloud.CloudConstants;

public interface ColorErrorCode extends CloudConstants {

    int USER_COLORS_LOCAL_OUT_OF_DATE = 1482;
    int USER_COLORS_NO_COLOR = 1480;
    int USER_COLORS_NO_UPDATE = 1481;
    int USER_SPACE_OVERFLOW = 1605;

}
