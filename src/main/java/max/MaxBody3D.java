package max;

public class MaxBody3D
{
    boolean del = false;
}
