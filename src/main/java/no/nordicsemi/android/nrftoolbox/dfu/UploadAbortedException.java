package no.nordicsemi.android.nrftoolbox.dfu;

/**
 * This exception is thrown when the upload process has been aborted.
 */
public class UploadAbortedException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when this class changes.
	 */
	private static final long serialVersionUID = -6901728550661937942L;

}
