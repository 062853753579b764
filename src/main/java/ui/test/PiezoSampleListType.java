package ui.test;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

final class FrdPiezoPackageClosure6 extends TypeReference<List<PiezoSample>> {
}
