/*
 * Subclass of the support library FileProvider that adds no behaviour.
 */
package ru.oblerex.asteriumapp.core.file_providers;

import android.support.v4.content.FileProvider;

public class OblerexImageFileProvider
        extends FileProvider {

}
