/*
 * Subclasses androidx FileProvider with an empty body, inheriting all its behavior.
 */
package de.belriren.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
