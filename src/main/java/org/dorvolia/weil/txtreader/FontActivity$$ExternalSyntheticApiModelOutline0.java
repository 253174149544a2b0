/*
 * An empty abstract class in this package that declares no members.
 */
package org.dorvolia.weil.txtreader;

public abstract class FontActivity$$ExternalSyntheticApiModelOutline0 {
}
