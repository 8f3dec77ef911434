/*
 * Base for developer options that apply a change with execute and undo it with revert; the
 * registry sets context and key before use.
 */
package com.cisco.jabber.setting.developer;

import android.content.Context;

public abstract class DeveloperOption {
    Context context;
    String key;

    public abstract void execute();

    public abstract void revert();
}
