// Replacement for the chat SDK's error codes (the ones this replacement reports).
package com.hyphenate.chat;

final class EMError {
    static final int GENERAL_ERROR = 1, USER_ALREADY_LOGIN = 200, USER_NOT_LOGIN = 201, USER_AUTHENTICATION_FAILED = 202,
            USER_NOT_FOUND = 204, GROUP_INVALID_ID = 600, GROUP_ALREADY_JOINED = 601, GROUP_NOT_JOINED = 602,
            GROUP_PERMISSION_DENIED = 603, GROUP_MEMBERS_FULL = 604, ATTRIBUTE_NOT_FOUND = GENERAL_ERROR;
}
