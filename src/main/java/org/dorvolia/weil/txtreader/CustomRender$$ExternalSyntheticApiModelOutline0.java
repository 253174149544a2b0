/*
 * An empty abstract type in this package that declares no members.
 */
package org.dorvolia.weil.txtreader;

public abstract class CustomRender$$ExternalSyntheticApiModelOutline0 {
}
