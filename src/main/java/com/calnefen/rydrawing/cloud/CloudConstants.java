/*
 * Shared status codes, a text length limit and default image sizes for the cloud code.
 */
package com.calnefen.rydrawing.cloud;

public interface CloudConstants {

    int STATUS_OK = 0;

    int STATUS_ERROR = -1;

    int STATUS_NETWORK_ERROR = -10000;



    int MAX_TEXT_LENGTH = 200;

    int DEFAULT_IMAGE_WIDTH = 1408;
    int DEFAULT_IMAGE_HEIGHT = 1500;
}
