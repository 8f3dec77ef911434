// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

/**
 * A growable list of String values.
 */
public class StringVector extends JcfVector<String> {
}
