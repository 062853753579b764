/*
 * Serializable sample settings: an int limit defaulting to 100, three doubles, and a shared static
 * list.
 */
package ui.test;

import java.io.Serializable;
import java.util.ArrayList;

public final class PiezoSample implements Serializable {

	int limit = 100;

	double offset = 0.0;

	double gain = 0.0;

	double baseline = 0.0;

	public static final ArrayList<PiezoSample> registry = new ArrayList<PiezoSample>();
}
