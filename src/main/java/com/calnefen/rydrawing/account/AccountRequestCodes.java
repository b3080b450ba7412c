/*
 * Declares account-related integer constants. As interface fields they are implicitly public
 * static final, and any class implementing this interface also inherits those of CloudConstants.
 * Each name repeats its own value.
 */
package com.calnefen.rydrawing.account;

import com.calnefen.rydrawing.cloud.CloudConstants;

/*
* Account-related numeric codes.
* */
public interface AccountRequestCodes extends CloudConstants {

    int REQUEST_CODE_1704 = 1704;

    int REQUEST_CODE_1707 = 1707;

    int REQUEST_CODE_1300 = 1300;
    int REQUEST_CODE_1301 = 1301;

    int REQUEST_CODE_1302 = 1302;

    int REQUEST_CODE_1303 = 1303;

    int REQUEST_CODE_1304 = 1304;

    int REQUEST_CODE_1305 = 1305;

    int REQUEST_CODE_1306 = 1306;
    int REQUEST_CODE_1307 = 1307;
    int REQUEST_CODE_1308 = 1308;
    int REQUEST_CODE_1309 = 1309;
    /**
     * Has the same value as REQUEST_CODE_1309, so a switch can use only one of the two as a case
     * label.
     */
    int REQUEST_CODE_1309_ALIAS = 1309;

    int REQUEST_CODE_1310 = 1310;

    int REQUEST_CODE_1311 = 1311;

    int REQUEST_CODE_1401 = 1401;
    /**
     * 401 is a separate constant from 1401.
     */
    int REQUEST_CODE_401 = 401;
    int REQUEST_CODE_1402 = 1402;
    int REQUEST_CODE_1403 = 1403;
    int REQUEST_CODE_1409 = 1409;

    int REQUEST_CODE_1423 = 1423;

    int REQUEST_CODE_1480 = 1480;
    int REQUEST_CODE_1481 = 1481;
    int REQUEST_CODE_1482 = 1482;
    int REQUEST_CODE_1605 = 1605;

    int REQUEST_CODE_1700 = 1700;
    int REQUEST_CODE_1701 = 1701;
    int REQUEST_CODE_1702 = 1702;
}
