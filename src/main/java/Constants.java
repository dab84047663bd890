public final class Constants
{
    /** terrain cells between two hill control points */
    public static final int terrainPeriod = 4;
}
