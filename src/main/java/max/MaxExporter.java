/*
 * Empty class holding no state, with only a no-argument constructor.
 */
package max;

/**
 * MaxExporterクラス
 *
 *
 *
 */
public class MaxExporter {
	public MaxExporter() {
	}
}
