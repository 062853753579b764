/*
 * Carries the type List<PiezoSample> so Jackson can read lists of samples.
 */
package ui.test;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

final class PiezoSampleListType extends TypeReference<List<PiezoSample>> {
}
