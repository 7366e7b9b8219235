package com.pelnetix.opus01.resources;

/** Wrapper for the resources collected from the AndroidManifest file. */
public final class Manifest {

	/** Resources collected from the {@code permissions} blocks. */
	public final static class permission {

		/**
		 * Must stay identical to the permission name declared in the manifest.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.pelnetix.opus01.permission.C2D_MESSAGE";
	}
}
