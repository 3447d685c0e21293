/*
 * Declares an empty class with no fields or methods.
 */
package com.galtedor.bluetooth.le;

public class BPointResource {
}
