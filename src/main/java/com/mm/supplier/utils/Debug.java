/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.mm.supplier.utils;

public class Debug {
}
