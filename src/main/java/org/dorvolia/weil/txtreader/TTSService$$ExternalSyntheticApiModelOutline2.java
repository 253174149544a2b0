/*
 * Declares an empty abstract class; it holds no state or behavior.
 */
package org.dorvolia.weil.txtreader;

public abstract class TTSService$$ExternalSyntheticApiModelOutline2 {
}
