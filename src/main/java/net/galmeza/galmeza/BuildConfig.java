package net.galmeza.galmeza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
