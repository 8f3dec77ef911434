// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

/**
 * A growable list of unsigned int values.
 */
public class UnsignedIntVector extends JcfLongVector {
}
