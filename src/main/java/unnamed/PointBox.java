/*
 * Mutable holder for a points count that starts at zero.
 */
package unnamed;

public final class PointBox
{
    public int points;
    
    public PointBox() {
        super();
        this.points = 0;
    }
}
