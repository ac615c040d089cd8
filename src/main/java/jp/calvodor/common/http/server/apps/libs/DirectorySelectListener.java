/*
 * Callback for a chosen directory path, or null when none was chosen.
 */
package jp.calvodor.common.http.server.apps.libs;

public interface DirectorySelectListener {

    void onDirectorySelected(final String path );

}
