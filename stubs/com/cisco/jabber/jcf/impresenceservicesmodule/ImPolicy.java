// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** Why the server refused a group chat (the stand-in's server never refuses on policy). */
public enum ImPolicy {
}
