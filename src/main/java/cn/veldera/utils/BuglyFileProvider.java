/*
 * FileProvider subclass that adds no behavior of its own.
 */
package cn.veldera.utils;

import androidx.core.content.FileProvider;

public class BuglyFileProvider extends FileProvider {

}
