/*
 * An empty class with no fields or methods.
 */
package com.zennotec.cp.impl.sys.rm;

public class CPConnectionContext {
}
