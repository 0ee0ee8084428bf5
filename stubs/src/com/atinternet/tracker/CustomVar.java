// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

/**
 * A custom variable: sent as x<index> for App variables, f<index> for Screen ones.
 */
public class CustomVar {

    public enum CustomVarType {
        App("x"), Screen("f");

        final String prefix;

        CustomVarType(String prefix) {
            this.prefix = prefix;
        }
    }
}
