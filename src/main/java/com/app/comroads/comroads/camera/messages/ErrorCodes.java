/*
 * Turns a numeric error code into a constant name string. Known codes fall in three blocks: 100 to
 * 102, 200 to 204 and 300 to 318. Any other value comes back as its decimal text.
 */
package com.app.comroads.comroads.camera.messages;

public class ErrorCodes {

    public static String errorName(int errorCode) {
        switch (errorCode) {
            // The 100 block names message sending, connection and camera I/O failures.
            case 100:
                return "SEND_MESSAGE_FAILED_ERROR";

            case 101:
                return "NOT_CONNECTED_ERROR";

            case 102:
                return "CAMERA_IO_ERROR";

            // The 200 block names Wi-Fi network add, find, enable, bind and unbind failures.
            case 200:
                return "ADD_NETWORK_ERROR";
            case 201:
                return "FIND_NETWORK_ERROR";
            case 202:
                return "ENABLE_NETWORK_ERROR";
            case 203:
                return "BIND_TO_WIFI_ERROR";
            case 204:
                return "UNBIND_ERROR";

            // The 300 block names task outcomes such as abort, time-out, download, copy, merge,
            // test-camera and SD card errors.
            case 300:
                return "ABORTED";

            case 301:
                return "TIME_OUT";

            case 302:
                return "FUTURE_DATE_ERROR";

            case 303:
                return "FORMAT_SD_CARD_ERROR";

            case 304:
                return "NO_DESCRIPTORS_ERROR";

            case 305:
                return "DOWNLOAD_FILE_NOT_FOUND_ERROR";

            case 306:
                return "DOWNLOAD_COMMUNICATION_ERROR";

            case 307:
                return "DOWNLOAD_PROCESSING_ERROR";

            case 308:
                return "COPY_ERROR";

            case 309:
                return "NO_SPACE_ERROR";

            case 310:
                return "MERGE_FAILED_ERROR";

            case 311:
                return "NO_CAMERA_FILES_ERROR";

            case 312:
                return "EVENT_NOT_ON_CAMERA_ERROR";

            case 313:
                return "TEST_CAMERA_WRONG_PASSWORD_ERROR";

            case 314:
                return "TEST_CAMERA_ALREADY_ADDED_ERROR";

            case 315:
                return "TEST_CAMERA_NOT_A_CAMERA";

            case 316:
                return "DISCONNECT_NO_SSID_ERROR";

            case 317:
                return "SD_CARD_REMOVED_ERROR";

            case 318:
                return "SD_CARD_LOCKED_ERROR";


            // Unknown codes, including 0 and negatives, return their number as text, so 999 gives
            // "999" and the result is never null.
            default:
                return String.valueOf(errorCode);

        }
    }
}
