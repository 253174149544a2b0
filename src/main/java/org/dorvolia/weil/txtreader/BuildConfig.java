package org.dorvolia.weil.txtreader;

public abstract class BuildConfig {
    public static final Boolean DEBUG=false;
}
