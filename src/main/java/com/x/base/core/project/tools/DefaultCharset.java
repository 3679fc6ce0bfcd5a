/*
 * The charset name UTF-8 as one shared constant.
 */
package com.x.base.core.project.tools;

public class DefaultCharset {

    private DefaultCharset() {
    }

    public static final String name = "UTF-8";
}
