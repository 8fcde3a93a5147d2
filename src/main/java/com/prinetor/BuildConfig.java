package com.prinetor;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
