/*
 * Declares an empty class with no fields or methods.
 */
package com.bravofen.custom;

public class CircleImageView {
}
