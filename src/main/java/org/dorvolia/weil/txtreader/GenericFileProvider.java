/*
 * An empty FileProvider subclass; its behaviour comes from the androidx base class.
 */
package org.dorvolia.weil.txtreader;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
