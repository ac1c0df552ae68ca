/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.bravofen.model;

public class WeChat {
}
