package function;

/**
 * 3次スプライン曲線(BezierCurveの前の補間曲線)．
 * BezierPointが属する曲線として型だけが参照されている．
 */
public class CubicSplineCurve {
}
