/*
 * An empty class with no fields, methods or behavior.
 */
package com.eltenix.core.logic.session;

public class BuildNumber {
}
