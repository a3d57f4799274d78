/*
 * Declares an empty final class with no fields or methods.
 */
package com.mikepenz.materialdrawer.e;

public final class e {
}
