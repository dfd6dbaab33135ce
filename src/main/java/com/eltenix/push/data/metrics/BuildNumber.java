/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.eltenix.push.data.metrics;

public class BuildNumber {
}
