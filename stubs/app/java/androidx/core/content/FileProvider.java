/*
 * Stand-in for AndroidX core's FileProvider: the served support library's FileProvider does the work
 * (getUriForFile, the manifest's xml/file_paths).
 */
package androidx.core.content;

public class FileProvider extends android.support.v4.content.FileProvider {
}
