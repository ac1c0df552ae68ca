/*
 * A package-private callback reporting a rotation's percent, angle and radius.
 */
package com.bravofen.custom;

/**
 * @TITLE 自定义旋转动画监听
 */
interface OnRotateListener {

    void onRotate(float percent, float angle, float radius);
}
