package com.bravofen.ease.domain;

/**
 * A chat robot account (EaseHelper keeps a map of them; the app has none).
 */
public class RobotUser {
}
