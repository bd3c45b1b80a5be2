/* Stands in for the app's native libraries (libopenconnect, libstoken, libandroidbridge): built empty so System.loadLibrary succeeds. */
