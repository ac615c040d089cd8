/*
 * Abstract holder of one public, mutable String array, null until assigned.
 */
package jp.calvodor.common.http.server.util;

public abstract class StringArrayHolder {

    public StringArrayHolder() { }

    public String[] values;
}
